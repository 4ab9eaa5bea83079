/*
 * List plugin for fund-plan reports (entity fpm_report) that checks each toolbar operation before
 * it runs and reacts to its result afterwards. beforeDoOperation sends each operation key to a
 * validator that can cancel it. Those validators open confirm boxes, modal dialogs or scheduler
 * jobs, and their answers return through confirmCallBack or closedCallBack under fixed callback
 * ids. Submission runs as a loop: when a dialog allows it, the callback re-invokes "submitop" with
 * skip flags in its OperateOption, and beforeSubmit reads those flags to skip the checks already
 * passed. Quota recalculation chains three operation keys through two confirm boxes before a
 * background job is dispatched.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportImportTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.mvc.controller.IReportInnerTradeController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportInnerTradeControllerImpl;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.view.IReportInnerTradeView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.task.ReportAsyncOpTask;
import kd.tmc.fpm.business.task.ReportImportDataClickTask;
import kd.tmc.fpm.common.enums.InnerTradePoolUseTypeEnum;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.utils.GlobalIdUtil;
import kd.tmc.fpm.formplugin.common.FpmFilterBaseList;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.formplugin.helper.ReportImportJobHelper;
import kd.tmc.fpm.formplugin.helper.ReportRuleCheckHelper;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * description: 报表列表插件
 *
 */
public class ReportPlanList extends FpmFilterBaseList implements IReportVerifyView, IReportInnerTradeView {

    /**
     * Set to true once the user accepts the "unfilled reports" confirmation, so the re-invoked
     * submitop no longer stops at that prompt in beforeSubmitValidate.
     */
    private boolean submitConfirmFlag = false;

    /**
     * Created lazily by getReportVerifyController with this plugin as its view, so the controller
     * can call back into showVerifyResultDialog and showWarnMessage.
     */
    private IReportVerifyController verifyController;

    /**
     * Created lazily by getReportInnerTradeController with this plugin as its view, which lets the
     * controller open the inner-trade dialog through showInnerAuditPoolDialog.
     */
    private IReportInnerTradeController innerTradeController;

    /**
     * 计划额度重算最多允许选择的单据数
     */
    private static final int RECALCULATE_AMT_MAX_BILL_NUM = 50;

    /**
     * Runs before every list operation, after the base class has had its turn, and dispatches on
     * the operation key; a branch stops the operation by calling args.setCancel(true), and keys
     * that match no case pass through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "submitop":
                beforeSubmit(args);
                break;
            case "trackdownchange":
                // Drill-down to change records only works on one row, because afterDoOperation
                // opens the result for the first success primary key alone.
                if (getSelectedRows().size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行联查。", "ReportPlanList_1", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "execbiasanalys":
                if (getSelectedRows().size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("仅支持选择一笔记录发起执行偏差分析。", "ReportPlanList_4", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "exporttpl":
                beforeExportPlanTempl(args);
                break;
            case "importreport":  // 导入数据
                // Opens the import dialog without cancelling the operation; the actual import
                // starts only when that dialog closes, through the "importData" callback.
                showImportForm();
                break;
            // All three recalculation keys fall through to one method, which branches again on the
            // key; this keeps the confirm, validate and dispatch stages of the same flow together.
            case "beforerecalculateamt": // 前置校验
            case "recalculateamt": // 正式执行之前弹出提示框2
            case "recalculateamttask": // 后台任务执行重算
                // 额度重算之前的校验
                beforeRecalculateAmt(args);
                break;
            case "linksearchtask":  // 联查执行任务
                Long selectedId = getSelectedId();
                // Task records are linked by the report's primary key plus the entity number, so
                // records that belong to other entities with the same id are excluded.
                QFilter qFilter = new QFilter("objectid", "=", selectedId).and("objectentitynumber", "=", "fpm_report");
                List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("fpm_taskrecord", new QFilter[]{qFilter}, null, -1);
                // With no linked task record the operation is cancelled and nothing opens;
                // otherwise a list of exactly the found records is opened while the operation goes
                // on.
                if (EmptyUtil.isEmpty(primaryKeys)) {
                    args.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("无关联数据。", "ReportPlanList_40", "tmc-fpm-formplugin", new Object[0]));
                    break;
                }
                getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                        .formId("fpm_taskrecord")
                        .searchFormNumber("fpm_taskrecord")
                        .listFormId("bos_list")
                        .searchIds(primaryKeys)
                        .listForm("fpm_taskrecord")
                        .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_LIST_SHOW_DEFAULT)
                        .caption(ResManager.loadKDString("联查执行任务", "ReportPlanList_41", "tmc-fpm-formplugin", new Object[0])).build()));
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new repository on each call; beforeSubmit uses it once per submission to load the
     * selected reports with their period data.
     */
    public ReportRepository getReportRepository() {
        return new ReportRepository();
    }

