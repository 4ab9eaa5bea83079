/*
 * List plugin for income and expense plan collection bills (fpm_inoutcollect). It swaps in a data
 * provider that fills a related-report period column after each page loads, and routes toolbar
 * operations to modal dialogs or view helpers. For modal dialogs, the operation key is reused as
 * the close-callback key, so closedCallBack can finish abandoning or generating bills once the
 * dialog returns data. It also hides controls, reads custom show parameters to adjust buttons, and
 * hands a field-upgrade task to a job dispatcher. The page cache holds a one-time filter-init flag
 * and a copy marker.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fpm.business.opservice.inoutpool.CronPlanCollectGenerateBillService;
import kd.tmc.fpm.business.task.InOutPlanCollectFieldUpgradeTask;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.utils.GlobalIdUtil;
import kd.tmc.fpm.formplugin.helper.CronGenerateHelper;
import kd.tmc.fpm.formplugin.helper.InoutCollectSearchHelper;
import kd.tmc.fpm.formplugin.helper.JobFormInfoHelper;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 收支计划采集列表
 */
public class InOutPlanCollectList extends AbstractTmcBillBaseList implements BeforeBindDataListener {

    /**
     * Registers this plugin as a before-bind listener on billlistap, so the BeforeBindDataEvent
     * overload below is called for that list control.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getControl("billlistap");
        billList.addBeforeBindDataListener(this);
    }

    /**
     * Runs for billlistap because initialize registered this plugin. It installs
     * BillListDataProvider through a create-provider listener and can hide the OK button.
     */
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        super.beforeBindData(beforeBindDataEvent);
        BillList billList = getControl("billlistap");
        billList.addCreateListDataProviderListener(args -> args.setListDataProvider(new BillListDataProvider()));
        // Only an explicit false hides btnok; a missing parameter leaves the button as it is.
        Boolean isVisible = (Boolean) getView().getFormShowParameter().getCustomParam("okBtnVisible");
        if (isVisible != null && !isVisible) {
            getView().setVisible(false, "btnok");
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Both this hook and the listener in beforeBindData install BillListDataProvider, so
        // either path that creates the provider gets the related-period column.
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new BillListDataProvider());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String sourceApp = (String) getView().getFormShowParameter().getCustomParam("sourceApp");
        // When the list is opened with sourceApp "tr", the intelligent-collect and collect-log
        // buttons are hidden.
        if (Objects.equals(sourceApp, "tr")) {
            getView().setVisible(Boolean.FALSE, "bar_intelligentcollect", "bar_viewcollectlog");
        }
    }

    /**
     * Extends the standard list provider. After a page of rows is loaded, two queries map each
     * entry id to its related report ids, and each report id to a period name. The comma-joined
     * names are written into entryentity.list_relperiod.
     */
    public static class BillListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection allRows = super.getData(start, limit);
            if (CollectionUtils.isEmpty(allRows)) {
                return allRows;
            }
            // Bill ids are collected as strings because they are joined directly into the IN
            // clause; a bill listed on several entry rows contributes repeated ids.
            List<String> rowIds = allRows.stream().map(item -> Long.valueOf(item.getLong("id")).toString())
                    .collect(Collectors.toList());
            Map<Long, List<Long>> inoutIdMap = getInoutIdKeyReportIdMap(rowIds);
            Map<Long, String> inoutIdReportPeriodMap = getReportIdKeyPeriodMap(rowIds, inoutIdMap);
            // If no relations or no period names were found, the rows are returned unchanged and
            // the extra column is never added.
            if (MapUtils.isEmpty(inoutIdMap) || MapUtils.isEmpty(inoutIdReportPeriodMap)) {
                return allRows;
            }
            for (DynamicObject row : allRows) {
                // The row type has no entry id property when the list shows no entry columns; such
                // rows cannot be matched and are skipped.
                boolean hasEntry = row.getDataEntityType().getProperties().containsKey("entryentity.id");
                if (!hasEntry) {
                    continue;
                }
                long entryId = row.getLong("entryentity.id");
                // An entry id of zero or less marks a row of a bill that has no entry, so there is
                // nothing to look up.
                if (entryId <= 0) {
                    continue;
                }
                // The property is added to the row's entity type, so it only has to be created
                // once; later rows with the same type already have it.
                if (!row.getDataEntityType().getProperties().containsKey("entryentity.list_relperiod")) {
                    TextProp reportPeriodCol = new TextProp();
                    reportPeriodCol.setName("entryentity.list_relperiod");
                    row.getDataEntityType().getProperties().add(reportPeriodCol);
                }
                List<Long> rowRelReportIds = inoutIdMap.get(entryId);
                if (CollectionUtils.isNotEmpty(rowRelReportIds)) {
                    // Example: entry 10 maps to reports [100, 101] with periods "P1" and "P2",
                    // giving "P1,P2". The names keep the order of the relation rows.
                    List<String> periodName = rowRelReportIds.stream()
                            .map(inoutIdReportPeriodMap::get).filter(Objects::nonNull).collect(Collectors.toList());
                    row.set("entryentity.list_relperiod", String.join(",", periodName));
                }

            }

            return allRows;
        }

        /**
         * Flattens all related report ids, then joins each report to the member text table on its
         * report period. Only the zh_CN name is read. An empty id list returns an empty map
         * without querying.
         */
        private Map<Long, String> getReportIdKeyPeriodMap(List<String> rowIds, Map<Long, List<Long>> inoutIdMap) {
            String id = "fid";
            String name = "fname";
            Map<Long, String> inoutIdReportPeriodMap = new HashMap<>(rowIds.size());
            List<String> reportIds = inoutIdMap.values()
                    .stream()
                    .flatMap(Collection::stream).map(Object::toString).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(reportIds)) {
                return inoutIdReportPeriodMap;
            }
            String reportQuerySql = "select a.fid, b.fname from t_fpm_report a,t_fpm_member_l b where a.freportperiod = b.fid " +
                    "and b.flocaleid = 'zh_CN' and a.fid in (" + String.join(",", reportIds) + ");";
            // Runs on the TMC route; try-with-resources closes the DataSet even when reading a row
            // fails.
            try (DataSet queryDataSet = DB.queryDataSet("selectReportPeriod", DBRouteConst.TMC, reportQuerySql, new Object[0])) {
                for (Row row : queryDataSet) {
                    Long reportId = row.getLong("fid");
                    // putIfAbsent keeps the first name returned if one report id appears in
                    // several rows.
                    inoutIdReportPeriodMap.putIfAbsent(reportId, row.getString("fname"));
                }
            }
            return inoutIdReportPeriodMap;
        }

        /**
         * Reads the relation table for the page's bill ids and groups report ids under their entry
         * id, in the order the rows are returned.
         */
        private Map<Long, List<Long>> getInoutIdKeyReportIdMap(List<String> rowIds) {
            String id = "fentryid";
            String reportId = "frelateplanreportid";
            String inoutQuerySql = "select fentryid, frelateplanreportid from t_fpm_collectrelatereport where fid in (" + String.join(",", rowIds) + ");";
            Map<Long, List<Long>> inoutIdMap = new HashMap<>(rowIds.size());
            try (DataSet queryDataSet = DB.queryDataSet("selectRelReportId", DBRouteConst.TMC, inoutQuerySql, new Object[0])) {
                for (Row row : queryDataSet) {
                    Long inoutId = row.getLong("fentryid");
                    // computeIfAbsent creates the list the first time an entry id is seen, so an
                    // entry with several reports collects all of them.
                    List<Long> reportIds = inoutIdMap.computeIfAbsent(inoutId, v -> new ArrayList<>());
                    reportIds.add(row.getLong("frelateplanreportid"));
                }
            }
            return inoutIdMap;
        }
    }


    /**
     * The "init" page-cache flag makes initFilterItem run only on the first filter-container
     * initialization of this page.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        if (getPageCache().get("init") == null) {
            getPageCache().put("init", "true");
            initFilterItem(args);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Operations that need user input open a modal form keyed by the same string, and the work
        // completes in closedCallBack. Other operations act at once or only set a marker.
        switch (operateKey) {
            //智能采集
            case "intelligentcollect":
                intelligentCollect(args);
                break;
            case "crongenerate":
                showView(operateKey,
                        "fpm_cronplangenerate",
                        ResManager.loadKDString("生成收支计划采集单", "InOutPlanCollectList_0", "tmc-fpm-formplugin", new Object[0]));
                break;
            case "abandon":
                needAbandonAndShowForm(args);
                break;
            case "copy":
                // Sets a FROM_COPY marker in the page cache; the copy operation itself is not
                // cancelled.
                getPageCache().put("FROM_COPY", "FROM_COPY");
                break;
            case "approvalrecord":
                InoutCollectSearchHelper.approvalRecord((IListView) this.getView());
                break;
            case "upsearch":
                InoutCollectSearchHelper.upSearch((IListView) this.getView());
                break;
            case "downsearch":
                InoutCollectSearchHelper.downSearch((IListView) this.getView());
                break;
            case "viewcollectlog":
                openCollectLog();
                break;
            case "upgradeinnerinoutflag":   //内部往来标识字段升级相关任务启动
                asyncUpgradeInnerInOutFlag();
                break;
            default:
                break;
        }
    }

    /**
     * Intercepts the approval toolbar item. The default click is cancelled and the approval
     * operation is invoked directly with a custom option.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (!EmptyUtil.equals(itemKey, "bar_approval")) {
            return;
        }
        evt.setCancel(true);
        OperateOption operateOption = OperateOption.create();
        // batchop_batchsize is set to Integer.MAX_VALUE (2147483647).
        operateOption.setVariableValue("batchop_batchsize", String.valueOf(Integer.MAX_VALUE));
        this.getView().invokeOperation("approval", operateOption);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // 去掉列表过滤面板的列表过滤条件
        LinkSearchSubFormHelper.removeListFilterContainerFilters(formShowParameter, e);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 隐藏过滤面板及工具栏按钮
        LinkSearchSubFormHelper.hideControl(this.getView(),
                "filtercontainerap", "bar_new", "bar_submit", "bar_audit", "bar_generatebill", "bar_del", "bar_approval", "bar_linksearch",
                "baritemap");
    }

    /**
     * The action id is the key given to CloseCallBack in showView. The intelligentcollect callback
     * has no case here, so closing that dialog does nothing in this plugin.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "crongenerate":
                doGenerateCollectBill(closedCallBackEvent);
                break;
            case "abandon":
                abandonBill(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the collect-log list as a new main tab; it has no close callback.
     */
    private void openCollectLog() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("fpm_log_collectlog");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(listShowParameter);
    }

    /**
     * Pre-checks the selection before asking for a reason. Bill numbers that cannot be abandoned
     * are appended to the message, each followed by a comma. If none qualify, the trailing comma
     * is removed, a tip is shown and the operation is cancelled. Otherwise the reason dialog
     * opens, and the actual change happens in abandonBill.
     */
    private void needAbandonAndShowForm(BeforeDoOperationEventArgs args) {
        DynamicObject[] load = getSelectedInoutCollectBills();
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("当前所选收支计划采集单", "InOutPlanCollectList_5", "tmc-fpm-formplugin", new Object[0]));
        int count = 0;
        for (DynamicObject dynamicObject : load) {
            if (!canAbandon(dynamicObject)) {
                sb.append("“").append(dynamicObject.getString("billno")).append("”").append(",");
            } else {
                count++;
            }
        }
        if (count == 0) {
            if (load.length > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append(ResManager.loadKDString("废弃失败。仅支持未废弃、已审核且未申报的单据。请确认。", "InOutPlanCollectList_8", "tmc-fpm-formplugin", new Object[0]));
            getView().showTipNotification(sb.toString());
            args.setCancel(true);
            return;
        }
        showView("abandon", "fpm_abandonreason", ResManager.loadKDString("填写废弃原因", "InOutPlanCollectList_6", "tmc-fpm-formplugin", new Object[0]));
    }

    /**
     * Reloads the selected bills with only the fields the abandon rules and messages need. The
     * primary keys go into a Set, so a bill selected through several entry rows is loaded once.
     */
    private DynamicObject[] getSelectedInoutCollectBills() {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        Set<Object> pkSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        String selectFields = String.join(",",
                "abandonstatus", "abandonreason", "applystatus", "billstatus", "billno", "approvalstatus");
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_inoutcollect", selectFields, new QFilter[]{
                new QFilter("id", "in", pkSet)
        });
        return load;
    }

    /**
     * A bill can be abandoned only if all four hold: not already abandoned, bill status audited,
     * approval status not approved, and apply status not applied.
     */
    private boolean canAbandon(DynamicObject dynamicObject) {
        if (dynamicObject.getBoolean("abandonstatus")) {
            return false;
        }
        String billStatus = dynamicObject.getString("billstatus");
        if (!EmptyUtil.equals(billStatus, BillStatusEnum.AUDITED.getCode())) {
            return false;
        }
        String approvalStatus = dynamicObject.getString("approvalstatus");
        if (EmptyUtil.equals(approvalStatus, InoutCollectApprovalStatusEnum.APPROVED.getCode())) {
            return false;
        }
        String applyStatus = dynamicObject.getString("applystatus");
        if (EmptyUtil.equals(applyStatus, InoutCollectApplyStatusEnum.APPLIED.getCode())) {
            return false;
        }
        return true;
    }

    /**
     * Runs when the reason dialog closes. Any return value that is not a DynamicObject, such as a
     * cancelled dialog, changes nothing. The selection is reloaded and checked again with
     * canAbandon, because bills may have changed since the dialog opened.
     */
    private void abandonBill(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof DynamicObject) {
            DynamicObject abandonReasonDy = (DynamicObject) returnData;
            String reason = abandonReasonDy.getString("abandonreason");
            DynamicObject[] inoutCollectBills = getSelectedInoutCollectBills();

            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("当前所选收支计划采集单", "InOutPlanCollectList_5", "tmc-fpm-formplugin", new Object[0]));
            List<DynamicObject> abandonList = new ArrayList<>(inoutCollectBills.length);
            for (int i = 0; i < inoutCollectBills.length; i++) {
                DynamicObject dynamicObject = inoutCollectBills[i];
                if (!canAbandon(dynamicObject)) {
                    sb.append("“").append(dynamicObject.getString("billno")).append("”").append(",");
                } else {
                    // Qualifying bills are marked abandoned and given the entered reason in
                    // memory; the save operation below persists them.
                    dynamicObject.set("abandonstatus", "1");
                    dynamicObject.set("abandonreason", reason);
                    abandonList.add(dynamicObject);
                }
            }
            // All qualifying bills are saved in one save operation; the rejected ones are left out
            // of the array.
            OperationResult operationResult = TmcOperateServiceHelper.execOperate(
                    "save", "fpm_inoutcollect", abandonList.toArray(new DynamicObject[0]), OperateOption.create());
            if (operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
                // After a successful save the list is refreshed. If some selected bills were
                // skipped, the trailing comma is trimmed and their numbers are reported. Example:
                // three selected and two saved gives one listed bill number.
                if (abandonList.size() != inoutCollectBills.length) {
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append(ResManager.loadKDString("废弃失败。仅支持未废弃、已审核且未申报的单据。请确认。", "InOutPlanCollectList_8", "tmc-fpm-formplugin", new Object[0]));
                    getView().showTipNotification(sb.toString());
                }
            }
        }
    }

    /**
     * Runs when the generate dialog closes with data. It reads the number of future days and the
     * selected apply organizations, finds the enabled templates for them, and runs the generation
     * service. The list is then refreshed.
     */
    private void doGenerateCollectBill(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (!DynamicObject.class.isInstance(returnData)) {
            return;
        }
        DynamicObject dynamicObject = (DynamicObject) returnData;
        int days = dynamicObject.getInt("futuredays");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("applyorgrange");

        // applyorgrange is a multi-select base-data collection; each row's fbasedataid holds the
        // selected organization, whose primary key is collected.
        Set<Object> applyOrgRange = dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("applyorg", "in", applyOrgRange).and("enable", "=", "1");

        DynamicObject[] load = TmcDataServiceHelper.load("fpm_cronplanmaintain", "id", new QFilter[]{qFilter});
        // With no enabled template for any of the organizations, all selected organization names
        // are listed in the tip and nothing is generated.
        if (load == null || load.length == 0) {
            String applyOrgNames = dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                    .map(dy -> dy.getString("name"))
                    .collect(Collectors.joining(","));
            getView().showTipNotification(String.format(ResManager.loadKDString("申请组织“%s”下没有可用的模板。", "InOutPlanCollectList_9", "tmc-fpm-formplugin", new Object[0]), applyOrgNames));
            return;
        }
        // Template ids are passed as one comma-joined string. Example: futuredays 7 and templates
        // 11 and 12 give DAYS "7" and TEMPLATE_ID "11,12".
        String templateIdStr = Arrays.stream(load).map(DataEntityBase::getPkValue)
                .filter(EmptyUtil::isNoEmpty).map(String::valueOf).collect(Collectors.joining(","));
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("GENERATE_OPERATOR_VARIABLE_DAYS", days + "");
        operateOption.setVariableValue("GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID", templateIdStr);
        doGenerateBill(operateOption);
        this.getView().invokeOperation("refresh");
    }

    /**
     * Calls the generation service directly in this request instead of through a bill operation.
     * The operation variables and a new result holder are set before process(null); the result it
     * holds afterwards is shown by CronGenerateHelper.
     */
    private void doGenerateBill(OperateOption operateOption) {
        CronPlanCollectGenerateBillService cronPlanCollectGenerateBillService = new CronPlanCollectGenerateBillService();
        cronPlanCollectGenerateBillService.setOperationResult(new OperationResult());
        cronPlanCollectGenerateBillService.setOperationVariable(operateOption.getVariables());
        cronPlanCollectGenerateBillService.process(null);
        CronGenerateHelper.showMessage(getView(), cronPlanCollectGenerateBillService.getOperationResult());
    }

    /**
     * Opens a modal form whose CloseCallBack carries key, and closedCallBack dispatches on that
     * key.
     */
    private void showView(String key, String formId, String caption) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        showParameter.setCaption(caption);
        getView().showForm(showParameter);
    }

    /**
     * Opens the smart-collect dialog and cancels the triggering operation, so only the dialog
     * runs.
     */
    private void intelligentCollect(BeforeDoOperationEventArgs args) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_execsmartcollect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "intelligentcollect"));
        showParameter.setCaption(ResManager.loadKDString("执行智能采集", "InOutPlanCollectList_10", "tmc-fpm-formplugin", new Object[0]));
        getView().showForm(showParameter);
        args.setCancel(true);
    }

    private void initFilterItem(FilterContainerInitArgs args) {

    }


    /**
     * 内部往来标识字段升级相关任务启动
     */
    private void asyncUpgradeInnerInOutFlag() {

        // Builds the job parameters: a newly generated id, the app id of the current form, this
        // view, and the task class name InOutPlanCollectFieldUpgradeTask. JobFormInfoHelper then
        // runs the task; this method returns without waiting for a result.
        JobFormInfoHelper.dispatch(
                JobFormInfoHelper.getJobFormInfoParam()
                        .setId(GlobalIdUtil.genStringId())
                        .setAppId(getView().getFormShowParameter().getServiceAppId())
                        .setFormView(getView())
                        .setTaskClassName(InOutPlanCollectFieldUpgradeTask.class.getName())
                        .setName(ResManager.loadKDString("历史数据升级任务", "InOutPlanCollectList_11", "tmc-fpm-formplugin", new Object[0]))
                        .setCaption(ResManager.loadKDString("执行历史数据升级任务", "InOutPlanCollectList_12", "tmc-fpm-formplugin", new Object[0]))
        );

    }
}
