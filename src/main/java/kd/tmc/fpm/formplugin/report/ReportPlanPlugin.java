/*
 * Runs a spreadsheet report-planning form and works with the report manage, verify and inner-trade
 * controllers. At registration it wires hyperlink clicks on three entry grids and limits each
 * page-dimension lookup to the members allowed by the dimension mapping kept in the page cache.
 * When new data is created it loads the report and may downgrade the page to view-only after
 * permission checks. It then builds the context menu and status bar as one spread command chain
 * and hides rows listed in the cell metadata. After binding it refills the adjustment and
 * execution-bias entries and hides empty panels, and before operations it routes submit, refresh,
 * child lookup and data verification; the "pageType" and REFRESHING page-cache keys carry state
 * between these steps.
 */
package kd.tmc.fpm.formplugin.report;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.report.BizReportQueryParam;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IReportInnerTradeController;
import kd.tmc.fpm.business.mvc.controller.IReportManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.view.IReportInnerTradeView;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.RowAndColVisibleCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ShowBillStatusAndCellAcctInfoOnStatusBarGenerator;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FpmPageShowType;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;

/**
 * Serves as the view for the three report controllers, and as the hyperlink listener added to the
 * changeentry, lastentry and thisentry grids.
 */
public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, IReportInnerTradeView, HyperLinkClickListener {

    private static final String SMARTGETVAL_FILLPLANAMT = "smartgetval_fillplanamt";
    private static final String SMARTGETVAL_REFERENCEVAL = "smartgetval_referenceval";

    /**
     * The report controller is reached through getOrCreateReportController, which loads the report
     * on create and releases it on refresh.
     */
    private IReportManageController controller;
    private IReportVerifyController verifyController;
    private IReportInnerTradeController innerTradeController;

    private static final String FORM_VIEW = "FORM_VIEW";
    private static final String MAX_AMOUNT_CELL = "10000000000000";
    /**
     * Built by prefixing a minus sign to the maximum, so the two bounds are always mirror images:
     * "-10000000000000".
     */
    private static final String MIN_AMOUNT_CELL = "-" + MAX_AMOUNT_CELL;

    private CellDataSource cellDS;
    /**
     * Used as both key and value in the page cache; the "refresh" operation stores it just before
     * releasing the report controller.
     */
    private static final String REFRESHING = "REFRESHING";

    /**
     * Static, so one map is shared by every instance of this plugin, not one per form.
     */
    private static final Map<String, Boolean> propTriggerChangeMap = new HashMap<>(8);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView view = this.getView();
        EntryGrid changeentry = (EntryGrid) view.getControl("changeentry");
        changeentry.addHyperClickListener(this);
        EntryGrid lastentry = (EntryGrid) view.getControl("lastentry");
        lastentry.addHyperClickListener(this);
        EntryGrid thisentry = (EntryGrid) view.getControl("thisentry");
        thisentry.addHyperClickListener(this);
        // Both cached strings may be absent, and the F7 filter below handles a missing system id.
        String mapperInfoStr = view.getPageCache().get("page_dim_mapping_cache");
        String sysId = view.getPageCache().get("system_id_cache");

        // With no mapping, the method returns here, so filterControlInit and the "openfilter"
        // click listener are also skipped for this page.
        Map<String, TemplateDim> mapperInfo = (Map) FpmSerializeUtil.deserialize(mapperInfoStr, Map.class);
        if (Objects.isNull(mapperInfo)) {
            return;
        }
        Set<Map.Entry<String, TemplateDim>> entries = mapperInfo.entrySet();
        for (Map.Entry<String, TemplateDim> entry : entries) {
            // Every key of the mapping must name a BasedataEdit control on this form, or the cast
            // fails.
            BasedataEdit pageDim = (BasedataEdit) this.getControl(entry.getKey());
            // The listener runs each time the lookup opens and reads the TemplateDim and sysId
            // captured at registration.
            pageDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                TemplateDim templateDim = entry.getValue();
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // A cached id "123" filters on body system 123L; with no cached id the filter uses
                // 0L.
                QFilter filter = new QFilter("bodysystem", "=", Optional.ofNullable(sysId).map(Long::valueOf).orElseGet(() -> 0L)
                );
                //模板维度和当前维度的交集
                filter.and("dimension", "=", templateDim.getDimensionId());
                filter.and("dimtype", "=", templateDim.getDimType().getNumber());
                // Member scope narrows the list with an "in" filter on member ids, so only the
                // template's members are offered.
                filter.and("id", "in", templateDim.getMemberScope());
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                // The dimension name fills the %s of the localized caption pattern, giving the
                // name followed by the member suffix.
                showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin", new Object[0]), templateDim.getDimensionName()));
            });
        }
        //初始化筛选条件控件
        this.filterControlInit();
        //监听筛选按钮点击事件
        addClickListeners("openfilter");

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        FormShowParameter sp = formShowParameter;
        Object activeReportId = sp.getCustomParam("report_id");
        // The parent view's show parameter replaces sp only when report_id is an empty Integer.
        // The smart-version flag and system id below come from sp, while reportId is still read
        // from activeReportId.
        if (activeReportId instanceof Integer && EmptyUtil.isEmpty(activeReportId)) {
            sp = view.getParentView().getFormShowParameter();
        }
        Long reportId = (Long) activeReportId;
        Object isSmartVersionObj = sp.getCustomParam("ISSMARTVER");
        Long systemId = (Long) sp.getCustomParam("system_id");
        // A missing ISSMARTVER parameter counts as false.
        boolean isSmartVersion = isSmartVersionObj != null && ((boolean) isSmartVersionObj);

        DynamicObject reportDy = initBaseInfo(reportId);
        // When no system id was passed, it is taken from the report's bodysys.
        if (systemId == null) {
            systemId = reportDy.getLong("bodysys.id");
        }

        if (reportId != null) {
            //加载查询参数
            Object filterInfo = sp.getCustomParams().get("transParamFilterInfo");
            Map<Long, List<Object>> filterInfoMap = new HashMap<>();
            if (Objects.nonNull(filterInfo)) {
                ((Map) filterInfo).forEach((k, v) -> filterInfoMap.put(Long.valueOf(k.toString()), new ArrayList<>((List<Object>) v)));
            }
            BizReportQueryParam reportQueryParam = new BizReportQueryParam(reportId, systemId, isSmartVersion);
            reportQueryParam.setDimFilterMap(filterInfoMap);
            this.getOrCreateReportController().loadReportByParam(reportQueryParam);
        }
        //权限控制
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = formShowParameter.getAppId();
        String entityNum = "fpm_report";
        String permItemEnum = "4715a0df000000ac";
        boolean hasEditPermission = PermissionServiceHelper.checkPermission(currUserId,
                appId,
                entityNum, permItemEnum);
        if (!hasEditPermission) {
            formShowParameter.setCustomParam("pageType", FpmPageShowType.IN_REPORT_VIEW.getStatus());
        } else {
            boolean matchRule =
                    PermissionServiceHelper.matchDataRule(currUserId, appId,
                            entityNum, permItemEnum,
                            new QFilter[]{new QFilter("id", "=", reportId)});
            if (!matchRule) {
                formShowParameter.setCustomParam("pageType", FpmPageShowType.IN_REPORT_VIEW.getStatus());
            }
        }

        // The final pageType is copied to the page cache so later requests can read it. The cast
        // requires the parameter to be a String or null.
        this.getPageCache().put("pageType", (String) formShowParameter.getCustomParam("pageType"));
        permissionContr();

        Optional<Object> planStatusOpt = Optional.ofNullable(view.getModel().getValue("planstatus"));

        // A null planstatus gives a null planStatus, which the status bar later shows as the
        // error-state text.
        ReportStatus planStatus = planStatusOpt.map(o -> {
            return ReportStatus.getByVal(o.toString());
        }).orElse(null);

        // The template's type and main-table flag decide which extra context-menu items
        // initMenuItem adds.
        DynamicObject templateDy = reportDy.getDynamicObject("template");
        String templateType = templateDy.getString("templatetype");
        boolean isMainTable = templateDy.getBoolean("ismaintable");
        List<ContextMenuItemsEnum> menuItems = initMenuItem(templateType, isMainTable, planStatus);
        executeSpreadCommand(planStatus, menuItems);
        //根据模板元数据 隐藏行
        hideRowByMeta();
        //默认隐藏筛选控件
        view.setVisible(false,"filterflex");
        // The filter panels start hidden; initFilterMap runs after the spread commands and row
        // hiding.
        view.setVisible(Boolean.FALSE, "flexpanelap5");
        this.initFilterMap();
    }


    private void executeSpreadCommand(ReportStatus planStatus, List<ContextMenuItemsEnum> extraMenuItems) {
        ISpreadCommand spreadCommand;
        //非暂存状态的单据，隐藏粘贴、删除行和清空内容菜单
        ReportProcessStatus statusByVal = ReportProcessStatus.getStatusByVal(this.getModel().getDataEntity().getString("billstatus"));
        // When billstatus maps to a status other than save, paste, delete-rows and clear-contents
        // are hidden. An unmapped status keeps the full menu.
        if (Objects.nonNull(statusByVal) && !ReportProcessStatus.isSave(statusByVal)) {
            List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
            hideItems.add(ContextMenuItemsEnum.PASTEALL);
            hideItems.add(ContextMenuItemsEnum.DELETEROWS);
            hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
            spreadCommand = (new InitialToolbarAndRightKeyItemGenerator(extraMenuItems, hideItems)).generatorChain(this.getSpreadCommandInvoker());
        } else {
            spreadCommand = (new InitialToolbarAndRightKeyItemGenerator(extraMenuItems)).generatorChain(this.getSpreadCommandInvoker());
        }
        String expStatus = ResManager.loadKDString("异常状态", "ReportPlanPlugin_5", "tmc-fpm-formplugin", new Object[0]);
        // A missing billstatus or plan status shows the localized error-state text on the status
        // bar.
        String billstatus = Optional.ofNullable(this.getView().getModel().getValue("billstatus"))
                .map(o -> {
                    return ReportProcessStatus.getNameByVal(o.toString());
                })
                .orElseGet(() -> {
                    return expStatus;
                });
        String planStatusName = Optional.ofNullable(planStatus).map(ReportStatus::getName).orElse(expStatus);
        ShowBillStatusAndCellAcctInfoOnStatusBarGenerator cellAcctInfoOnStatusBarGenerator = new ShowBillStatusAndCellAcctInfoOnStatusBarGenerator();
        AbsSpreadCommand showInfoCommand = (AbsSpreadCommand) cellAcctInfoOnStatusBarGenerator.generatorChain(
                this.getSpreadCommandInvoker(),
                billstatus,
                planStatusName
        );
        // The status-bar command is appended to the tail of the menu chain, so one execCommand
        // runs both in order.
        spreadCommand.appendTailCommand(showInfoCommand);
        spreadCommand.execCommand();
    }

    /**
     * 根据模板元数据进行行的隐藏
     */
    private void hideRowByMeta() {
        CacheCellMeta meta = this.getCellDS().getMeta();
        // Nothing is sent to the spreadsheet when there is no metadata or its hidden-row set is
        // empty.
        if (meta == null || CollectionUtils.isEmpty(meta.getHideRowSet())) {
            return;
        }
        // The hidden rows are copied into a list and passed with a null column argument, so only
        // rows are affected.
        RowAndColVisibleCmdChain rowAndColVisibleCmdChain = new RowAndColVisibleCmdChain(
                this.getSpreadCommandInvoker(),
                new ArrayList<>(meta.getHideRowSet()),
                null, false);
        rowAndColVisibleCmdChain.execCommand();

    }


    /**
     * 初始化菜单
     */
    private List<ContextMenuItemsEnum> initMenuItem(String templateType, boolean isMainTable, ReportStatus planStatus) {
        //除了原有菜单外,扩展一部分菜单
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        // Detail templates gain a delete-rows item, and their dataverify and hideemptyrow controls
        // are hidden.
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
            this.getView().setVisible(Boolean.FALSE, "dataverify", "hideemptyrow");
        }
        if (isMainTable) {
            extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHSUBREPORTRECORD);
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        // Pages opened as "linkSearchSub" get no execution-record or in/out-collect links.
        // Example: a fixed main-table template on a normal page yields LINKSEARCHSUBREPORTRECORD,
        // LINKSEARCHEXECRECORD and LINKSEARCHINOUTCOLLECT.
        if (!"linkSearchSub".equals(pageType)) {
            if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.FIXED.getValue())) {
                extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHEXECRECORD);
            }
            extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHINOUTCOLLECT);
        }
        return extraMenuItems;
    }


    @Override
    @SdkDeprecated
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.btnRule();
        this.visibaleForFromLinkChild();
        this.checkIfFromView();
        //调整记录分录
        fillChangeRecord();
        fillThePeriodExecBiasAnalys();
        fillLastPeriodExecBiasAnalys();
        this.setViewVisible();
    }


    private void setViewVisible() {
        DynamicObjectCollection lastPeriodReports = this.getModel().getEntryEntity("lastentry");
        DynamicObjectCollection changeReports = this.getModel().getEntryEntity("changeentry");
        DynamicObjectCollection thisPeriodReports = this.getModel().getEntryEntity("thisentry");
        // Each empty entry hides its own panel. When all three are empty, the whole right side of
        // the split container is collapsed too.
        if (EmptyUtil.isEmpty(lastPeriodReports)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap21");
        }
        if (EmptyUtil.isEmpty(changeReports)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
        }
        if (EmptyUtil.isEmpty(thisPeriodReports)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap211");
        }
        if (EmptyUtil.isEmpty(lastPeriodReports) && EmptyUtil.isEmpty(changeReports) && EmptyUtil.isEmpty(thisPeriodReports)) {
            SplitContainer splitContainer = (SplitContainer) this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.right, true);
        }
        // With no filter dimensions, the filter button and the filter panel are both hidden.
        if (EmptyUtil.isEmpty(this.loadFilterDimList())) {
            this.getView().setVisible(Boolean.FALSE, "openfilter", "filterflex");
        }


    }

    private void fillLastPeriodExecBiasAnalys() {
        FormShowParameter sp = getView().getFormShowParameter();
        Long reportId = (Long) sp.getCustomParam("report_id");
        // 获取上期执行偏差分析类型单据
        String selectFields = "bodysys.id," +
                "reportplantype," +
                "reportperiod.id," +
                "reportperiod.parent," +
                "reportperiod.reporttype," +
                "reportorg.id";
        DynamicObject report = QueryServiceHelper.queryOne(
                "fpm_report", selectFields, new QFilter("id", "=", reportId).toArray()
        );
        long reportPeriodId = report.getLong("reportperiod.id");
        long reportOrgId = report.getLong("reportorg.id");
        Object periodParentPkValue = report.get("reportperiod.parent");
        long reportTypeId = report.getLong("reportperiod.reporttype");
        long bodysysId = report.getLong("bodysys.id");
        // Selects the enabled period members that share the report period's parent and report
        // type, ordered by start date, so list position follows time.
        QFilter qFilter = new QFilter("bodysystem", "=", bodysysId)
                .and("parent", "=", periodParentPkValue)
                .and("dimtype", "=", DimsionEnums.PERIOD.getNumber())
                .and("reporttype", "=", reportTypeId)
                .and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        DynamicObjectCollection dimMembers =
                QueryServiceHelper.query("fpm_member", "id", new QFilter[]{qFilter}, "startdate");
        int index = 0;
        // The loop does not stop early, so if an id occurred twice the last position would win.
        for (int i = 0, size = dimMembers.size(); i < size; i++) {
            Long pkId = ((DynamicObject) dimMembers.get(i)).getLong("id");
            if (pkId.equals(reportPeriodId)) {
                index = i;
            }
        }
        // An index of 0 covers both a period not found and the first period. The method then
        // returns before clearing lastentry, so bound rows stay. Example: members P1, P2, P3 with
        // current P3 give index 2 and previous period P2.
        if (index < 1) {
            return;// 未找到当前报表的期间或当前期间是第一期，没有上期
        }
        DynamicObject lastDimMember = ((DynamicObject) dimMembers.get(index - 1));
        // Finds reports for the same body system, org and plan type in the previous period; bias
        // analyses sourced from any of them are listed.
        List<Object> reportIds = QueryServiceHelper.queryPrimaryKeys(
                "fpm_report",
                new QFilter[]{
                        new QFilter("bodysys", "=", bodysysId)
                                .and("reportorg", "=", reportOrgId)
                                .and("reportplantype", "=", report.getString("reportplantype"))
                                .and("reportperiod", "=", lastDimMember.getLong("id"))
                },
                null, -1
        );
        DynamicObjectCollection biasRecordArr =
                QueryServiceHelper.query(
                        "fpm_execbiasanalys",
                        "id,billno,creator",
                        new QFilter[]{new QFilter("sourcebill", "in", reportIds)});

        IDataModel model = getModel();
        // The entry is cleared before refilling, so binding more than once does not duplicate
        // rows.
        model.deleteEntryData("lastentry");
        for (DynamicObject biasRecord : biasRecordArr) {
            int newEntryRow = model.createNewEntryRow("lastentry");
            model.setValue("execbiasanalysid", biasRecord.getLong("id"), newEntryRow);
            model.setValue("execbiasanalysno", biasRecord.get("billno"), newEntryRow);
            model.setValue("execbiasanalyscreator", biasRecord.get("creator"), newEntryRow);
        }
        // updateView pushes the new model rows into the grid control.
        this.getView().updateView("lastentry");
    }

    private void fillThePeriodExecBiasAnalys() {
        FormShowParameter sp = getView().getFormShowParameter();
        Long reportId = (Long) sp.getCustomParam("report_id");
        // Current-period analyses match the report id directly and fill the "1"-suffixed fields of
        // thisentry.
        DynamicObjectCollection biasRecordArr =
                QueryServiceHelper.query(
                        "fpm_execbiasanalys", "id,billno,creator", new QFilter[]{new QFilter("sourcebill", "=", reportId)});
        this.getModel().deleteEntryData("thisentry");
        for (DynamicObject biasRecord : biasRecordArr) {
            int newEntryRow = this.getModel().createNewEntryRow("thisentry");
            this.getModel().setValue("execbiasanalysid1", biasRecord.getLong("id"), newEntryRow);
            this.getModel().setValue("execbiasanalysno1", biasRecord.get("billno"), newEntryRow);
            this.getModel().setValue("execbiasanalyscreator1", biasRecord.get("creator"), newEntryRow);
        }
        this.getView().updateView("thisentry");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // String.valueOf turns a null billstatus into the text "null" before the status lookup.
        ReportProcessStatus billStatus = ReportProcessStatus.getStatusByVal(String.valueOf(getModel().getValue("billstatus")));
        switch (key) {
            case "smartplangetval":
                break;
            case "submit":
                this.beforeSubmit(args);
                break;
            // The cache flag is set before release, so it is already present while the controller
            // is released.
            case "refresh":
                //临时缓存标记
                this.getPageCache().put(REFRESHING, REFRESHING);
                this.getOrCreateReportController().release();
                break;
            case "linksearchchild":
                this.checkHaveChild(args);
                break;
            case "dataverify":
                IReportVerifyController verifyController = this.getReportVerifyController();
                ReportRuleCheckDTO dataVerify = initRuleCheckDTO(verifyController, Boolean.FALSE);
                if (Objects.isNull(dataVerify)) {
                    break;
                }
                // A bill still in save status triggers the save operation before the rule check
                // runs.
                if (ReportProcessStatus.SAVE == billStatus) {
                    this.getView().invokeOperation("save");
                }
                getReportVerifyController().ruleCheck(dataVerify, args);
                // After the controller's rule check the platform operation is cancelled, so
                // verification runs only through the controller. A null DTO exits earlier and
                // leaves the operation uncancelled.
                args.setCancel(Boolean.TRUE);
                break;
        }
    }


    private void openSmartMappingRule() {
        Long systemId = this.getModel().getDataEntity(true).getLong("bodysys.id");
        // Looks up one enabled match rule in the report's body system for the in/out collect bill
        // with the plan-report fetch purpose.
        DynamicObject dbDataObj = QueryServiceHelper.queryOne("fpm_matchrule",
                "id,name,number", new QFilter[]{
                        new QFilter("businessbill", "=", "fpm_inoutcollect"),
                        new QFilter("bodysys", "=", systemId),
                        //编报取智能取数
                        new QFilter("fetchpurpose", "=", MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode()),
                        //已启用的
                        new QFilter("enable", "=", "1")
                });
        // Without such a rule, the user sees an error notification and no form opens.
        if (dbDataObj == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("无可用的智能编报业务取数规则。","ReportPlanPlugin_9", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setFormId("fpm_matchrule");
        showParameter.setPkId(dbDataObj.get("id"));
        // The rule opens read-only in a new main tab.
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void showInoutColl() {
        ListShowParameter showParameter = new ListShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();
        showParameter.setAppId(appId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("fpm_inoutcollect");
        // The list form id comes from the cached list configuration of fpm_inoutcollect, and the
        // list opens under the current form's app id.
        FormConfig formConfig = FormMetadataCache.getListFormConfig("fpm_inoutcollect");
        String listFormId = formConfig.getListFormId();
        showParameter.setFormId(listFormId);
        this.getView().showForm(showParameter);
    }
}