    /**
     * Returns false, after showing a tip or a confirm box, when the batch cannot go straight on:
     * more than 100 reports, mixed periods or period types, or unfilled reports the user has not
     * yet confirmed. beforeSubmit cancels the operation on false.
     */
    private boolean beforeSubmitValidate(List<VerifyReport> verifyReports, boolean needCheck) {
        if (verifyReports.size() > 100) {
            getView().showTipNotification(ResManager.loadKDString("操作失败，最多可支持选择100条计划编制单据做批量提交处理。", "ReportPlanPlugin_23", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }
        // 校验是否跨期间和编报类型
        List<String> detAndUnPlanBillNoList = new ArrayList<>(10);
        // Each set grows only when a new distinct id shows up, so the selection is valid only
        // while both sets hold a single value.
        Set<Object> reportPeriodIds = new HashSet<>(1);
        Set<Object> reportTypeIds = new HashSet<>(1);
        for (VerifyReport report : verifyReports) {
            PeriodMember periodMember = report.getPeriodMember();
            Long reportPeriodId = periodMember.getId();
            Long reportTypeId = periodMember.getPeriodTypeId();
            boolean periodAdded = reportPeriodIds.add(reportPeriodId);
            boolean typeAdded = reportTypeIds.add(reportTypeId);
            // A set can pass size 1 only in the same iteration that added a new id, so the check
            // fires at the first mismatch. Example: periods A, A, B give sizes 1, 1, 2, and the
            // third report is rejected.
            if ((reportPeriodIds.size() > 1 || reportTypeIds.size() > 1) && (periodAdded || typeAdded)) {
                getView().showTipNotification(ResManager.loadKDString("请勾选同一个编报类型以及同一个编报期间下的资金计划单据做批量提交处理。", "ReportPlanPlugin_24", "tmc-fpm-formplugin", new Object[0]));
                return false;
            }
            // A report whose init flag is false has not been filled in yet; its bill number is
            // collected for the confirmation text.
            if (!report.getInitflag()) {
                detAndUnPlanBillNoList.add(report.getNumber());
            }
        }
        // 如果有未填报的计划，则提示是否提交
        if (!submitConfirmFlag && !EmptyUtil.isEmpty(detAndUnPlanBillNoList) && needCheck) {
            // 提示是否提交未填报的表
            this.getView().showConfirm("", String.format(ResManager.loadKDString("对应计划编制表“%s”尚未填报，请确定是否提交。", "ReportPlanPlugin_8", "tmc-fpm-formplugin", new Object[0]), String.join(",", detAndUnPlanBillNoList)), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("submitop", this));
            // Returning false here makes beforeSubmit cancel the current submit. If the user
            // answers yes, confirmCallBack sets submitConfirmFlag and invokes submitop again. When
            // needCheck is false the prompt is skipped, because the run already comes from a
            // dialog the user accepted.
            return false;
        }
        return true;
    }

    /**
     * 导出资金计划模板前置校验
     *
     * @param args
     */
    private void beforeExportPlanTempl(BeforeDoOperationEventArgs args) {
        // The checks run one after another and each overwrites errMsg, so when several fail only
        // the last failing check's message is shown.
        String errMsg = null;
        // More than 300 selected rows fails, since each selected report becomes one worksheet of
        // the exported workbook.
        if (args.getListSelectedData().size() > 300) {
            errMsg = ResManager.loadKDString("数据导出失败。每个Excel文件最多支持300个sheet工作表，每个页面组合对应一张Excel工作表。", "ReportPlanList_9", "tmc-fpm-formplugin", new Object[0]);
        }
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> selectedIdList = (List) selectedRows.stream().map((c) -> {
            return (Long) c.getPrimaryKeyValue();
        }).collect(Collectors.toList());
        DynamicObjectCollection reports = QueryServiceHelper.query("fpm_report", String.join(",", "billno", "reportperiod.id", "billstatus"), new QFilter[]{new QFilter("id", "in", selectedIdList)});
        // A report with no period maps to 0L, so a mix of reports with and without a period counts
        // as two periods and is rejected.
        Set<Long> periodIds = (Set) reports.stream().filter(Objects::nonNull).map((report) -> {
            return (Long) Optional.ofNullable(report.getLong("reportperiod.id")).orElseGet(() -> {
                return 0L;
            });
        }).collect(Collectors.toSet());
        if (periodIds.size() > 1) {
            errMsg = ResManager.loadKDString("批量导出模板失败。仅支持同一编报期间的资金计划编制表对应的模板。请再次确认需要导出的资金计划表范围。", "ReportPlanList_10", "tmc-fpm-formplugin", new Object[0]);
        }
        // Any bill whose status is not the STAGE value blocks the export; its bill number is
        // listed in the message.
        Set<String> noDraffBillNos = (Set) reports.stream().filter(Objects::nonNull).filter((c) -> {
            return !BillStatus.STAGE.getNumber().equals(c.getString("billstatus"));
        }).map((report) -> {
            return report.getString("billno");
        }).collect(Collectors.toSet());
        if (noDraffBillNos.size() > 0) {
            errMsg = String.format(ResManager.loadKDString("无法导出模板。所选计划编制单据“%s”不是暂存状态，暂不支持导出作为模板。请确认需要导出模板的资金计划单据范围。", "ReportPlanList_11", "tmc-fpm-formplugin", new Object[0]), String.join("，", noDraffBillNos));
        }
        // Cancelling here keeps afterDoOperation from seeing a successful exporttpl, so no export
        // job is dispatched.
        if (EmptyUtil.isNoEmpty(errMsg)) {
            args.setCancel(true);
            getView().showErrorNotification(errMsg);
        }
    }

    /**
     * Handles the answers of confirm boxes opened by this plugin, identified by callback id. A yes
     * to "submitop" resubmits with the prompt turned off. The recalculation needs two yes answers
     * in a row: the first opens the second warning, and the second invokes recalculateamt, which
     * is then validated in beforeRecalculateAmt.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("submitop".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                submitConfirmFlag = true;
                getView().invokeOperation("submitop");
            }
        }

        if (Objects.equals(callBackId, "recalculate_amt_confirm_1_callback")) {
            if (Objects.equals(result, MessageBoxResult.Yes)) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("recalculate_amt_confirm_2_callback", this);
                getView().showConfirm(ResManager.loadKDString("该操作应谨慎。请确认额度重算时间段内（预估至少半小时），本级及所有下级组织当期的单据均不会发生计划调整审核、预占及实际数控制写入等操作。", "ReportPlanSumList_13", "tmc-fpm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
                return;
            }
        }

        if (Objects.equals(callBackId, "recalculate_amt_confirm_2_callback")) {
            if (Objects.equals(result, MessageBoxResult.Yes)) {
                this.getView().invokeOperation("recalculateamt");
                return;
            }
        }
    }

    /**
     * Reacts to operations that have finished: it refreshes the list after status changes, opens
     * the created adjustment bill, opens linked change records or deviation analyses, and
     * dispatches the template export job once exporttpl has passed its checks.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("submitlist".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey) || "unaudit".equals(operateKey)) {
            if (operationResult.isSuccess()) {

                // 校验失败的从成功列表中排除
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                // Any primary key that also has an error or validation message is removed from the
                // success ids before the list refreshes. The keys are turned into Long through
                // toString, so a pk that is not numeric would throw NumberFormatException.
                if (!EmptyUtil.isEmpty(allErrorOrValidateInfo)) {
                    List<Long> errIdList = allErrorOrValidateInfo.stream().map(item -> {
                        return Long.valueOf(item.getPkValue().toString());
                    }).collect(Collectors.toList());
                    operationResult.getSuccessPkIds().removeAll(errIdList);
                }

                IListView view = (IListView) getView();
                // A success message is shown only when the operation result is not already set to
                // show its own, so the user sees it once.
                if (!operationResult.isShowMessage()) {
                    view.showSuccessNotification(operationResult.getMessage());
                }
                view.refresh();
            }
        } else if ("adjust".equals(operateKey)) {
            if (operationResult.isSuccess()) {
                showChangeRecordBill(operationResult);
            }
        } else if ("trackdownchange".equals(operateKey)) {
            if (operationResult.isSuccess()) {
                // Only the first success pk is used, which matches the one-row limit set for
                // trackdownchange in beforeDoOperation; its bill number is looked up by the pk.
                Object id = operationResult.getSuccessPkIds().get(0);
                showListOrOpenChild(id, (String) operationResult.getBillNos().get(id));
            }
        } else if (Arrays.asList("execbiasanalys", "execbiasrecord").contains(operateKey)) {
            if (operationResult.isSuccess()) {
                Map<Object, String> billNos = operationResult.getBillNos();
                // One edit tab opens for each entry of the bill-number map, with each value parsed
                // as a long and passed as the form's primary key; a value that is not numeric
                // throws NumberFormatException.
                for (String pkId : billNos.values()) {
                    showExecBiasAnalysForm(Long.parseLong(pkId));
                }
            }
        } else if ("exporttpl".equals(operateKey)) {
            // 导出资金计划模板
            if (operationResult.isSuccess()) {
                // Ids are read again from the list control as a comma-joined string, which is the
                // "ids" format the export job takes.
                String selectedIdList = getSelectedIds();
                exportPlanTempl(selectedIdList);
            }
        }
    }

    /**
     * Dispatches a realtime scheduler job that runs the template export task on the given
     * comma-joined ids. The progress form can run in the background or be stopped. When it closes,
     * the "exporttaskcloseback" callback passes its result to exportTaskCloseBack, which downloads
     * the file or shows the error.
     */
    private void exportPlanTempl(String ids) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("fpm");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(ResManager.loadKDString("模板导出调度任务", "ReportPlanPlugin_15", "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setTaskClassname("kd.tmc.fpm.business.task.ReportTemplateExportTask");
        Map<String, Object> params = new HashMap(16);
        params.put("ids", ids);
        params.put("tasktype", "number");
        params.put("entityId", this.getView().getEntityId());
        params.put("appId", getView().getFormShowParameter().getAppId());
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "exporttaskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("执行模板导出调度任务", "ReportPlanPlugin_16", "tmc-fpm-formplugin", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.tmc.fpm.business.task.ReportImportDataClickTask");
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * Joins the selected primary keys into one string: each key gets a leading comma, then the
     * first character is cut off, so keys 7, 8, 9 give "7,8,9". With nothing selected it shows a
     * tip and still returns an empty string.
     */
    private String getSelectedIds() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReportTreeList_3", "tmc-fpm-formplugin", new Object[0]));
        }
        StringBuilder numbers = new StringBuilder();
        for (ListSelectedRow listSelectedRow : selectedRows) {
            numbers.append(',').append(listSelectedRow.getPrimaryKeyValue());
        }
        if (numbers.length() > 0) {
            numbers = new StringBuilder(numbers.substring(1));
        }
        return numbers.toString();
    }

    /**
     * Opens the execution-deviation analysis bill for the given key in edit mode, on a new main
     * tab.
     */
    private void showExecBiasAnalysForm(Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setFormId("fpm_execbiasanalys");
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }

    /**
     * Names the entity that the base list plugin uses for permission checks.
     */
    @Override
    protected String getAuthEntityName() {
        return "fpm_report";
    }

    /**
     * Gives the base list plugin the property name for the body system.
     */
    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    /**
     * Gives the base list plugin the property name for the reporting organization.
     */
    @Override
    protected String getReportOrgProp() {
        return "reportorg";
    }

    /**
     * Checks the custom "declarestartdate" range filter before the search runs. Each search resets
     * "tipFlag" in the page cache to "false". A range longer than 365 days, for example start and
     * end dates 400 days apart, shows a tip and sets the flag to "true", which setFilter then
     * turns into an empty result.
     */
    @Override
    protected void customSearchClickFilter(List<Map<String, List<Object>>> customFilterList) {
        super.customSearchClickFilter(customFilterList);
        for (Map<String, List<Object>> map : customFilterList) {
            // A filter entry with an empty FieldName list is read as "", so it never matches the
            // date field.
            String fieldName = map.get("FieldName").size() > 0 ? (String) map.get("FieldName").get(0).toString() : "";
            if (fieldName.startsWith("declarestartdate")) {
                getPageCache().put("tipFlag", "false");
                // Both dates are parsed only when two values are present; a single value skips the
                // span check and leaves tipFlag at "false".
                if (map.get("Value").size() > 1) {
                    Object startDateStr = (Object) map.get("Value").get(0);
                    Object endDateStr = (Object) map.get("Value").get(1);
                    Date startDate = DateUtils.stringToDate((String) startDateStr, "yyyy-MM-dd");
                    Date endDate = DateUtils.stringToDate((String) endDateStr, "yyyy-MM-dd");
                    int diffDays = DateUtils.getDiffDays(startDate, endDate);
                    if (diffDays > 365) {
                        getView().showTipNotification((String) (ResManager.loadKDString("申报开始日期自定义时间不能超过365天。", "ReportPlanList_0", "tmc-fpm-formplugin", new Object[0])));
                        getPageCache().put("tipFlag", "true");
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    /**
     * Limits the list to the organizations stored as JSON under "authMemberOrgIds" in the page
     * cache. When customSearchClickFilter has marked the date range as too long, it also adds a 1
     * != 1 condition that no row meets, so the list comes back empty rather than running an
     * unbounded query.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        List<?> authMemberOrgIds = (List) SerializationUtils.fromJsonString(this.getPageCache().get("authMemberOrgIds"), List.class);
        qFilters.add(new QFilter("reportorg", "in", authMemberOrgIds));
        if (getPageCache().get("tipFlag") != null) {
            if ("true".equals(getPageCache().get("tipFlag"))) {
                qFilters.add(new QFilter("1", "!=", 1));
            }
        }
    }


    /**
     * 调整单列表显示
     *
     * @param operationResult
     */
    private void showChangeRecordBill(OperationResult operationResult) {
        // Adjustment reads the id of the new change record from the operation's custom show
        // parameters; when "planchangeid" is missing nothing opens, and when it is present it must
        // parse as a long.
        Map<String, String> parameter = operationResult.getInteractionContext().getCustShowParameter();
        String changeRecordIdStr = parameter.get("planchangeid");
        if (!EmptyUtil.isEmpty(changeRecordIdStr)) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(Long.parseLong(changeRecordIdStr));
            billShowParameter.setFormId("fpm_reportplan_adjust");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(billShowParameter);
        }
    }


    /**
     * 调整单联查展示
     *
     * @param reportId
     * @param billNo
     */
    private void showListOrOpenChild(Object reportId, String billNo) {
        // Change records are found with a LIKE on originalreportids, and a record links to the
        // report when the report id is one of the ids it lists.
        DynamicObject[] changeRecordArr = Arrays.stream((DynamicObject[]) TmcDataServiceHelper.load("fpm_reportplan_adjust", "id,billno,adjustreason,creator,createtime,originalreportids", new QFilter[]{new QFilter("originalreportids", "like", "%" + reportId + "%")}))
                .filter(changeRecord -> PlanChangeRepository.getOriginalReportIds(changeRecord).contains(Long.valueOf(reportId.toString()))).toArray(DynamicObject[]::new);
        if (!Objects.isNull(changeRecordArr) && changeRecordArr.length != 0) {
            FormShowParameter showParameter = new FormShowParameter();
            String appId = "fpm";
            FormShowParameter currentFormParameter = this.getView().getFormShowParameter();
            // The app id is taken from the current form when it has one, otherwise "fpm"; under
            // "fpm" the list opens in a new tab and under any other app as a modal dialog.
            if (Objects.nonNull(currentFormParameter) && !StringUtils.isEmpty(currentFormParameter.getAppId())) {
                appId = currentFormParameter.getAppId();
            }

            showParameter.setAppId(appId);
            showParameter.getCustomParams().put("checkRightAppId", appId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(StringUtils.equalsIgnoreCase("fpm", appId) ? ShowType.MainNewTabPage : ShowType.Modal);
            showParameter.setFormId("fpm_linksubreport");
            showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_reportplan_adjust");
            showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_reportplan_adjust");
            // The link form gets the exact primary keys of the change records found, so it shows
            // only those records and needs no query of its own.
            showParameter.setCustomParam("ENTITY_IDS", (List) Arrays.stream(changeRecordArr).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_reportplan_adjust");
            showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_REPORT_CHANGE.getType().getName());
            showParameter.setCustomParam("param_from_link_search_child", true);
            String caption = ResManager.loadKDString("单据(%s)下查调整单", "ReportPlanList_2", "tmc-fpm-formplugin", new Object[]{billNo});
            showParameter.setCaption(caption);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("无关联单据。", "ReportPlanList_3", "tmc-fpm-formplugin", new Object[0]));
        }
    }


    /**
     * Builds one rule-check DTO per verification need through the shared helper, passing this
     * plugin's lazily created verify controller.
     */
    private List<ReportRuleCheckDTO> initRuleCheckDTO(List<VerifyReport> verifyReports) {
        return ReportRuleCheckHelper.initRuleCheckDTO(verifyReports, getReportVerifyController(), null, true, false);
    }

    /**
     * Lazy getter: the first call creates the controller bound to this view, and later calls in
     * the same plugin instance reuse it.
     */
    protected IReportVerifyController getReportVerifyController() {
        if (null == verifyController) {
            verifyController = new ReportVerifyControllerImpl(this);
        }
        return verifyController;
    }

    /**
     * Lazy getter like the one above, for the inner-trade controller used by beforeSubmit.
     */
    protected IReportInnerTradeController getReportInnerTradeController() {
        if (null == innerTradeController) {
            innerTradeController = new ReportInnerTradeControllerImpl(this);
        }
        return innerTradeController;
    }


    @Override
    public void showErrMessage(List<String> list) {

    }

    @Override
    public void showSuccessMessage(String s) {

    }

    /**
     * Blank or null warnings are dropped, so the controller may call this with an empty message
     * and no notification appears.
     */
    @Override
    public void showWarnMessage(String warnMessage) {
        if (EmptyUtil.isNoEmpty(warnMessage)) {
            this.getView().showTipNotification(warnMessage);
        }
    }

    /**
     * Opens the rule-check result as a modal form with the parameters the controller supplies. Its
     * close callback "dataverify" brings the user's choice back to dataVerify, which may resubmit.
     */
    @Override
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "dataverify"));
        this.getView().showForm(parameter);
    }

    /**
     * Routes dialog and job results by action id; a dialog that closes with no return data, such
     * as one the user cancelled, is ignored for every id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (e.getReturnData() != null) {
            switch (e.getActionId()) {
                case "exporttaskcloseback":
                    exportTaskCloseBack(e);
                    break;
                case "importData":
                    // 导入回调
                    handleImportCallBack(e);
                    break;
                case "importDataCloseCallBack":
                    // 导入成功后回调
                    afterImportCallBack(e);
                    break;
                case "dataverify":
                    dataVerify(e);
                    break;
                case "innertradegeneratedata":
                    innerTradeMatchResultNotifyCloseCallBack(e);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Reads the rule-check dialog's result and decides whether to resubmit; the boolean it returns
     * is not used by closedCallBack. It resubmits only when a single report was involved and none
     * of the failed rules has the DISABLE effect. Example: one report with warning-only failures
     * resubmits, while two reports or one DISABLE item leave the submission stopped.
     */
    private boolean dataVerify(ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (CollectionUtils.isEmpty(returnData)) {
            return true;
        }
        String dataVerifyResult = returnData.get("dataVerifyResult").toString();
        Object allCommitReportNumStr = returnData.get("allCommitReportNum");
        int allCommitReportNum = EmptyUtil.isEmpty(allCommitReportNumStr) ? 0 : Integer.parseInt(allCommitReportNumStr.toString());
        List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);
        if (EmptyUtil.isEmpty(notifyDTOList)) {
            return true;
        }
        // 若有多张报表提交，且有勾稽规则校验失败项，则不允许报表提交
        if (allCommitReportNum > 1) {
            // With more than one report in the submission, a rule failure leaves the submission
            // stopped and nothing is resubmitted from the list.
            return true;
        }
        // 没有禁用提交的校验项时，跳过勾稽规则校验重新提交
        boolean anyMatch = notifyDTOList.stream().anyMatch(item -> ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(item.getCheckEffect().getCode()));

        // The resubmit sets skipRuleVerify, which beforeSubmit reads to skip both the
        // unfilled-report prompt and the rule checks; the inner-trade check still runs.
        if (!anyMatch) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("skipRuleVerify", "true");
            this.getView().invokeOperation("submitop", operateOption);
        }
        return false;
    }

