/*
 * Backs the execution-bias analysis list in three ways: it exports selected rows to Excel after a
 * successful exportexcel operation, limits the list to report orgs the user is authorized for, and
 * blocks declaration-date searches wider than a year. Export loads each selected record and builds
 * a SumPlanHeader for every row whose source is a summary plan. It then passes the ids, system and
 * headers to the Excel exporter. customSearchClickFilter and setFilter share the tipFlag
 * page-cache entry: the search step sets it when the date range is too wide, and the filter step
 * then returns no rows.
 */
package kd.tmc.fpm.formplugin.execbiasanalys;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ExecBiasPlanFormsExportImpl;
import kd.tmc.fpm.business.utils.DownloadPermissionHelper;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.formplugin.common.FpmFilterBaseList;

public class ReportExecBiasAnalysList extends FpmFilterBaseList implements IReportVerifyView {

    private static final Log logger = LogFactory.getLog(ReportExecBiasAnalysList.class);
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Export runs only after the operation itself succeeded; a null result or a failure skips
        // it.
        if(operationResult != null && operationResult.isSuccess()){
            switch (operateKey){
                case "exportexcel":
                    exportSumPlanData();
                    break;
                default:
                    break;
            }
        }

    }

    private void exportSumPlanData(){
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Primary keys of the selected rows are cast to Long, so the entity must use long ids.
        List<Long> selectedIdList = selectedRows.stream().map(c -> (Long) c.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] execBiasAnalyS =TmcDataServiceHelper.load(selectedIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_execbiasanalys"));
        // Keyed by the analysis record id. Only summary-plan rows get an entry, so other rows
        // reach the exporter without a header.
        Map<Long,SumPlanHeader> reportHeaderMap = new HashMap<>(1);
        // After the loop this holds the body system of the last loaded record only; an empty
        // selection leaves it null.
        Long systemId = null;
        String sourceBillTypeVal;
        SourceBillType sourceBillType;
        SumPlanHeader sumPlanHeader;
        Long reportId;
        for (DynamicObject execBiasAnaly : execBiasAnalyS) {
            sourceBillTypeVal = execBiasAnaly.getString("sourcebilltype");
            sourceBillType = SourceBillType.getStatusByVal(sourceBillTypeVal);
            if(sourceBillType == SourceBillType.SUMPLAN){
                // The source bill id is read through sourcebill.id, and the full fpm_reportplansum
                // record is reloaded to work out the header.
                reportId = execBiasAnaly.getLong(String.join(".","sourcebill","id"));
                DynamicObject sumPlan = TmcDataServiceHelper.loadSingle(reportId, "fpm_reportplansum");
                sumPlanHeader = getSumPlanHeader(sumPlan);
                reportHeaderMap.put(execBiasAnaly.getLong("id"),sumPlanHeader);
            }
            systemId = (Long)execBiasAnaly.getDynamicObject("bodysys").getPkValue();
        }
        // On success, download permission control is applied to the file before the download
        // starts; on failure the returned message is shown. Exceptions are logged and their
        // message is shown to the user.
        try {
            AbsReportFormsExportExcel exportExcel = new ExecBiasPlanFormsExportImpl(new HashSet<>(selectedIdList),
                    systemId,null,reportHeaderMap);
            Tuple<Boolean, String> exportResult = exportExcel.export();
            if (exportResult.item1) {
                //增加下载权限控制
                DownloadPermissionHelper.controlListExportPermission(exportResult.item2, selectedIdList, this.getView());
                this.getView().download(exportResult.item2);
            } else {
                this.getView().showErrorNotification(exportResult.item2);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Builds a header with the inner-cancel-before data status and decides whether the approved
     * amount is shown.
     */
    private SumPlanHeader getSumPlanHeader(DynamicObject sumPlan){
        Long systemId = (Long) sumPlan.getDynamicObject("bodysys").getPkValue();
        Long reportOrgId =(Long)sumPlan.getDynamicObject("reportorg").getPkValue();
        SumPlanHeader sumPlanHeader = new SumPlanHeader();
        sumPlanHeader.setDataStatus(SumPlanHeader.DATA_STATUS_INNER_CANCEL_BEFORE);

        // Selects enabled fpm_summaryconfig rows of the plan's system, filtered by report type
        // only when the plan has one. They are converted to configs, and only the first config is
        // examined.
        Long reportTypeId = sumPlan.getDynamicObject("reporttype") == null ? null : (Long)sumPlan.getDynamicObject("reporttype").getPkValue();
        String reportTypeProp = String.join(".","sumreporttype","fbasedataid","id");
        QFilter qFilter = new QFilter("bodysys", "=", systemId);
        if(EmptyUtil.isNoEmpty(reportTypeId)){
            qFilter = qFilter.and(reportTypeProp, "=", reportTypeId);
        }
        qFilter = qFilter.and("enable", "=", "1");
        DynamicObjectCollection loads = QueryServiceHelper.query("fpm_summaryconfig", "id", new QFilter[]{qFilter});
        List<SumPlanParamConfig> sumPlanParamConfigList = ConverterUtils.convert(SumPlanParamConfig.class,loads,true,"fpm_summaryconfig");
        boolean showlimit = false;
        if(!EmptyUtil.isEmpty(sumPlanParamConfigList)){
            SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            // The approved amount is shown when an entry for the plan's report org uses
            // SUM_AND_CHECK_MAIN_LIMIT; entries for other orgs are skipped.
            for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
                if(!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())){
                    continue;
                }
                CheckSubLimitType checkSubLimitType = sumPlanParamConfigInfo.getCheckSubLimitType();
                if (CheckSubLimitType.SUM_AND_CHECK_MAIN_LIMIT == checkSubLimitType) {
                    showlimit = true;
                    break;
                }
            }
            // An effective plan never shows it, whatever the config says; with no config at all
            // showlimit stays false.
            String planStatus = sumPlan.getString("planstatus");
            if(ReportPlanStatusEnum.EFFECTIVE.getValue().equals(planStatus)){
                showlimit = false;
            }
        }
        sumPlanHeader.setShowApprovedAmt(showlimit);
        return sumPlanHeader;
    }
    @Override
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        // Opens fpm_reportrulechecknotify modally, with the given parameters copied into its
        // custom params.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        this.getView().showForm(parameter);
    }

    @Override
    public void showErrMessage(List<String> list) {

    }

    @Override
    public void showSuccessMessage(String s) {

    }

    /**
     * Supplies the entity and property names that the FpmFilterBaseList parent works with.
     */
    @Override
    protected String getAuthEntityName() {
        return "fpm_execbiasanalys";
    }

    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    protected String getReportOrgProp() {
        return "reportorg";
    }

    @Override
    protected void customSearchClickFilter(List<Map<String, List<Object>>> customFilterList) {
        // tipFlag is reset to false whenever a declarestartdate filter is present. When a range of
        // two yyyy-MM-dd values spans more than 365 days, a tip is shown, the flag is set to true
        // and checking stops. For example, 400 days sets it and 365 does not.
        super.customSearchClickFilter(customFilterList);
        IPageCache pageCache = this.getPageCache();
        for (Map<String, List<Object>> map : customFilterList) {
            // A filter with no field name is treated as empty text, so it never matches
            // declarestartdate.
            String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
            List<Object> selectValue = map.get("Value");
            if (fieldName.startsWith("declarestartdate")) {
                pageCache.put("tipFlag", "false");
                if (selectValue.size() > 1) {
                    Object startDateStr = selectValue.get(0);
                    Object endDateStr = selectValue.get(1);
                    Date startDate = DateUtils.stringToDate((String)startDateStr, "yyyy-MM-dd");
                    Date endDate = DateUtils.stringToDate((String)endDateStr, "yyyy-MM-dd");
                    int diffDays = DateUtils.getDiffDays(startDate, endDate);
                    if (diffDays > 365) {
                        this.getView().showTipNotification(ResManager.loadKDString("申报开始日期自定义时间不能超过365天。", "ReportPlanList_0", "tmc-fpm-formplugin", new Object[0]));
                        pageCache.put("tipFlag", "true");
                        return;
                    }
                }
            }
        }
    }


    @Override
    protected boolean authSystemManager() {
        return true;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Every query is limited to the report orgs returned by getAuthMemberOrgIds.
        List<QFilter> qFilters = e.getQFilters();
        List<Long> authMemberOrgIds = this.getAuthMemberOrgIds();
        qFilters.add(new QFilter("reportorg", "in", authMemberOrgIds));
        // While tipFlag is "true", the constant condition 1 != 1 is added, so no rows match.
        if(this.getPageCache().get("tipFlag")!=null && "true".equals(this.getPageCache().get("tipFlag"))){
            qFilters.add(new QFilter("1", "!=", 1));
        }

    }
}
