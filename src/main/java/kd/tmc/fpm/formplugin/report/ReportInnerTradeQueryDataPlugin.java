/*
 * Supplies rows for the report that lists inner-trade differences. Filter panel values are turned
 * into a query object, and the inner-trade check service is called with it. Each result object
 * becomes a 13-value row in a DataSet. When the service reports failure, an empty DataSet with the
 * same columns is returned.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeQueryDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeQueryResultDTO;
import kd.tmc.fpm.business.service.innertrade.IReportInnerTradeCheckService;
import kd.tmc.fpm.business.service.innertrade.impl.ReportInnerTradeCheckServiceImpl;
import kd.tmc.fpm.business.utils.DataSetUtil;

public class ReportInnerTradeQueryDataPlugin extends AbstractReportListDataPlugin {
    /**
     * Created on first use and then reused for the life of this plugin instance.
     */
    private IReportInnerTradeCheckService iReportInnerTradeCheckService;

    private IReportInnerTradeCheckService getOrCreateBizService() {
        if (null == iReportInnerTradeCheckService) {
            iReportInnerTradeCheckService = new ReportInnerTradeCheckServiceImpl();
        }
        return iReportInnerTradeCheckService;
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extParam) throws Throwable {
        //先构建查询参数
        ReportInnerTradeQueryDTO queryDTO = buildQueryParam(reportQueryParam);

        //业务层查询报表内部交易差异数据
        FpmOperateResult<List<ReportInnerTradeQueryResultDTO>> operateResult = getOrCreateBizService()
                .queryInnerTradePool(queryDTO);
        //操作不成功返回空行数据
        if (!operateResult.isSuccess()) {
            // An empty row set with the full column schema lets the report show zero rows instead
            // of failing.
            return buildDataSet(new ArrayList<>(0));
        }

        List<ReportInnerTradeQueryResultDTO> dataList = operateResult.getData();
        //构建为行数据对象数组
        Collection<Object[]> collection = new ArrayList<>(dataList.size() + 1);
        for (ReportInnerTradeQueryResultDTO vo : dataList) {
            // Value order must match the column names and types in buildDataSet one-for-one; for
            // example, the seventh value, ourSidePlanAmt, lands in e_oursideamt as a BigDecimal.
            // Adding a column means changing this array and both arrays there.
            collection.add(new Object[]{
                    vo.getReportPeriodId(),
                    vo.getPeriodId(),
                    vo.getOurSideOrgId(),
                    vo.getOtherSideOrgId(),
                    vo.getOurSideSubjectName(),
                    vo.getOtherSideSubjectName(),
                    vo.getOurSidePlanAmt(),
                    vo.getOurSidePlanAmtAfterConvert(),
                    vo.getOtherSidePlanAmt(),
                    vo.getOtherSidePlanAmtAfterConvert(),
                    vo.getDiffAmt(),
                    vo.getDiffAmtAfterConvert(),
                    vo.getMatchSts(),
            });
        }

        //转为报表数据集
        return buildDataSet(collection);
    }

    /**
     * The bodysys, reporttype, period, reportorg, exratetable and orgcurrency filters are cast and
     * read without a check, so each must hold a value before the query runs. Only currency and
     * matchsts are optional.
     */
    private static ReportInnerTradeQueryDTO buildQueryParam(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        ReportInnerTradeQueryDTO queryDTO = new ReportInnerTradeQueryDTO();

        FilterItemInfo systemFilterItem = filterInfo.getFilterItem("bodysys");
        //系统id
        queryDTO.setSystemId(((DynamicObject) systemFilterItem.getValue()).getLong("id"));

        FilterItemInfo reportTypeFilterItem = filterInfo.getFilterItem("reporttype");
        queryDTO.setReportTypeId(((DynamicObject) reportTypeFilterItem.getValue()).getLong("id"));

        FilterItemInfo periodFilterItem = filterInfo.getFilterItem("period");
        //报告期间Id集合
        List<Long> periodIds = ((DynamicObjectCollection) periodFilterItem.getValue()).stream()
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        queryDTO.setPeriodIds(periodIds);

        FilterItemInfo orgFilterItem = filterInfo.getFilterItem("reportorg");
        queryDTO.setReportOrgId(((DynamicObject) orgFilterItem.getValue()).getLong("id"));

        FilterItemInfo currencyFilterItem = filterInfo.getFilterItem("currency");
        // When no currency is chosen, setCurrencyIds is never called and the query object keeps
        // its default value.
        if (EmptyUtil.isNoEmpty(currencyFilterItem.getValue())) {
            List<Long> currencyIds = ((DynamicObjectCollection) currencyFilterItem.getValue()).stream()
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            queryDTO.setCurrencyIds(currencyIds);
        }

        //匹配状态集合
        String matchSts = (String)filterInfo.getFilterItem("matchsts").getValue();
        if (EmptyUtil.isNoEmpty(matchSts)) {
            // Match statuses arrive as one comma-joined string, and blank pieces are dropped; for
            // example, ",1,,2" splits to "", "1", "", "2" and becomes ["1", "2"].
            List<String> matchStsList = Arrays.stream(matchSts.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            queryDTO.setMatchStatus(matchStsList);
        }

        boolean showZeroDiffAmt = filterInfo.getBoolean("showzerodiffamt");
        queryDTO.setShowZeroDifferenceAmount(showZeroDiffAmt);

        boolean includeSaveData = filterInfo.getBoolean("includesavedata");
        // The includesavedata filter value goes into the IncludeUnsavedData setting unchanged.
        queryDTO.setIncludeUnsavedData(includeSaveData);
        String amountUnitNumber  = filterInfo.getString("amountunit");
        // The amount unit is passed on as the number string read from the filter, not as an id.
        queryDTO.setAmountUnit(amountUnitNumber);

        FilterItemInfo exchangeRateTableFilterItem = filterInfo.getFilterItem("exratetable");
        // The exchange rate table, rate date and statistical currency go together into the query
        // object for the converted amount columns.
        queryDTO.setExchangeRateTableId(((DynamicObject) exchangeRateTableFilterItem.getValue()).getLong("id"));

        Date exchangeRateDate = filterInfo.getDate("exchangeratedate");
        queryDTO.setExchangeRateDate(exchangeRateDate);

        FilterItemInfo statisticalCurrencyFilterItem = filterInfo.getFilterItem("orgcurrency");
        queryDTO.setStatisticalCurrencyId(((DynamicObject) statisticalCurrencyFilterItem.getValue()).getLong("id"));

        return queryDTO;
    }

    private DataSet buildDataSet(Collection<Object[]> collection) {
        // The DataSet is named after this plugin's class, with column names and types given as
        // parallel arrays: four Long ids, two String subject names, six BigDecimal amounts and a
        // String match status.
        return DataSetUtil.createRow(
                this.getClass().getName(),
                new String[]{
                        "e_reportperiod",
                        "e_periodmem",
                        "e_oursideorg",
                        "e_othersideorg",
                        "e_oursidesubject",
                        "e_othersidesubject",
                        "e_oursideamt",
                        "e_oursideconvertamt",
                        "e_othersideamt",
                        "e_othersideconvertamt",
                        "e_diffamt",
                        "e_convertdiffamt",
                        "e_datamatchsts"
                },
                new DataType[]{
                        DataType.LongType,
                        DataType.LongType,
                        DataType.LongType,
                        DataType.LongType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.BigDecimalType,
                        DataType.BigDecimalType,
                        DataType.BigDecimalType,
                        DataType.BigDecimalType,
                        DataType.BigDecimalType,
                        DataType.BigDecimalType,
                        DataType.StringType
                },
                collection);
    }
}