    /**
     * Handles the close of the import job's progress form. The task info comes as JSON under
     * "taskinfo"; only a finished task is reported, as success or as the job's "errorMessage". A
     * form closed while the task still runs shows nothing.
     */
    private void afterImportCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            Object taskinfoObj = result.get("taskinfo");
            if (EmptyUtil.isEmpty(taskinfoObj)) {
                return;
            }
            String taskInfoStr = (String) taskinfoObj;
            if (EmptyUtil.isEmpty(taskInfoStr)) {
                return;
            }
            TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            if (taskInfo.isTaskEnd()) {
                String data = taskInfo.getData();
                Map<String, Object> mapData = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
                boolean success = (boolean) mapData.get("success");
                if (!success) {
                    String errorMessage = (String) mapData.get("errorMessage");
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行导入数据任务异常：%1$s", "ReportPlanList_13", "tmc-fpm-formplugin", new Object[0]), errorMessage));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ReportPlanList_14", "tmc-fpm-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 注册listner
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers the toolbar for item-click events in addition to the base listeners.
        super.registerListener(e);
        addItemClickListeners("toolbar");
    }


    /**
     * Opens the inner-trade result form as a modal with the controller's parameters; a special
     * caption is set only for the data-verification use type. Its "innertradegeneratedata"
     * callback is handled by innerTradeMatchResultNotifyCloseCallBack.
     */
    @Override
    public void showInnerAuditPoolDialog(Map<String, Object> customShowParameter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_innertrade_notify");
        parameter.getCustomParams().putAll(customShowParameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "innertradegeneratedata"));
        String useType = String.valueOf(customShowParameter.get("useType"));
        if (Objects.equals(InnerTradePoolUseTypeEnum.VERIFY_DATA.getNumber(), useType)) {
            parameter.setCaption(ResManager.loadKDString("内部交易池数据校验结果提醒", "InnerTradeMatchResultNotifyPlugin_3", "tmc-fpm-formplugin", new Object[0]));
        }
        getView().showForm(parameter);
    }

