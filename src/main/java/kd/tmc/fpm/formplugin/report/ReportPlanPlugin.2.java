/*
 * Drives the plan report form: it reacts to operations after they finish, to answers from confirm
 * boxes and to page-dimension edits, and hands the report work to the ReportManageController from
 * getOrCreateReportController. Most operations end by refreshing the report through that
 * controller and then reapplying visibility with visibaleForFromLinkChild, checkIfFromView,
 * rowAndColVisible and hideRowByMeta. Page-cache keys link the steps across requests. REFRESHING
 * suppresses page-dimension reloads, needrequery gates the one-time reload of a link-search sub
 * page, and templatetype, maxrow and maxcol hold report state. Spreadsheet rendering runs through
 * command chains built by generators and executed against the spread command invoker.
 */
package kd.tmc.fpm.formplugin.report;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.BizReportQueryParam;
import kd.tmc.fpm.business.domain.model.report.BizReportRefreshParam;
import kd.tmc.fpm.business.mvc.controller.impl.ReportManageController;
import kd.tmc.fpm.business.mvc.view.IReportInnerTradeView;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.generator.CleanCellUpdateGenerator;
import kd.tmc.fpm.business.spread.command.generator.DefaultCellUpdateGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanFormsExportImpl;
import kd.tmc.fpm.business.utils.DownloadPermissionHelper;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.enums.TemplateSmartGetValSetEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.utils.report.SheetUtils;

/**
 * @Description 计划报表单据视图插件
 * 
 */
