/*
 * A plugin for the spreadsheet form of a plan report being filled in; it is part of a class.
 * Before submit, non-detail templates run report rule checks, while detail templates are saved if
 * still in SAVE status and then checked against inner-trade pool rules. After an operation,
 * dealInnerTradeBusiness matches pool data, generating data in SAVE status and only viewing it
 * otherwise. When a dialog closes, its return data's useType decides whether cells are generated
 * or the report is submitted. Every path locates the report through the form's "report_id" custom
 * parameter.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.controller.IReportInnerTradeController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeGenerateDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.view.IReportInnerTradeView;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.RowAndColAutoFitCmdChain;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.InnerTradePoolUseTypeEnum;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;

/**
 * 填报的计划报表插件
 */
public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, IReportInnerTradeView, HyperLinkClickListener
{
    private IReportVerifyController verifyController;
    private IReportInnerTradeController innerTradeController;

    /**根据报表期间类型判断当前期间维度是否有明细期间维度
     * @return boolean
     */
    private boolean hasDetailPeriodByPageCache(FundPlanSystem system) {
        // The period type is read through the data entity's reportperiod.reporttype path; a detail
        // period exists exactly when that type declares a detail period type.
        Long periodTypeId = this.getModel().getDataEntity(true).getLong("reportperiod.reporttype.id");
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(periodTypeId);
        return reportPeriodType.getDetailPeriodType() != null;
    }
    /**根据报表期间类型获取期间过滤的成员id
     * @return List<Long>
     */
    private List<Long> getPeriodFilterMemberListByPageCache(FundPlanSystem system, TemplateDim periodTplDim) {
        Long periodTypeId = this.getModel().getDataEntity(true).getLong("reportperiod.reporttype.id");
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(periodTypeId);
        Dimension periodDim = system.getMainDimensionByDimensionId(periodTplDim.getDimensionId());

        // Members are indexed by id so template scope ids can be resolved; on a duplicate id the
        // first member is kept.
        Map<Long, PeriodMember> periodMemberMap = periodDim.getAllDimMemberList(PeriodMember.class).stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        List<PeriodMember> periodMemberList = periodTplDim.getMemberScope().stream().map(periodMemberMap::get).collect(Collectors.toList());

        //滚动基期（开始）
        PeriodMember periodMember = periodMemberList.get(0);

        List<PeriodMember> memberList = periodMemberList;
        List<Long> rollPeriodMembers = new ArrayList<>(0);
        // The first scope member is the rolling base period. When rolling excludes detail periods,
        // only the base period is expanded into children and the other scope members are appended
        // as themselves. Example: scope [P1, P2, P3] with a detail type gives children(P1) + [P2,
        // P3]; with rolling including detail it gives children of P1, P2 and P3 and nothing
        // appended.
        if (!reportPeriodType.isRollIncludeDetailPeriod()){
            memberList = Collections.singletonList(periodMember);
            //不包含明细期间的滚动期间
            rollPeriodMembers = periodMemberList.subList(1, periodMemberList.size()).stream().map(DimMember::getId).collect(Collectors.toList());
        }

        // Without a detail period type the result is the base period id plus any rolling ids. It
        // is wrapped in a new ArrayList because the singleton list cannot take the addAll below.
        List<Long> currenPeriodChildList = Objects.isNull(reportPeriodType.getDetailPeriodType())
                ?new ArrayList<>(Collections.singletonList(periodMember.getId()))
                :memberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
        currenPeriodChildList.addAll(rollPeriodMembers);
        return currenPeriodChildList;
    }

    /**
     * Auto-fits only the metric (amount) columns. Every column from a metric node's start to end
     * column, inclusive, is collected into a set so overlapping nodes add each column once; for
     * example, a node spanning 3 to 5 adds 3, 4 and 5. The method does nothing when the cell
     * source has no meta or no metric columns exist.
     */
    private void amtColsAutoFix() {
        CacheCellMeta meta = getCellDataSource().getMeta();
        if (Objects.isNull(meta)) {
            return;
        }
        Set<Integer> amtCols = new HashSet<>(16);
        List<ReportCalcVal> colDimValList = meta.getColDimTree()
                .getRoot()
                .getAllChildren()
                .stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
        colDimValList.stream()
                .filter(ReportCalcVal::isMetric)
                .forEach(reportCalcVal -> IntStream.rangeClosed(reportCalcVal.getStartCol(), reportCalcVal.getEndCol())
                        .forEach(amtCols::add));

        if (!amtCols.isEmpty()) {
            ISpreadCommand spreadCommand = new RowAndColAutoFitCmdChain(getSpreadCommandInvoker(), null, new ArrayList<>(amtCols), 0, 0);
            spreadCommand.execCommand();
        }
    }

    /**
     * Submits, then refreshes the status field and re-applies row/column visibility and
     * meta-driven row hiding so the sheet reflects the submitted state.
     */
    private void submitOp() {
        //提交
        this.getOrCreateReportController().submitReport();
        //刷新状态字段
        this.afterOpRefreshField("submit");
        this.rowAndColVisible();
        this.hideRowByMeta();
    }

    /**
     * In SAVE status with no inner-trade rules, the method returns without matching. With rules,
     * the report is saved first, and a failed save stops the match. In any other status without
     * rules, a DTO is built from the form's system, org, period, status and report_id so matching
     * still runs. Pool use is GENERATE_DATA in SAVE status and VIEW_DATA otherwise.
     */
    private void dealInnerTradeBusiness(AfterDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        ReportProcessStatus billStatus = ReportProcessStatus.getStatusByVal(dataEntity.getString("billstatus"));
        boolean isSaveSts = ReportProcessStatus.SAVE == billStatus;
        // commit is false here because this is matching after an operation, not the pre-submit
        // check.
        ReportInnerTradeRuleCheckDTO ruleCheckDTO = initInnerTradeRuleCheckDTO(this.getReportInnerTradeController(), false);
        if (isSaveSts) {
            if (Objects.isNull(ruleCheckDTO)) {
                return;
            }
            if (!saveReportIfSaveSts(billStatus))
                return;
        } else if (Objects.isNull(ruleCheckDTO)) {
            FormShowParameter sp = this.getView().getFormShowParameter();
            Long reportId = (Long) sp.getCustomParam("report_id");
            ruleCheckDTO = new ReportInnerTradeRuleCheckDTO();
            ruleCheckDTO.setSystemId(dataEntity.getLong("bodysys.id"));
            ruleCheckDTO.setReportId(reportId);
            ruleCheckDTO.setOrgId(dataEntity.getLong("reportorg.id"));
            ruleCheckDTO.setReportPeriodId(dataEntity.getLong("reportperiod.id"));
            ruleCheckDTO.setBillStatus(billStatus.getValue());
            ruleCheckDTO.setFromForm(true);
        }
        if (Objects.nonNull(ruleCheckDTO)) {
            ruleCheckDTO.setPageDimValList(this.getPageDimMemberIds());
            ruleCheckDTO.setInnerTradePoolUseType(isSaveSts
                    ? InnerTradePoolUseTypeEnum.GENERATE_DATA.getNumber()
                    : InnerTradePoolUseTypeEnum.VIEW_DATA.getNumber());
        }
        //匹配内部交易池数据
        this.getReportInnerTradeController().matchInnerAuditPoolData(ruleCheckDTO);
    }

    private void beforeSubmit(BeforeDoOperationEventArgs args) {
        // The template type picks the check: non-detail templates use report rule verification;
        // detail templates use inner-trade pool verification.
        ReportDataManagerV2 reportDataManager = this.getReportDataManagerV2();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        if (!reportTemplate.getTemplateType().isDetail()) {
            AbstractOperate op = (AbstractOperate) args.getSource();
            // The OP report operation type is set on the operation's option before the rule check
            // runs, and the event args are passed to the check together with the DTO.
            op.getOption().setVariableValue("ReportOpType", ReportOpType.OP.getNumber());
            // 执行规则校验
            IReportVerifyController verifyController = this.getReportVerifyController();
            ReportRuleCheckDTO checkDTO = this.initRuleCheckDTO(verifyController, Boolean.TRUE);
            verifyController.ruleCheck(checkDTO, args);
        }else{
            //明细报表则校验内部交易池匹配数据
            ReportInnerTradeRuleCheckDTO ruleCheckDTO = this.initInnerTradeRuleCheckDTO(this.getReportInnerTradeController(), true);
            DynamicObject dataEntity = this.getModel().getDataEntity();
            ReportProcessStatus billStatus = ReportProcessStatus.getStatusByVal(dataEntity.getString("billstatus"));
            if (Objects.nonNull(ruleCheckDTO)) {
                // A report still in SAVE status is saved before verifying; if that save fails, the
                // check is skipped.
                if (!saveReportIfSaveSts(billStatus))
                    return;
                ruleCheckDTO.setInnerTradePoolUseType(InnerTradePoolUseTypeEnum.VERIFY_DATA.getNumber());
                ruleCheckDTO.setFromForm(true);
                innerTradeController.ruleCheck(Collections.singletonList(ruleCheckDTO), args);
            }
        }
    }

    /**
     * @Description 加载当前报表的内部交易规则校验数据，无规则时返回null
     */
    private ReportInnerTradeRuleCheckDTO initInnerTradeRuleCheckDTO(IReportInnerTradeController verifyController,boolean commit) {
        // Loads the VerifyReport for the current report_id and asks the given controller for its
        // inner-trade rules. Only one report is passed, so only the first result is used; the
        // method returns null when the controller returns none.
        FormShowParameter sp = this.getView().getFormShowParameter();
        Long reportId = (Long) sp.getCustomParam("report_id");
        ReportInnerTradeRuleCheckParamDTO checkParam = new ReportInnerTradeRuleCheckParamDTO();
        List<VerifyReport> verifyReports = new ReportRepository().getReportForVerifyRule(Collections.singletonList(reportId));
        checkParam.setVerifyReports(verifyReports);
        checkParam.setFromForm(true);
        checkParam.setCommit(commit);

        List<ReportInnerTradeRuleCheckDTO> ruleChecks = verifyController.loadRule(checkParam);
        return EmptyUtil.isEmpty(ruleChecks)?null : ruleChecks.get(0);
    }

    /**
     * GENERATE_DATA builds a generation request from the cached report data manager JSON, the
     * report id, the page dimension members, the last data row and the dialog's waitGenerateData
     * list. VERIFY_DATA submits only when allowCommit is true, and a missing key counts as false.
     * Other use types do nothing.
     */
    private void innerTradeMatchResultNotifyCloseCallBack(ClosedCallBackEvent event) {
        Map<String,Object> returnDataMap = (Map<String, Object>) event.getReturnData();
        String useType = (String)returnDataMap.get("useType");
        if (Objects.equals(InnerTradePoolUseTypeEnum.GENERATE_DATA.getNumber(),useType)) {
            ReportInnerTradeGenerateDataParamDTO param = new ReportInnerTradeGenerateDataParamDTO();
            String reportManagerJson = this.getCache().get("reportdatamanager_cache");
            param.setReportManagerJson(reportManagerJson);
            FormShowParameter sp = this.getView().getFormShowParameter();
            Long reportId = (Long) sp.getCustomParam("report_id");
            param.setReportId(reportId);
            param.setPageDimValList(this.getPageDimMemberIds());
            param.setCurPageDataMaxRow(this.getCurPageDataMaxRowIfDetail());
            param.setWaitGenerateDataList((List) returnDataMap.get("waitGenerateData"));
            this.getReportInnerTradeController().generateReportDataCell(param);

        } else if (Objects.equals(InnerTradePoolUseTypeEnum.VERIFY_DATA.getNumber(),useType)) {
            Boolean allowSubmit = (Boolean) returnDataMap.getOrDefault("allowCommit",false);
            if (allowSubmit) {
                //提交
                this.submitOp();
            }
        }
    }
    /**
     * Returns the last row, between the template's data start and maximum rows, where any
     * period-dimension column holds a non-null cell value, or 0 when none does. Example: start 5,
     * maximum 20, values in rows 5 and 8 give 8.
     */
    private int getCurPageDataMaxRowIfDetail(){
        ReportDataManagerV2 reportDataManager = this.getReportDataManagerV2();
        FundPlanSystem system = reportDataManager.getSystem();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        boolean hasDetailPeriod = this.hasDetailPeriodByPageCache(system);

        int dataStartRow = ReportHelper.getPlanReportEmptyPageDataStartRow(hasDetailPeriod, reportTemplate);
        int dataMaxRow = ReportHelper.getPlanReportPageDataMaxRow(hasDetailPeriod, reportTemplate);

        CacheCellMeta meta = this.getCellDataSource().getMeta();
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren()
                .stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // The template's column dimensions must include a period dimension, or get() throws
        // NoSuchElementException.
        TemplateDim periodTplDim = reportTemplate.getColDimList().stream().filter(tplDim -> tplDim.getDimType().isPeriodDim()).findAny().get();
        // Only period columns whose header node carries a value are scanned.
        List<ReportCalcVal> periodDimColNodeList = currColDimValList.stream().filter(item -> Objects.equals(periodTplDim.getDimensionId(), item.getDimensionId())).filter(item -> item.getValue() != null).collect(Collectors.toList());
        //当前页有数据的最大行
        int validDataMaxRow = 0;
        // 遍历数据区的行及期间列
        for(int row = dataStartRow; row <= dataMaxRow; ++row) {
            for (ReportCalcVal colNode : periodDimColNodeList) {
                int col = colNode.getCol();
                CacheCell currDimValCell = this.getCellDS().getCell(row,col);
                Object cellVal = Objects.nonNull(currDimValCell) ? currDimValCell.getValue() : null;
                if (Objects.nonNull(cellVal)) {

                    validDataMaxRow = row;
                    break;
                }
            }
        }
        return validDataMaxRow;
    }

    /**
     * @param billStatus
     *
     * @Description 若报表状态为保存，则先保存报表数据
     */
    private boolean saveReportIfSaveSts(ReportProcessStatus billStatus) {
        // Statuses other than SAVE need no save and count as success.
        if (billStatus != ReportProcessStatus.SAVE) {
            return true;
        }
        // The showSaveSuccess page-cache flag is set to "false" before save is invoked, so it is
        // already in place while the save runs; the method returns whether the save succeeded.
        this.getView().getPageCache().put("showSaveSuccess","false");
        OperationResult saveResult = this.getView().invokeOperation("save");//保存
        return saveResult.isSuccess();
    }

}