    @Override
    public void generateData(List<Cell> list) {

    }

    /**
     * 展示导入表单
     */
    private void showImportForm() {
        // The import form gets its cached form config and an extra plugin, and is marked as a
        // batch import. When closed it returns the uploaded file data through the "importData"
        // callback.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_import");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "ReportPlanList_7", "tmc-fpm-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("fpm_import");
        formShowParameter.setFormConfig(formConfig);
        formShowParameter.addCustPlugin("kd.tmc.fpm.formplugin.report.ReportImportDataPlugin");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        formShowParameter.setCustomParam("tipslabel", ResManager.loadKDString("注：导入数据需要基于系统最新计划编制模板，请先下载模板。", "ReportPlanList_8", "tmc-fpm-formplugin", new Object[0]));
        formShowParameter.setCustomParam("reportImportType", ReportImportTypeEnum.IMPORT_BATCH.getCode());
        getView().showForm(formShowParameter);
    }

    /**
     * 处理导入数据回调
     *
     * @param closedCallBackEvent
     */
    private void handleImportCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A job is dispatched only when the dialog returned both the file URL and the custom
        // parameters; otherwise closing the dialog does nothing. The job's own close is routed to
        // afterImportCallBack.
        Object backData = closedCallBackEvent.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            if (returnMap.containsKey("reportFileUrl") && returnMap.containsKey("customParams")) {
                // 构建任务参数
                JobFormInfo jobFormInfo = ReportImportJobHelper.getJobFormInfo(returnMap, this.getView());
                CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                JobForm.dispatch(jobFormInfo, this.getView());

            }
        }
    }

    /**
     * 导出模板任务执行回调
     *
     * @param event
     */
    private void exportTaskCloseBack(ClosedCallBackEvent event) {
        // Reads the finished export job's result. On success the value stored under "taskinfo"
        // inside the task data is passed to the view's download, when it is not empty. On failure
        // the "error" entry is shown; the import callback reads "errorMessage" for the same
        // purpose.
        Object returnData = event.getReturnData();
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;
        Object taskinfoObj = result.get("taskinfo");
        if (EmptyUtil.isEmpty(taskinfoObj)) {
            return;
        }
        String taskInfoStr = (String) taskinfoObj;
        if (EmptyUtil.isEmpty(taskInfoStr)) {
            return;
        }
        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (taskInfo.isTaskEnd()) {
            String data = taskInfo.getData();
            Map<String, Object> mapData = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
            boolean success = (boolean) mapData.get("success");
            if (success) {
                String casesResult = (String) mapData.get("taskinfo");
                if (EmptyUtil.isNoEmpty(casesResult)) {
                    this.getView().download(casesResult);
                }
            } else {
                String error = (String) mapData.get("error");
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("导出导入模板任务异常：%s。", "ReportPlanList_12", "tmc-fpm-formplugin", new Object[0]), error));
            }
        }


    }

    /**
     * 计划额度重算的相关校验：仅支持同一编报期间、数量不超过50条且含生效状态计划表的单据，校验通过后发起后台重算任务
     * @param args    操作事件参数
     */
    private void beforeRecalculateAmt(BeforeDoOperationEventArgs args) {
        // Runs in three passes. "beforerecalculateamt" only opens the first warning and cancels
        // itself. "recalculateamt" validates and then invokes "recalculateamttask". That last key
        // cancels the standard operation and runs the recalculation as a job. Example: 51 selected
        // bills fail the size check at the second stage.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (Objects.equals(operateKey, "beforerecalculateamt")) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("recalculate_amt_confirm_1_callback", this);
            getView().showConfirm(ResManager.loadKDString("该操作应谨慎，请在下班后或非业务办理高峰期进行。此外，鉴于该操作将会重算对应计划表内的关联数据，请先确保所依赖的末级数据正确。", "ReportPlanSumList_8", "tmc-fpm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
            args.setCancel(true);
            return;
        }
        if (Objects.equals(operateKey, "recalculateamt")) {
            Object[] primaryKeys = this.getSelectedRows().getPrimaryKeyValues();
            if (primaryKeys.length > RECALCULATE_AMT_MAX_BILL_NUM) {
                getView().showTipNotification(String.format(ResManager.loadKDString("操作失败，批量执行数据修复时，系统限制同一个编报期间下且数量不超过%1$s单，请确认所选单据范围。", "ReportPlanList_22", "tmc-fpm-formplugin", new Object[0]), RECALCULATE_AMT_MAX_BILL_NUM));
                args.setCancel(true);
                return;
            }
            // Only the period and plan status are needed, so a light query is used instead of
            // loading whole reports.
            DynamicObjectCollection load = QueryServiceHelper.query("fpm_report", "id,reportperiod.id,planstatus", new QFilter[]{new QFilter("id", "in", primaryKeys)});
            Set<Long> reportPeriodIdSet = load.stream().map(dy -> dy.getLong("reportperiod.id")).collect(Collectors.toSet());
            // Bills from more than one period are rejected with the same message as the size
            // limit, since that message names both limits.
            if (reportPeriodIdSet.size() > 1) {
                getView().showTipNotification(String.format(ResManager.loadKDString("操作失败，批量执行数据修复时，系统限制同一个编报期间下且数量不超过%1$s单，请确认所选单据范围。", "ReportPlanList_22", "tmc-fpm-formplugin", new Object[0]), RECALCULATE_AMT_MAX_BILL_NUM));
                args.setCancel(true);
                return;
            }
            // 生效状态下的计划表
            boolean noneMatchEnableReport = load.stream().noneMatch(dy -> ReportStatus.ENABLE == ReportStatus.getByVal(dy.getString("planstatus")));
            // The check passes when at least one selected report is in effect; every selected id,
            // in effect or not, still goes to the job.
            if (noneMatchEnableReport) {
                getView().showTipNotification(ResManager.loadKDString("操作失败，请选择已生效的计划表执行数据修复。", "ReportPlanSumList_10", "tmc-fpm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Validation passed, so the task operation is started here; recalculateamt itself is
            // not cancelled on this path.
            this.getView().invokeOperation("recalculateamttask");
        }
        if (Objects.equals(operateKey, "recalculateamttask")) {
            Object[] primaryKeys = this.getSelectedRows().getPrimaryKeyValues();
            // The task operation is cancelled so its normal processing does not run; the work is
            // done by the scheduled job below.
            args.setCancel(true);
            this.asyncRecalculateAmt(Arrays.stream(primaryKeys).map(pk -> (Long) pk).collect(Collectors.toList()));
            this.getView().showSuccessNotification(ResManager.loadKDString("已开始执行计划额度重算任务，请稍后查看。", "ReportPlanSumList_14", "tmc-fpm-formplugin", new Object[0]));
        }
    }

    /**
     * 异步执行计划额度重算任务
     *
     * @param ids 报表id列表
     */
    private void asyncRecalculateAmt(List<Long> ids) {
        // Builds and dispatches a realtime job that runs ReportAsyncOpTask on fpm_report with op
        // key "recalculateamttask" for the given ids. The job runs as the current user, org and
        // language, under a newly generated id, and can be neither stopped nor followed by a close
        // callback. The user is only told that it has started.
        JobInfo jobInfo = new JobInfo();
        IFormView view = this.getView();
        String serviceAppId = view.getFormShowParameter().getServiceAppId();
        jobInfo.setAppId(serviceAppId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname(ReportAsyncOpTask.class.getName());
        jobInfo.setName(ResManager.loadKDString("额度重算任务", "ReportPlanSumList_11", "tmc-fpm-formplugin", new Object[]{}));
        jobInfo.setCanStop(false);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setCaption(ResManager.loadKDString("执行额度重算任务", "ReportPlanSumList_12", "tmc-fpm-formplugin", new Object[]{}));
        String taskId = GlobalIdUtil.genStringId();
        jobInfo.setId(taskId);

        Map<String, Object> params = new HashMap<>(8, 1.0f);
        params.put("ids", ids);
        params.put("entityNumber", "fpm_report");
        params.put("opKey", "recalculateamttask");
        // The page id goes with the job so the task can be tied back to the list page that started
        // it.
        params.put("pageId", view.getPageId());
        params.put("appId", serviceAppId);
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName(ReportImportDataClickTask.class.getName());
        JobForm.dispatch(jobFormInfo, view);
    }

    /**
     * 计划单据提交之前,根据勾稽关系规则需求进行勾稽校验
     *
     * @param args
     */
    private void beforeSubmit(BeforeDoOperationEventArgs args) {
        // Submit checks run in order: the batch rules in beforeSubmitValidate, then each
        // verification rule, then the inner-trade rules. Any failure cancels the operation. A
        // re-invoked submit carries skip flags, so rules the user already accepted are not checked
        // again.
        AbstractOperate op = (AbstractOperate) args.getSource();
        // 记录报表操作类型
        op.getOption().setVariableValue("ReportOpType", ReportOpType.OP_LIST.getNumber());
        // The operation type is stored in the operation options so that later stages of the submit
        // know it started from the list.
        String skipRuleVerify = op.getOption().getVariableValue("skipRuleVerify", "false");
        boolean needCheck = !Boolean.parseBoolean(skipRuleVerify);
        List<Long> reportIds = this.getSelectedRows().stream().map(d -> (Long) d.getPrimaryKeyValue()).collect(Collectors.toList());
        List<VerifyReport> verifyReports = this.getReportRepository().getReportForVerifyRule(reportIds);
        if (beforeSubmitValidate(verifyReports, needCheck)) {
            if (needCheck) {
                IReportVerifyController verifyController = this.getReportVerifyController();
                List<ReportRuleCheckDTO> ruleChecks = initRuleCheckDTO(verifyReports);
                for (ReportRuleCheckDTO checkDTO : ruleChecks) {
                    verifyController.ruleCheck(checkDTO, args);
                    if (args.isCancel()) {
                        return;
                    }
                }
            }
        } else {
            args.setCancel(true);
            return;
        }
        //  内部交易池校验
        String skipInnerTradeRuleCheck = op.getOption().getVariableValue("skipInnerTradeRuleCheck", Boolean.FALSE.toString());
        // This check is skipped only when skipInnerTradeRuleCheck is set, which
        // innerTradeMatchResultNotifyCloseCallBack does after the user allows the submit.
        if (!Boolean.parseBoolean(skipInnerTradeRuleCheck)) {
            ReportInnerTradeRuleCheckParamDTO checkParam = new ReportInnerTradeRuleCheckParamDTO();
            checkParam.setVerifyReports(verifyReports);
            checkParam.setFromForm(false);
            checkParam.setCommit(true);
            List<ReportInnerTradeRuleCheckDTO> ruleCheckParams = this.getReportInnerTradeController().loadRule(checkParam);
            ruleCheckParams.forEach(param -> {
                param.setInnerTradePoolUseType(InnerTradePoolUseTypeEnum.VERIFY_DATA.getNumber());
                param.setFromForm(false);
            });
            // 如果规则配置或计划编制表有多个，则提示用户不能进行处理
            if (ruleCheckParams.size() > 1) {
                // When the controller returns more than one inner-trade check, the batch submit is
                // refused outright; with one or none, the controller's ruleCheck decides and may
                // open the inner-trade dialog.
                getView().showTipNotification(ResManager.loadKDString("已开启内部往来勾稽校验，不允许在列表批量提交报表数据，请检查。", "ReportPlanList_23", "tmc-fpm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            getReportInnerTradeController().ruleCheck(ruleCheckParams, args);
        }
    }


    /**
     * Resubmits after the inner-trade dialog only for the data-verification use type, and only
     * when "allowCommit" is true; a missing flag counts as false. Both skip flags are set, so
     * neither the verification rules nor the inner-trade rules run again on the resubmit.
     */
    private void innerTradeMatchResultNotifyCloseCallBack(ClosedCallBackEvent event) {
        Map<String, Object> returnDataMap = (Map<String, Object>) event.getReturnData();
        String useType = (String) returnDataMap.get("useType");
        if (Objects.equals(InnerTradePoolUseTypeEnum.VERIFY_DATA.getNumber(), useType)) {
            Boolean allowSubmit = (Boolean) returnDataMap.getOrDefault("allowCommit", false);
            if (allowSubmit) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("skipInnerTradeRuleCheck", Boolean.TRUE.toString());
                operateOption.setVariableValue("skipRuleVerify", Boolean.TRUE.toString());
                this.getView().invokeOperation("submitop", operateOption);
            }

        }
    }


}