public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, IReportInnerTradeView, HyperLinkClickListener {

    /**
     * Per-property switch that lets propertyChanged ignore the change it causes itself when it
     * writes the old page-dimension value back; a missing entry counts as true. Being static, the
     * map is shared by every instance of this plugin.
     */
    private static final Map<String, Boolean> propTriggerChangeMap = new HashMap<>(8);

    /**
     * 联查自动取值版本，以新页签打开智能取值版本的计划填报单
     */
    private void showSmartGetVersion() {

        // The report id comes from the reportid field of the form's data entity, not from the
        // form's own primary key.
        Long reportId = this.getModel().getDataEntity().getLong("reportid");

        // 判断是否有关联参考值数据
        boolean exists = QueryServiceHelper.exists("fpm_report",
                new QFilter[]{new QFilter("maindimentry.planreferenceamt", "!=", BigDecimal.ZERO), new QFilter("id", "=", reportId)});
        // The exists query matches only when this report has at least one main-dimension entry
        // with a non-zero plan reference amount, so a report with all-zero reference amounts opens
        // nothing.
        if (!exists) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        String caption = this.getView().getFormShowParameter().getCaption();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("fpm_reportplan");
        showParameter.setCustomParam("report_id", reportId);
        // The opened page reads ISSMARTVER through isSmartVersion, so every refresh it makes asks
        // the controller for the smart version of the same report.
        showParameter.setCustomParam("ISSMARTVER", true);
        // 页面类型为查看
        showParameter.setCustomParam("pageType", "view");
        // The current page caption is inserted into the localized pattern, so the new tab names
        // the bill it was opened from.
        showParameter.setCaption(String.format(
                ResManager.loadKDString("单据（%s）联查自动取值版本", "ReportPlanList_5", "tmc-fpm-formplugin", new Object[0]), caption));
        this.getView().showForm(showParameter);
    }

    /**
     * 上查采集单
     */
    private void trackUp() {
        Long reportId = this.getModel().getDataEntity().getLong("reportid");
        // Collection bills are found through their entry rows' related plan report id; only their
        // ids are read, because the link-search list needs nothing else.
        DynamicObjectCollection inOutColl = QueryServiceHelper.query("fpm_inoutcollect",
                "id", new QFilter[]{new QFilter("entryentity.entry_relateplanreportid", "=", reportId)});
        if (CollectionUtils.isEmpty(inOutColl)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        String appId = "fpm";
        // All matching collection bill ids are passed at once, so a report linked from several
        // collection bills opens one filtered list rather than one page per bill.
        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam
                .builder()
                .formId("fpm_inoutcollect")
                .searchFormNumber("fpm_inoutcollect")
                .listFormId("bos_list")
                .searchIds((List) inOutColl.stream().map(item -> item.get("id")).collect(Collectors.toList()))
                .listForm("fpm_inoutcollect")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.DEFAULT_BILL_IMPL).linkSearch(true)
                .caption(ResManager.loadKDString("上查采集单", "ReportPlanList_6", "tmc-fpm-formplugin", new Object[0]))
                .extendFunction(formShowParameter -> {
                    // Both the app id and the checkRightAppId parameter are set to fpm, so the
                    // opened list runs under the fpm app id.
                    formShowParameter.setAppId(appId);
                    formShowParameter.getCustomParams().put("checkRightAppId", appId);

                    return null;
                }).build()));
    }

    /**
     * 智能取值
     */
    private void smartGetVal() {
        Long reportId = this.getModel().getDataEntity().getLong("reportid");
        // The smart get-value setting is read from the template snapshot stored on the report
        // (templatebak), not from the live template.
        DynamicObject dbData = QueryServiceHelper.queryOne("fpm_report", "templatebak.smartgetvalset",
                new QFilter[]{new QFilter("id", "=", reportId)});
        String smartValSetStr = dbData.getString("templatebak.smartgetvalset");
        if (StringUtils.isEmpty(smartValSetStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("模板未配置智能编制取值设置。", "ReportPlanPlugin_11", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        String msg = null;
        // Only the two listed settings lead to a confirm box; any other value falls to the default
        // branch and the operation ends with no message.
        TemplateSmartGetValSetEnum templateSmartGetValSetEnum = TemplateSmartGetValSetEnum.get(smartValSetStr);
        switch (templateSmartGetValSetEnum) {
            case FILLPLANAMT:
                msg = ResManager.loadKDString("本次操作将会覆盖更新计划表中已填报的计划额度数据信息，请确认是否继续执行。",
                        "ReportPlanPlugin_12", "tmc-fpm-formplugin", new Object[0]);
                // The callback id passed here must match a case in confirmCallBack, which is where
                // the smart get-value is actually started.
                this.getView().showConfirm("", msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("smartgetval_fillplanamt", this));
                break;
            case REFERENCEVAL:
                msg = ResManager.loadKDString("请确认是否需要联动更新填报计划数，若不需要，则仅更新计划参考值。",
                        "ReportPlanPlugin_13", "tmc-fpm-formplugin", new Object[0]);
                this.getView().showConfirm("", msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("smartgetval_referenceval", this));
                break;
            default:
                break;
        }
    }


    /**
     * 消息返回处理
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Each case runs only for its own callback id; ids the plugin does not know fall through
        // to default after the superclass has handled them.
        switch (callBackId) {
            case "deleterows":
                if (MessageBoxResult.Yes.equals(result)) {
                    // The rows to delete are not in the event; they are read back from the
                    // AskExecuteEvent serialized in the page cache under the same key as the
                    // callback id.
                    AskExecuteEvent event = FpmSerializeUtil.deserialize(this.getView().getPageCache().get("deleterows"), AskExecuteEvent.class);
                    this.getOrCreateReportController().deleteRows(event);
                }
                break;
            case "smartgetval_fillplanamt": // 智能取值 - 填报计划额
                if (MessageBoxResult.Yes.equals(result)) {
                    // Filling the plan amount is done only on Yes; any other answer leaves the
                    // sheet unchanged and skips hideRowByMeta.
                    this.getOrCreateReportController().smartGetVal(false);
                    hideRowByMeta();
                }
                break;
            case "smartgetval_referenceval":// 智能取值 - 计划参考值
                if (MessageBoxResult.Yes.equals(result)) {
                    // Yes also updates the filled plan numbers (true), No updates only the
                    // reference values (false), and any other close of the box runs no smart
                    // get-value at all.
                    this.getOrCreateReportController().smartGetVal(true);
                } else if (MessageBoxResult.No.equals(result)) {
                    this.getOrCreateReportController().smartGetVal(false);
                }
                // hideRowByMeta runs for every answer in this case, including when the box was
                // closed without Yes or No.
                hideRowByMeta();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the follow-up work for each operation key once the operation has been carried out, then
     * re-evaluates the sheet lock for every key, including keys with no case.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String opKey = args.getOperateKey();
        // The smart-version flag and the body system id are read once before the switch, so every
        // branch refreshes the same report variant and system.
        boolean isSmartVersion = isSmartVersion();
        Long systemId = this.getModel().getDataEntity().getLong("bodysys.id");
        ReportManageController reportController = (ReportManageController) getOrCreateReportController();
        switch (opKey) {
            case "save":
                reportController.saveReport();
                if (isDetail()) {
                    BizReportRefreshParam refreshParam = new BizReportRefreshParam(systemId, getPageDimMemberIds(), isSmartVersion);
                    // 保存不提示
                    refreshParam.setShowSuccessMessage(false);
                    // Detail reports are reloaded for the current page dimensions with the success
                    // message turned off; other reports only have their amount columns resized by
                    // amtColsAutoFix.
                    reportController.refreshReport(refreshParam);
                } else {
                    amtColsAutoFix();
                }
                break;
            case "submit":
                reportController.submitReport();
                // 明细表重新刷新报表，非明细表自适应列宽
                if (isDetail()) {
                    BizReportRefreshParam refreshParam = new BizReportRefreshParam(systemId, getPageDimMemberIds(), isSmartVersion);
                    // 保存不提示
                    refreshParam.setShowSuccessMessage(false);
                    reportController.refreshReport(refreshParam);
                } else {
                    amtColsAutoFix();
                }
                break;
            case "unsubmit":
                // After unsubmit the report is reloaded with no page-dimension ids and with the
                // smart flag forced to false, whatever isSmartVersion returned.
                reportController.unSubmit();
                //刷新数据和页面
                reportController.refreshReport(new BizReportRefreshParam(systemId, null, false));
                visibaleForFromLinkChild();
                checkIfFromView();
                hideRowByMeta();
                break;
            case "refresh":
                // 刷新数据和页面
                reportController.refreshReport(new BizReportRefreshParam(systemId, null, isSmartVersion));
                visibaleForFromLinkChild();
                checkIfFromView();
                hideRowByMeta();
                // 刷新数据后更新pagecache
                getPageCache().remove("REFRESHING");
                // By now REFRESHING is gone from the page cache, so later page-dimension edits in
                // propertyChanged trigger reloads again.
                rowAndColVisible();
                break;
            case "audit":
                reportController.audit();
                break;
            case "unaudit":
                // 反审核操作成功后处理
                if (args.getOperationResult().isSuccess()) {
                    // Unaudit follow-up and the reload run only when the operation result reports
                    // success; a failed unaudit leaves the sheet as it was.
                    reportController.unAudit();
                    //刷新数据和页面
                    reportController.refreshReport(new BizReportRefreshParam(systemId, null, false));
                    visibaleForFromLinkChild();
                    checkIfFromView();
                    hideRowByMeta();
                }
                break;
            case "viewflowwork":
                Long billId = Long.valueOf(this.getModel().getValue("reportid").toString());
                // Without a runnable workflow engine an error is shown and the branch ends before
                // a flowchart is built.
                if (!WfConfigurationUtil.canRunWorkflow()) {
                    getView().showErrorNotification(WFErrorCode.workflowEngineNotConfiguration().getMessage());
                    break;
                }

                AbstractViewFlowchart vfc = new AbstractViewFlowchart();
                vfc.setBillId(billId);
                vfc.setBillIdField("id");
                vfc.setEntityName("fpm_report");
                vfc.showFlowchart(getView());
                break;
            case "linksearchchild":// 联查
                showListOrOpenChild();
                break;
            case "exportexcel":
                Long reportId = this.getModel().getDataEntity().getLong("reportid");
                // The exporter receives a one-element set holding this report's id.
                AbsReportFormsExportExcel exportExcel = new ReportPlanFormsExportImpl(Collections.singleton(reportId));
                Tuple<Boolean, String> exportResult = exportExcel.export();
                // item1 tells whether the export worked; item2 holds the file to download on
                // success and the error text on failure.
                if (exportResult.item1) {
                    // 权限控制
                    DownloadPermissionHelper.controlExportPermission(exportResult.item2, getView());
                    this.getView().download(exportResult.item2);
                } else {
                    this.showErrMessage(Collections.singletonList(exportResult.item2));
                }
                break;
            case "showmapset":
                openSmartMappingRule();
                break;
            case "smartplangetval":// 智能取值
                smartGetVal();
                break;
            case "trackupop": // 上查
                trackUp();
                break;
            case "showsmartgetversion": // 联查自动取值版本
                showSmartGetVersion();
                break;
            case "showinoutcoll":
                showInoutColl();
                break;
            case "queryreport":
                // 联查子报表需要时重新查询
                linkSearchSubReportNeedQuery(isSmartVersion);
                rowAndColVisible();
                hideRowByMeta();
                // Clearing the dirty mark after a reload keeps the freshly loaded data from
                // counting as unsaved edits in the hasDirty check of propertyChanged.
                reportController.clearDirty();
                break;
            case "dataverify":// 数据核对
                handleDataVerifyNotify(args);
                break;
            case "importreport":// 导入
                this.showImportForm();
                break;
            case "exporttpl":// 导出模板
                Long reportPkId = this.getModel().getDataEntity().getLong("reportid");
                // The template export job is dispatched only when reportid holds a value.
                if (EmptyUtil.isNoEmpty(reportPkId)) {
                    this.exportPlanTempl(reportPkId);
                }
                break;
            case "showemptyrow": // 显示空行
                // Both empty-row keys pass the full list of empty-value rows from the cell data
                // source; the boolean alone decides between showing and hiding them.
                controlEmptyRow(true, getSpreadCommandInvoker(), getCellDataSource().getAllEmptyValRows());
                break;
            case "hideemptyrow": // 隐藏空行
                controlEmptyRow(false, getSpreadCommandInvoker(), getCellDataSource().getAllEmptyValRows());
                break;
            case "innertradepool":// 内部交易互拨
                dealInnerTradeBusiness(args);
                break;
        }
        String status = (String) this.getModel().getValue("billstatus");
        // The condition given to lockSheet is true whenever billstatus differs from the STAGE
        // number, and it is evaluated after every operation key.
        SheetUtils.lockSheet(getSpreadCommandInvoker(), () -> !Objects.equals(status, BillStatus.STAGE.getNumber()));
    }

    /**
     * A missing ISSMARTVER parameter means the normal version; a present value is cast to Boolean
     * and returned as is.
     */
    private boolean isSmartVersion() {
        Object isSmartVersionObj = getView().getFormShowParameter().getCustomParam("ISSMARTVER");
        return isSmartVersionObj != null && (Boolean) isSmartVersionObj;
    }

    /**
     * 联查报表子表单在需要时重新查询数据
     *
     * @param isSmartVersion 是否是智能编制版本
     */
    private void linkSearchSubReportNeedQuery(boolean isSmartVersion) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        String needRequery = this.getPageCache().get("needrequery");
        // parseBoolean treats a missing needrequery entry as false, so the reload happens only on
        // a linkSearchSub page whose cache holds true.
        if ("linkSearchSub".equals(pageType) && Boolean.parseBoolean(needRequery)) {
            // The report id comes from the custom parameter the page was opened with, and the
            // system id from the data entity, so the sub page can reload before its own fields are
            // filled.
            Long reportId = (Long) formShowParameter.getCustomParam("report_id");
            Long systemId = this.getModel().getDataEntity(true).getLong("bodysys.id");
            getOrCreateReportController().loadReportByParam(new BizReportQueryParam(reportId, systemId, isSmartVersion));
            visibaleForFromLinkChild();
            // After the reload REFRESHING is cleared and needrequery is set to false, so later
            // queryreport operations on this page skip the reload.
            checkIfFromView();
            // 刷新数据后更新pagecache
            this.getPageCache().remove("REFRESHING");
            // 更新完不在需要更新
            getPageCache().put("needrequery", "false");
        }
    }

    /**
     * @return : boolean
     * @description 判断报表是否为明细表
     */
    private boolean isDetail() {
        // The cached templatetype is used first, which avoids a database query when it is already
        // known.
        String templateType = getCache().get("templatetype");
        if (EmptyUtil.isNoEmpty(templateType)) {
            return TemplateType.isDetail(templateType);
        }
        // On a cache miss the template type is read from the report's template snapshot; the
        // result is not written back, so each call with an empty cache queries again.
        Long billId = Long.valueOf(this.getModel().getValue("reportid").toString());
        DynamicObject report = QueryServiceHelper.queryOne("fpm_report", "templatebak.templatetype",
                new QFilter("id", "=", billId).toArray());
        String templateTypeStr = report.getString("templatebak.templatetype");
        // An unknown template type number gives null from getByNumber and is treated as not
        // detail.
        return TemplateType.getByNumber(templateTypeStr) != null && TemplateType.getByNumber(templateTypeStr).isDetail();
    }

    /**
     * 通过调度任务导出计划表模板
     *
     * @param reportId 计划表id
     */
    private void exportPlanTempl(Long reportId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("fpm");
        jobInfo.setJobType(JobType.REALTIME);
        // The job runs in real time as the current user, organization and language, so the task
        // sees the same context as the person who started it.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(ResManager.loadKDString("模板导出调度任务", "ReportPlanPlugin_15", "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setTaskClassname("kd.tmc.fpm.business.task.ReportTemplateExportTask");
        Map<String, Object> params = new HashMap<>();
        // The single report id is passed as a string under ids, together with the entity and app
        // ids of this form.
        params.put("ids", String.valueOf(reportId));
        params.put("tasktype", "number");
        params.put("entityId", this.getView().getEntityId());
        params.put("appId", this.getView().getFormShowParameter().getAppId());
        jobInfo.setParams(params);
        // When the job form closes, it calls back into this plugin with the id
        // exporttaskcloseback.
        CloseCallBack closeCallBack = new CloseCallBack(this, "exporttaskcloseback");
        JobFormInfo JobFormInfo = new JobFormInfo(jobInfo);
        JobFormInfo.setCaption(ResManager.loadKDString("执行模板导出调度任务", "ReportPlanPlugin_16", "tmc-fpm-formplugin", new Object[0]));
        JobFormInfo.setCloseCallBack(closeCallBack);
        // The job may be sent to the background or stopped by the user, and the click class is set
        // for it.
        JobFormInfo.setCanBackground(true);
        JobFormInfo.setCanStop(true);
        JobFormInfo.setClickClassName("kd.tmc.fpm.business.task.ReportImportDataClickTask");
        JobForm.dispatch(JobFormInfo, this.getView());
    }


    /**
     * Reloads the report when pagedim1 or pagedim2 really changes, unless a refresh is in progress
     * or unsaved edits would be lost.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        String propName = e.getProperty().getName();
        switch (propName) {
            case "pagedim1":
            case "pagedim2":
                // The guard flag is read before anything else, so the change this method makes
                // itself when it restores oldValue below is ignored.
                final Boolean isTriggerChange = propTriggerChangeMap.getOrDefault(propName, true);
                // The change is skipped when the value is unchanged or when the page cache holds
                // REFRESHING.
                if (isTriggerChange && !Objects.equals(newValue, oldValue) && !Objects.equals("REFRESHING", getPageCache().get("REFRESHING"))) {
                    DynamicObject reportData = this.getModel().getDataEntity();
                    String billStatus = reportData.getString("billstatus");
                    ReportManageController reportController = (ReportManageController) getOrCreateReportController();
                    // Only bills in the SAVE status with dirty data are blocked; a clean bill, or
                    // one in another status, reloads at once.
                    if (BillStatusEnum.SAVE.getValue().equals(billStatus) && reportController.hasDirty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("有发生数据变更，请先保存。", "ReportManageService_5", "tmc-fpm-business", new Object[0]));
                        // The flag is set to false so that setValue does not reload when it fires
                        // propertyChanged again, and set back to true afterwards; the dimension
                        // returns to oldValue and the method returns without reloading.
                        propTriggerChangeMap.put(propName, false);
                        getModel().setValue(propName, oldValue);
                        propTriggerChangeMap.put(propName, true);
                        return;
                    }
                    // The reload uses the page-dimension member ids just chosen and keeps the
                    // smart-version flag of this page.
                    reportController.refreshReport(new BizReportRefreshParam(reportData.getLong("bodysys.id"), getPageDimMemberIds(), isSmartVersion()));
                    visibaleForFromLinkChild();
                    checkIfFromView();
                    rowAndColVisible();
                    hideRowByMeta();
                    // 重置脏标记
                    reportController.clearDirty();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the page cache of this view; isDetail reads templatetype through it.
     */
    public IPageCache getCache() {
        return this.getView().getPageCache();
    }


    /**
     * Renders a whole book on the sheet; a null book shows an error message and leaves the sheet
     * as it was.
     */
    public void refreshBook(Book book) {
        if(null == book){
            // book为空时提示并跳过刷新
            String msg = ResManager.loadKDString("当前无定制模板数据，无法预览。", "TemplateManageBasePlugin_0", "tmc-fpm-formplugin", new Object[0]);
            showErrMessage(Collections.singletonList(msg));
            return;
        }
        // 获取最大行数
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "maxrow", Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "maxcol", Integer.class)).orElse(0);
        // The previous maximum row and column are read from the page cache, defaulting to 0 on the
        // first render, and expanded into index lists for the initialization generator together
        // with the new book.
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(getSpreadCommandInvoker(), book);
        // 执行initial命令
        spreadCommand.execCommand();
        // 设置最大行和列
        FpmPageCacheHelper.setCacheData(getView(), "maxrow", book.getSheet().getMaxRow());
        // The new book's extent is stored only after the command runs, so the next call reads this
        // book's size as the previous one.
        FpmPageCacheHelper.setCacheData(getView(), "maxcol", book.getSheet().getMaxCol());
    }

    /**
     * Sends the given cells to the sheet through a DefaultCellUpdateGenerator chain built with
     * true.
     */
    public void updateCell(List<kd.tmc.fpm.spread.widget.core.Cell> cells) {
        ISpreadCommand spreadCommand = new DefaultCellUpdateGenerator(true).generatorChain(this.getSpreadCommandInvoker(), cells);
        // 执行cellupdate命令
        spreadCommand.execCommand();
    }

    /**
     * Sends the given cells through a CleanCellUpdateGenerator chain built with false, using the
     * same invoker as updateCell.
     */
    public void cleanCell(List<Cell> cells) {
        ISpreadCommand spreadCommand = new CleanCellUpdateGenerator(false).generatorChain(this.getSpreadCommandInvoker(), cells);
        // 执行cellupdate命令
        spreadCommand.execCommand();
    }

    /**
     * Key of the spread control on this form; spreadap is the name returned to the superclass.
     */
    protected String getSpreadKey() {
        return "spreadap";
    }



}
