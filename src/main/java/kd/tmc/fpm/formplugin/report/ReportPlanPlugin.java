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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportImportTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.BizReportQueryParam;
import kd.tmc.fpm.business.domain.model.report.BizReportRefreshParam;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.controller.IReportInnerTradeController;
import kd.tmc.fpm.business.mvc.controller.IReportManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportInnerTradeControllerImpl;
import kd.tmc.fpm.business.mvc.controller.impl.ReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeGenerateDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.view.IReportInnerTradeView;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.CellFormulaCmdChain;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.chain.RowAndColAutoFitCmdChain;
import kd.tmc.fpm.business.spread.command.chain.RowAndColVisibleCmdChain;
import kd.tmc.fpm.business.spread.command.generator.CleanCellUpdateGenerator;
import kd.tmc.fpm.business.spread.command.generator.DefaultCellUpdateGenerator;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.command.generator.ShowBillStatusAndCellAcctInfoOnStatusBarGenerator;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanFormsExportImpl;
import kd.tmc.fpm.business.spread.update.CellValueUpdateFactory;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DownloadPermissionHelper;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FpmPageShowType;
import kd.tmc.fpm.common.enums.InnerTradePoolUseTypeEnum;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.enums.TemplateSmartGetValSetEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.property.ReportPlanProp;
import kd.tmc.fpm.common.property.ReportProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.formplugin.helper.ReportImportJobHelper;
import kd.tmc.fpm.formplugin.helper.ReportRuleCheckHelper;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.utils.report.SheetUtils;
import org.apache.commons.collections4.MapUtils;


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
     * Null until getOrCreateReportController first runs; the two controllers below are created the
     * same way by their own getters.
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

    /**
     * Filled on first call to getCellDS and reused afterwards; the F7 handlers build their own
     * data sources instead of using this field.
     */
    private CellDataSource cellDS;
    /**
     * Used as both key and value in the page cache; the "refresh" operation stores it just before
     * releasing the report controller.
     */
    private static final String REFRESHING = "REFRESHING";

    /**
     * One map per plugin instance, so each form keeps its own switches.
     * Per-property switch that lets propertyChanged ignore the change it causes itself when it
     * writes the old page-dimension value back; a missing entry counts as true.
     */
    private final Map<String, Boolean> propTriggerChangeMap = new HashMap<>(8);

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

    // ---- members moved from ReportPlanPlugin.2.java ----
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
    /*
     * @Description 计划报表单据视图插件
     * 
     */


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




    // ---- members moved from ReportPlanPlugin.3.java ----
    /*
     * Drives a spreadsheet-style planning report form by reacting to cell edits, dialog close
     * callbacks, row-deletion requests and clicks, and passing checked changes to the report
     * controller. A cell edit goes through cellValueUpdate. Events outside the data source are
     * dropped, and selector-type cells are sent to copyDataHandle. Amount values at or beyond plus or
     * minus 10^13 are reverted, and the remaining non-summary cells go through CellValueUpdateFactory
     * before updateReportData. The page cache carries state between requests: the largest row and
     * column seen, the pending delete event, the filter label, the current F7 cell and the
     * page-dimension mapping. closedCallBack sends each returned dialog to its handler by action id.
     */

    /**
     * A null or empty list shows nothing. Several messages are joined with newlines into the
     * detail of one message box, while a single message appears as an error notification.
     */
    public void showErrMessage(List<String> errMessageList) {
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。", "ReportPlanPlugin_1", "tmc-fpm-formplugin", new Object[0]), errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElse(""),
                        MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
		// Only the "openfilter" label is handled here. Every other control key falls through after
		// the superclass has processed the click.
		switch (key) {
		case "openfilter":
			Label label = this.getView().getControl("openfilter");
			String openFilter = this.getView().getPageCache().get("open_filter");
			String open = ResManager.loadKDString("展开过滤", "ReportPlanSumPlugin_4", "tmc-fpm-formplugin", new Object[0]);
			String close = ResManager.loadKDString("收起过滤", "ReportPlanSumPlugin_5", "tmc-fpm-formplugin", new Object[0]);
			// The cached label text records the panel state. On the first click nothing is cached,
			// so that case is treated like the expand text: the filter panel is shown and the
			// label switches to the collapse text. Otherwise the panel is hidden and the label
			// switches back.
			if (EmptyUtil.isEmpty(openFilter) || open.equals(openFilter)) {
				openFilter = close;
				this.getView().setVisible(true, "filterflex");
			} else {
				openFilter = open;
				this.getView().setVisible(false, "filterflex");
			}
			label.setText(openFilter);
			// Caching the new label lets the next click know which way to toggle.
			this.getView().getPageCache().put("open_filter", openFilter);
			break;
		default:
			break;
		}
    }

    @Override
    public void deleteRows(AskExecuteEvent event) {
        List<Integer> rows = (List) event.getParams();
        // Row 0 is the header row, so when it is selected the prompt appends a note that it is not
        // deleted.
        String tipMsg = rows.contains(0) ? ResManager.loadKDString("(标头行不删除)", "ReportPlanPlugin_14", "tmc-fpm-formplugin", new Object[0]) : "";
        this.getView().getPageCache().put("deleterows", FpmSerializeUtil.serialize(event));
        // Row indexes are zero-based and shown one-based, so selected rows [0, 3] appear as "1,4".
        String rowsStr = rows.stream().map((o) -> {
            return String.format("%s", o + 1);
        }).collect(Collectors.joining(","));
        this.getView().showConfirm("", String.format(ResManager.loadKDString("确定删除%1$s行%2$s吗?", "ReportPlanPlugin_6", "tmc-fpm-formplugin", new Object[0]), rowsStr, tipMsg), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("deleterows", this));
    }

    /**
     * A non-empty message is shown unless "showSaveSuccess" is cached with any value other than
     * "true" (case-insensitive). In that case the key is removed and only this one notification is
     * skipped.
     */
    public void showSuccessMessage(String successMessage) {
        if (EmptyUtil.isNoEmpty(successMessage)) {
            String showSaveSuccess = this.getView().getPageCache().get("showSaveSuccess");
            if (EmptyUtil.isNoEmpty(showSaveSuccess) && !Boolean.parseBoolean(showSaveSuccess)) {
                this.getView().getPageCache().remove("showSaveSuccess");
                return;
            }

            this.getView().showSuccessNotification(successMessage);
        }
    }

    public void showWarnMessage(String warnMessage) {
        // Only null is filtered, so an empty string still produces a tip notification.
        if (null != warnMessage) {
            this.getView().showTipNotification(warnMessage);
        }
    }

    public void cellFormulaUpdate(List<FormulaCell> formulaCells) {
        // Builds a formula command chain over the given cells, with null as its second argument,
        // and executes it at once.
        CellFormulaCmdChain cmdChain = new CellFormulaCmdChain(getSpreadCommandInvoker(), null, formulaCells);
        cmdChain.execCommand();
    }

    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        super.cellValueUpdate(events);
        // Both bounds are read from the page cache, may grow in the loop below, and are written
        // back only after all events are processed.
        int maxRow = FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class);
        int maxCol = FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class);
        CellDataSource cellDS = this.getCellDS();
        // Removes events from the caller's list in place, so out-of-bounds cells take no part in
        // any later step.
        events.removeIf((event) -> {
            return !cellDS.checkBounds(event.getCell().getRow(), event.getCell().getCol());
        });
        // F7, drop-down and multi-type widget cells are collected as new Cell objects carrying the
        // new value. They are handled by copyDataHandle instead of the update factory and are
        // skipped again at the type check in the loop.
        List<Cell> copyDataBaseCellSources = (List) events.stream().filter(Objects::nonNull).filter((o) -> {
            Cell cellByCoord = cellDS.getCell(o.getCell().getRow(), o.getCell().getCol());
            if (cellByCoord == null) {
                return false;
            } else {
                CellTypeEnum cellType1 = cellByCoord.getCellType();
                return cellType1 == CellTypeEnum.F7WIDGET || CellTypeEnum.DOWNBOXWIDGET == cellType1 || CellTypeEnum.MUTITYPEWIDGET == cellType1;
            }
        }).map((o) -> {
            return new Cell(o.getCell().getRow(), o.getCell().getCol(), o.getNewValue());
        }).collect(Collectors.toList());
        // Stays empty unless selector cells were copied. It is shown only when no regular cell
        // update follows, because updateReportData takes that path instead.
        String copySuccessMsg = "";
        if (EmptyUtil.isNoEmpty(copyDataBaseCellSources)) {
            this.getOrCreateReportController().copyDataHandle(copyDataBaseCellSources);
            String operateName = ResManager.loadKDString("更新单元格", "ReportPlanPlugin_27", "tmc-fpm-formplugin", new Object[0]);
            copySuccessMsg = String.format(ResManager.loadKDString("%1$s成功。", "ReportPlanPlugin_28", "tmc-fpm-formplugin", new Object[0]), operateName);
        }

        List<CellUpdateResult> cellUpdateResults = new ArrayList(events.size());
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("当前单元格", "ReportPlanPlugin_20", "tmc-fpm-formplugin", new Object[0]));
        // Both limits are exclusive bounds that count as errors themselves. 10000000000000 is
        // rejected, while 9999999999999.99 is accepted.
        BigDecimal max = new BigDecimal("10000000000000");
        BigDecimal min = new BigDecimal("-10000000000000");
        boolean hasErr = false;
        Iterator<CellValueEvent> eventIterator = events.iterator();

        while (eventIterator.hasNext()) {
            CellValueEvent event = eventIterator.next();
            Object newValue = event.getNewValue();
            // A cell with no entry in the data source is not updated. It only widens the cached
            // maximum row and column.
            Cell originCell = cellDS.getCell(event.getCell().getRow(), event.getCell().getCol());
            if (originCell == null) {
                maxRow = Math.max(event.getCell().getRow(), maxRow);
                maxCol = Math.max(event.getCell().getCol(), maxCol);
            } else {
                if (originCell.getCellType() == CellTypeEnum.AMOUNT) {
                    BigDecimal amount = CommonUtils.getBigDecimalValue(newValue);
                    if (NumberUtils.greaterEqualsThan(amount, max) || NumberUtils.lessEqualsThan(amount, min)) {
                        // Each out-of-range value appends its spreadsheet position, the entered
                        // amount and a trailing separator. The last separator is trimmed before
                        // the tip is shown.
                        sb.append("【").append(ExcelUtils.xy2Pos(event.getCell().getCol(), event.getCell().getRow())).append("】").append(ResManager.loadKDString("填入的数值", "ReportPlanPlugin_21", "tmc-fpm-formplugin", new Object[0])).append(amount.toPlainString()).append("、");
                        // The event is reset to the cell's previous value and still passes through
                        // the update below, so the stored value is rewritten unchanged.
                        event.setNewValue(originCell.getValue());
                        hasErr = true;
                    }
                }

                CellTypeEnum cellType = originCell.getCellType();
                // Summary cells and selector cells are excluded from direct updates.
                if (cellType != CellTypeEnum.F7WIDGET && CellTypeEnum.DOWNBOXWIDGET != cellType && CellTypeEnum.MUTITYPEWIDGET != cellType && !originCell.isSummary()) {
                    try {
                        CellUpdateResult updateCellInfo = null;
                        updateCellInfo = CellValueUpdateFactory.createCellValueUpdateInstance(event, originCell).update();
                        cellUpdateResults.add(updateCellInfo);
                    } catch (Exception e) {
                        // Any exception from an updater aborts the whole batch as a KDBizException
                        // with the same message. Nothing collected so far is sent to the
                        // controller, and the cached bounds are not saved.
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        }

        // Error messages from all results are shown together. Results carrying an error still
        // contribute their cell to the update list below.
        List<String> failureMsgs = (List) cellUpdateResults.stream().filter(Objects::nonNull).filter((o) -> {
            return EmptyUtil.isNoEmpty(o.getErrMsg());
        }).map(CellUpdateResult::getErrMsg).collect(Collectors.toList());
        this.showErrMessage(failureMsgs);
        List<Cell> updateCells = (List) cellUpdateResults.stream().filter(Objects::nonNull).map(CellUpdateResult::getCell).collect(Collectors.toList());
        // When regular cells were updated, the copy success message is not shown, even if selector
        // cells were also copied.
        if (!CollectionUtils.isEmpty(updateCells)) {
            this.getOrCreateReportController().updateReportData(updateCells);
        } else if (EmptyUtil.isNoEmpty(copySuccessMsg)) {
            this.showSuccessMessage(copySuccessMsg);
        }

        // The possibly widened bounds are saved for the next edit.
        FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", maxRow);
        FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", maxCol);
        if (hasErr) {
            // Drops the trailing separator left by the last appended error.
            sb.deleteCharAt(sb.length() - 1);
            sb.append(ResManager.loadKDString("超出范围，请重新录入。", "ReportPlanPlugin_22", "tmc-fpm-formplugin", new Object[0]));
            this.getView().showTipNotification(sb.toString());
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Handlers run only when the dialog returned data. Without data, the only case handled is
        // closing the in/out collect panel.
        if(event.getReturnData()!=null){
            switch (event.getActionId()) {
                case "spreadjs_f7winclose_callback":
                    if (updateCellValue(event)) return;
                    break;
                case "dataverify":
                    if (dataVerify(event)) {
                        return;
                    }
                    break;
                case "exporttaskcloseback":
                    exportTaskCloseBack(event);
                    break;
                case "importData":
                    handleImportCallBack(event);
                    break;
                case "importDataCloseCallBack":
                    afterImportCallBack(event);
                    break;
                case "innertradegeneratedata":
                    innerTradeMatchResultNotifyCloseCallBack(event);
                    break;
                default:
                    break;
            }
        }else{
            switch (event.getActionId()) {
                case "closeInOutCollectPanel":
                    // Hides the collect panel and the split pane together so the layout does not
                    // keep an empty pane.
                    this.getView().setVisible(Boolean.FALSE, "flexpanelap5");
                    hideSplitPane();
                    break;
                default:
                    break;
            }
        }
	}

    /**
     * Returns true when there is nothing further to do: the return map is empty, the parsed notice
     * list is empty, or no notice came from a commit. Otherwise it returns false after submitting,
     * but only when no notice has the DISABLE check effect. For example, two commit notices with
     * one DISABLE means no submit.
     */
    private boolean dataVerify(ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map) event.getReturnData();
        if (CollectionUtils.isEmpty(returnData)) {
            return true;
        } else {
            // Expects a "dataVerifyResult" entry whose text is a JSON array of notice objects.
            String dataVerifyResult = returnData.get("dataVerifyResult").toString();
            List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);
            if (CollectionUtils.isEmpty(notifyDTOList)) {
                return true;
            } else {
                boolean commit = notifyDTOList.stream().anyMatch(ReportVerifyRuleNotifyDTO::getFromCommit);
                if (!commit) {
                    return true;
                } else {
                    boolean anyMatch = notifyDTOList.stream().anyMatch((item) -> {
                        return ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(item.getCheckEffect().getCode());
                    });
                    if (!anyMatch) {
                        this.submitOp();
                    }

                    return false;
                }
            }
        }
    }

    /**
     * Applies a base-data selection to the cell that opened the F7 window and returns true only
     * when nothing was selected. Only the first selected primary key is used, and it must be a
     * Long.
     */
    private boolean updateCellValue(ClosedCallBackEvent event) {
        ListSelectedRowCollection returnData  = (ListSelectedRowCollection) event.getReturnData();
        if(returnData==null || returnData.size() == 0){
            return true;
        }
        Long id = (Long)returnData.getPrimaryKeyValues()[0];
        // The target cell position comes from "cell_pagecache", which must have been stored before
        // the F7 window opened.
        Cell currCell = (Cell) FpmSerializeUtil.deserialize(this.getPageCache().get("cell_pagecache"), Cell.class);
        CacheCell cell = getCellDS().getCell(currCell.getRow(), currCell.getCol());
        // The cell's widget value is used as the entity to query for the selected record's id and
        // name.
        DynamicObject selectDataDy = QueryServiceHelper.queryOne(cell.getWidgetValue().toString(), "id,name", new QFilter("id", "=", id).toArray());
        // The name becomes the visible text, while value and newValue both hold the id, so the
        // controller and the spreadsheet see the same selection.
        cell.setDisplayValue(selectDataDy.getString("name"));
        cell.setNewValue(id);
        cell.setValue(id);
        this.getOrCreateReportController().updateReportData(Collections.singletonList(cell));
        // Pushes the changed cell back to the spreadsheet after the report data was updated.
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, false).generatorChain(getSpreadCommandInvoker(), Collections.singletonList(cell));
        spreadCommand.execCommand();
        return false;
    }

    /**
     * Returns silently unless the result is a map with a non-empty "taskinfo" string. A task that
     * has not ended also does nothing.
     */
    private void exportTaskCloseBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if(!(returnData instanceof Map))
            return;
        Map<String,Object> result = (Map<String, Object>) returnData;
        Object taskinfoObj = result.get("taskinfo");
        if(EmptyUtil.isEmpty(taskinfoObj))
            return;
        String taskInfoStr= (String) taskinfoObj;
        if(EmptyUtil.isEmpty(taskInfoStr))
            return;
        TaskInfo taskInfo= (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr,TaskInfo.class);
        if(taskInfo.isTaskEnd()){
            String data=taskInfo.getData();
            Map<String,Object> mapData=SerializationUtils.fromJsonString(data,Map.class);
            // The task data is JSON with a "success" flag. On success the "taskinfo" string is
            // passed to download; on failure the "error" text is shown under an export-failure
            // title.
            boolean success=(boolean)mapData.get("success");
            if(success){
                String casesResult=(String) mapData.get("taskinfo");
                if(EmptyUtil.isNoEmpty(casesResult)){
                    this.getView().download(casesResult);
                }
            }else{
                String error=(String) mapData.get("error");
                this.getView().showErrMessage(ResManager.loadKDString("导出模板任务异常。", "ReportPlanPlugin_17", "tmc-fpm-formplugin", new Object[0]),error);
            }
        }
    }
    /**
     * Page dimensions other than ORG are numbered pagedim1, pagedim2 and so on in template order.
     * ORG does not use up a number, so [ORG, A, B] maps A to pagedim1 and B to pagedim2.
     */
    public void refreshPageDim(List<ReportCalcVal> reportCalcVals,boolean isChange,ReportTemplate reportTemplate){
        Map<String, TemplateDim> mapper = new HashMap<>(16);
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        int count = 1;
        for (TemplateDim templateDim : pageDimList){
            if(templateDim.getDimType() != DimensionType.ORG) {
                mapper.put(String.format("pagedim%s", count++), templateDim);
            }
        }
        IFormView view = this.getView();
        // Both page-dimension controls start hidden and are shown again only when a calculated
        // value matches one of their member scopes.
        view.setVisible(false,"pagedim1","pagedim2");
        DynamicObject reportorg = (DynamicObject)this.getModel().getValue("reportorg");

        // 找到数值在单据上对应的元素

        for(ReportCalcVal reportCalcVal : reportCalcVals){
            // Each value must be convertible to a Long id.
            Long id = Long.valueOf((reportCalcVal.getValue()).toString());
            Set<Map.Entry<String, TemplateDim>> entrys = mapper.entrySet();
            Iterator<Map.Entry<String, TemplateDim>> entryIterator = entrys.iterator();
            // The first dimension whose member scope contains the id takes it. Iteration follows
            // HashMap order, not template order.
            while (entryIterator.hasNext()) {
                Map.Entry<String, TemplateDim> entry = entryIterator.next();
                String sign = (String)entry.getKey();
                List<Long> ids =((TemplateDim)entry.getValue()).getMemberScope();
                if (ids.contains(id)){
                    // A dimension whose value equals the report organization's id stays hidden,
                    // though its caption and value are still set.
                    boolean bool = id.compareTo(Long.valueOf(reportorg.getPkValue().toString())) == 0;
                    view.setVisible(!bool, sign);
                    BasedataEdit control = (BasedataEdit)this.getControl(sign);
                    control.setCaption(new LocaleString(((TemplateDim)entry.getValue()).getDimensionName() + "："));
                    // When isChange is set, the value is written without firing property-change
                    // events. Otherwise a normal setValue fires them.
                    if(isChange){
                        TmcViewInputHelper.setValWithoutPropChgEvt(view, this.getModel(), sign, id);
                    }else{
                        view.getModel().setValue(sign, id);
                    }
                    break;
                }
            }
        }
        // The mapping and the template's system id are cached so later requests can resolve
        // page-dimension controls.
        view.getPageCache().put("page_dim_mapping_cache", FpmSerializeUtil.serialize(mapper));
        view.getPageCache().put("system_id_cache",reportTemplate.getSystemId().toString());
    }

    public void refreshPageControl(){
        // Refreshing page controls only reapplies the button rules.
        btnRule();
    }

    @Override
    public void pageRelease(EventObject e) {
        // The report controller is released after the superclass has handled the page release.
        super.pageRelease(e);
        getOrCreateReportController().release();
    }

    // ---- members moved from ReportPlanPlugin.4.java ----
    /*
     * Backs a spreadsheet page for editing one plan report and serves as the view for three
     * controllers: report management, verification and inner trade, each created on first use.
     * initBaseInfo copies the report header from fpm_report into the page model. The toolbar methods
     * show, hide, enable or lock things according to the page type and the bill status. Cell lookups
     * read cached cell state through a CellDataSource keyed by the page id. F7 and drop-down cells
     * answer type-ahead lookups with rows of three values. A double-click opens a base-data list and
     * records the clicked row and column under "cell_pagecache" for the "spreadjs_f7winclose_callback"
     * close callback. A fill-back writes the chosen value through the management controller, then
     * redraws that cell.
     */




    /**
     * Does nothing on view pages or in-report view pages, so those keep the button state that
     * permissionContr set.
     */
    private void btnRule() {
        SpreadCommandInvoker spreadCommandInvoker = getSpreadCommandInvoker();
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");

        if(!FpmPageShowType.isView(pageType) && !FpmPageShowType.isInReportView(pageType)){
            // The model holds the report id as a string (initBaseInfo stores String.valueOf), so
            // it is parsed back to Long here.
            Long billId = Long.valueOf(this.getModel().getValue("reportid").toString());
            DynamicObject reportDy = QueryServiceHelper.queryOne("fpm_report","planstatus,billstatus,templatebak.templatetype,templatebak.ismaintable", new QFilter("id", "=", billId).toArray());
            // "save" is hidden first and made visible again only in the saved-status branch, so
            // every other status leaves it hidden.
            view.setVisible(false,"save");
            /* 如果是已保存，提交为可用。审核控制为不可用，其他按钮为隐藏。*/
            String billStatus = reportDy.getString("billstatus");
            if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                view.setEnable(true, "submit");
                view.setEnable(false, "audit");
                view.setVisible(false, "audit", "unaudit", "unsubmit");
                view.setVisible(true, "submit", "save", "smartplangetval","importdata","exporttpl");

                // Data verify is offered only for fixed templates and only while saved; the submit
                // and audit branches hide it again.
                if (TemplateTypeEnum.isFixed(reportDy.getString("templatebak.templatetype"))) {
                    //固定表显示数据校验
                    view.setVisible(true,"dataverify");

                }

            } else if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
                // A submitted report locks the sheet so its cells cannot be edited while submit is
                // disabled and audit or unsubmit are available.
                new LockSheetCmdChain(spreadCommandInvoker,Collections.singletonList("Sheet1"),true).execCommand();
                view.setEnable(false, "submit", "unaudit");
                view.setEnable(true, "audit", "unsubmit");

                view.setVisible(true, "audit", "submit", "unsubmit");
                view.setVisible(false, "unaudit", "save", "smartplangetval", "importdata", "exporttpl","dataverify");

            } else if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                new LockSheetCmdChain(spreadCommandInvoker,Collections.singletonList("Sheet1"),true).execCommand();
                view.setEnable(false, "audit", "submit", "unsubmit");
                view.setEnable(true, "unaudit");

                view.setVisible(true, "audit", "unaudit");
                view.setVisible(false, "submit", "unsubmit", "save", "smartplangetval", "importdata", "exporttpl","dataverify");
            }

            // Inner-trade pool availability depends only on the template type: shown and enabled
            // for detail templates whatever the bill status, hidden for all others.
            String templateType = reportDy.getString("templatebak.templatetype");
            boolean innerTradePoolBtnEnable = Objects.equals(TemplateTypeEnum.DETAIL.getValue(), templateType);
            view.setEnable(innerTradePoolBtnEnable, "innertradepool");
            view.setVisible(innerTradePoolBtnEnable, "innertradepool");

            String planStatus = reportDy.getString("planstatus");
            ReportStatus reportStatus = ReportStatus.getByVal(planStatus);
            boolean isMainTable = reportDy.getBoolean("templatebak.ismaintable");
            // Context menu items are built from template type, main-table flag and plan status,
            // then applied to the sheet for that status.
            executeSpreadCommand(reportStatus,initMenuItem(templateType,isMainTable,reportStatus));
        }
    }

    /**
     * 基础资料F7
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // A fresh data source over this page's cache is enough because it only reads the cell
        // state stored for the page id.
        CellDataSource dataSource = new CellDataSource(new FpmPageCacheService(this.getPageId()));
        CacheCell cell = dataSource.getCell(args.getR(), args.getC());
        if(cell == null){
            return;
        }
        // The cell type picks the source: an F7 widget holds an entity name to query, while
        // drop-down and multi-type widgets hold a key-to-text map; any other type leaves params
        // null and sends null data.
        CellTypeEnum cellType = cell.getCellType();
        List<Object> params = null;
        if(cellType == CellTypeEnum.F7WIDGET){
            Object billSign = cell.getWidgetValue();
            if(billSign == null || billSign.toString().isEmpty()){
                return;
            }
            params = this.queryBaseDataInfo(billSign, args);
        }else if (cellType == CellTypeEnum.DOWNBOXWIDGET || cellType == CellTypeEnum.MUTITYPEWIDGET){
            // Each map entry becomes [text, text, key]; for example "A" -> "Alpha" yields
            // ["Alpha", "Alpha", "A"].
            Map<String, Object> comboxValues = (Map<String, Object>)cell.getWidgetValue();
            Set<Map.Entry<String,Object>> entries = comboxValues.entrySet();
            params = new ArrayList<>(comboxValues.size());
            for (Map.Entry<String, Object> entry : entries) {
                List<Object> param = new ArrayList<Object>();
                param.add(entry.getValue());
                param.add(entry.getValue());
                param.add(entry.getKey());
                params.add(param);
            }
        }
        // The row and column go back with the rows so the client can attach the lookup list to the
        // cell that asked for it.
        Map<String, Object> f7Params = new HashMap<>();
        f7Params.put("data", params);
        f7Params.put("r", args.getR());
        f7Params.put("c", args.getC());
        IClientViewProxy iClientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        iClientViewProxy.invokeControlMethod(getSpreadKey(), "setLookupData", new Object[]{f7Params});
    }

    /**
     * 查询基础资料查询结果
     */
    private List<Object> queryBaseDataInfo(Object billSign, LookUpDataArgs args) {
        // Capacity 20 matches the row limit of the query below.
        List<Object> result = new ArrayList<>(20);
        String nameProperty = "name";
        String numberProperty = "number";
        // Bank category and business partner skip the metadata lookup and keep the defaults "name"
        // and "number".
        if(!Arrays.asList(DetailDimType.BANK_CATE.getExtVal(),DetailDimType.BUSINESS_PARTNER.getExtVal()).contains(billSign)) {
            BasedataEntityType basedataEntityType = (BasedataEntityType)MetadataServiceHelper.getDataEntityType(billSign.toString());
            nameProperty = basedataEntityType.getNameProperty();
            numberProperty = basedataEntityType.getNumberProperty();
        }
        // If the entity declares no name or number property, an empty list is returned and the
        // client gets no candidates.
        if(StringUtils.isEmpty(nameProperty) || StringUtils.isEmpty(numberProperty)){
            return result;
        }
        // The controller builds filters for this cell and the trimmed typed text, so candidates
        // narrow as the user types.
        List<QFilter> f7Filters = ((ReportManageController) getOrCreateReportController()).getF7Filter(args.getR(), args.getC(),args.getValue().trim());
        // These four entities return only records that are enabled and in audited status.
        if(Arrays.asList("bd_supplier", "bos_user", "bos_org","bd_customer").contains(billSign)){
            f7Filters.add(new QFilter("enable", "=", "1"));
            f7Filters.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
        }
        // Only fpm_member results are ordered, by sortcode; other entities get an empty order-by.
        String orderBy = Objects.equals("fpm_member", billSign) ? "sortcode" : "";
        DynamicObjectCollection elements;
        // At most 20 rows are fetched with id, name and number, and each becomes a row of [id,
        // number, name].
        elements = QueryServiceHelper.query(billSign.toString(), String.join(",", "id",nameProperty,numberProperty),
                f7Filters.toArray(new QFilter[]{}), orderBy, 20);
        //返回数据的顺序为id、编码、名称
        for(DynamicObject element : elements){
            List<Object> param = new ArrayList<Object>(3);
            param.add(element.getString("id"));
            param.add(element.getString(numberProperty));
            param.add(element.getString(nameProperty));
            result.add(param);
        }
        return result;
    }


    /**
     * 双击单元格,弹出F7列表框
     */
    public void spreadF7Click(int row, int col) {
        CellDataSource dataSource = new CellDataSource(new FpmPageCacheService(this.getPageId()));
        CacheCell cell = dataSource.getCell(row, col);
        if(cell == null){
            return;
        }
        // The widget value is the entity name whose list form is opened; a null or empty value
        // means the cell has no F7 source.
        String billSign = Optional.ofNullable(cell.getWidgetValue()).map(o -> o.toString()).orElseGet(()->null);
        if(EmptyUtil.isEmpty(billSign)){
            return;
        }
        ListShowParameter spreadJSF7ListForm = ShowFormHelper.createShowListForm(billSign, false);
        CloseCallBack callBack = new CloseCallBack(this, "spreadjs_f7winclose_callback");
        spreadJSF7ListForm.setCloseCallBack(callBack);
        // This is the list form's own filter list, so adding to it at the end changes what the
        // opened list shows; it must be done before showForm.
        List<QFilter> filters = spreadJSF7ListForm.getListFilterParameter().getQFilters();
        // Passing null typed text gives only the cell-based filters.
        List<QFilter> f7Filters = ((ReportManageController) getOrCreateReportController()).getF7Filter(row, col, null);
        //银行类别、往来单位不校验元数据的名称和编码属性
        if(!Arrays.asList(DetailDimType.BANK_CATE.getExtVal(),DetailDimType.BUSINESS_PARTNER.getExtVal()).contains(billSign)) {
            BasedataEntityType basedataEntityType = (BasedataEntityType)MetadataServiceHelper.getDataEntityType(billSign);
            String nameProperty = basedataEntityType.getNameProperty();
            String numberProperty = basedataEntityType.getNumberProperty();
            if(StringUtils.isEmpty(nameProperty) || StringUtils.isEmpty(numberProperty)){
                // The filter "1 != 1" matches nothing, so an entity without name or number
                // properties opens with an empty list instead of failing.
                f7Filters.add(new QFilter("1", "!=", 1));
            }
        }
        // Same enabled and audited restriction as the type-ahead query, so both paths offer the
        // same records.
        if(Arrays.asList("bd_supplier", "bos_user", "bos_org","bd_customer").contains(billSign)){
            f7Filters.add(new QFilter("enable", "=", "1"));
            f7Filters.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
        }
        filters.addAll(f7Filters);
        this.getView().showForm(spreadJSF7ListForm);
        // Only row and column are kept, serialized into the page cache under "cell_pagecache" so
        // the close callback can find which cell to fill.
        Cell finalCell = new Cell();
        finalCell.setRow(row);
        finalCell.setCol(col);
        this.getPageCache().put("cell_pagecache", FpmSerializeUtil.serialize(finalCell));
    }

    /**
     * F7填充事件
     * 表格选中的数据填充到所在的单元格中
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // A fill-back with neither name nor number is ignored.
        if(EmptyUtil.isEmpty(arg.getName()) && EmptyUtil.isEmpty(arg.getNumber())){
            return;
        }
        Cell cell = new Cell();
        cell.setRowAndCol(arg.getR(), arg.getC());
        cell.setDisplayValue(arg.getName());
        Object value = arg.getId();
        //id为0时取编码
        value = Long.valueOf(value.toString()).equals(0L) ? arg.getNumber() : value ;
        cell.setNewValue(value);
        cell.setValue(value);
        // Report data is updated through the controller first, then the cell display is refreshed
        // on the sheet, so what is shown follows what was stored.
        getOrCreateReportController().updateReportData(Collections.singletonList(cell));
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false,true,0,0,false).generatorChain(getSpreadCommandInvoker(), Collections.singletonList(cell));
        spreadCommand.execCommand();
    }

    /**
     * Each getter creates its controller once with this plugin as its view and returns the same
     * instance for the rest of the plugin's life.
     */
    protected IReportManageController getOrCreateReportController() {
        if(null == controller) {
            this.controller = new ReportManageController(this);
        }
        return controller;
    }
    protected IReportVerifyController getReportVerifyController() {
        if(null == verifyController){
            this.verifyController = new ReportVerifyControllerImpl(this);
        }
        return verifyController;
    }
    protected IReportInnerTradeController getReportInnerTradeController() {
        if(null == innerTradeController){
            this.innerTradeController = new ReportInnerTradeControllerImpl(this);
        }
        return innerTradeController;
    }
    /**
     * Fills the page model from the stored report and returns that report; reportid is stored as a
     * string, which btnRule and checkHaveChild parse back.
     */
    private DynamicObject initBaseInfo(Long reportId){
        IDataModel dataModel = this.getView().getModel();
        dataModel.setValue("reportid", String.valueOf(reportId));
        // The selected fields are the header properties plus template, return comments and
        // company.
        String billHeadProps = String.join(",", ReportProp.getBillHeadProp(false, false,false));
        String selectProps = String.join(",", billHeadProps, "template","returncomments","company");
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle("fpm_report", selectProps, new QFilter[]{new QFilter("id", "=", reportId)});
        // A missing report stops the page with a business exception instead of showing an empty
        // form.
        if (Objects.isNull(reportDy)) {
            throw new KDBizException(ResManager.loadKDString("当前编制表已被删除。", "ReportPlanPlugin_26",
                    "tmc-fpm-formplugin", new Object[0]));
        }

        dataModel.setValue("returncomments", reportDy.getString("returncomments"));
        dataModel.setValue("bodysys", reportDy.getDynamicObject("bodysys"));
        dataModel.setValue("reportorg", reportDy.getDynamicObject("reportorg"));
        dataModel.setValue("reportperiod", reportDy.getDynamicObject("reportperiod"));
        dataModel.setValue("name", reportDy.getString("name"));
        Object informant = reportDy.get("informant");
        // Creator is overwritten only when the report has an informant; currencyrange only when it
        // is non-empty.
        if(informant != null){
            dataModel.setValue("creator",reportDy.get("informant"));
        }
        DynamicObjectCollection curMemberCol = reportDy.getDynamicObjectCollection("currencyrange");
        if(curMemberCol !=null && curMemberCol.size() !=0 ){
            dataModel.setValue("currencyrange",curMemberCol);
        }
        dataModel.setValue("company", reportDy.getDynamicObject("company"));
        DynamicObject exchangeTable = reportDy.getDynamicObject("exratetable");
        if(exchangeTable != null){
            // Only the exchange table's name is stored, not the object.
            dataModel.setValue("exratetable", exchangeTable.getString("name"));
        }
        Date exchangeratedate = reportDy.getDate("exchangeratedate");
        if(exchangeratedate !=null){
            dataModel.setValue("exchangeratedate",exchangeratedate);
        }
        DynamicObject templateDy = reportDy.getDynamicObject("templatebak");
        String amtUnit = templateDy.getString("amountunit");
        dataModel.setValue("amtunits", amtUnit);
        // A template whose amount unit means "from parent" takes the unit of the parent template
        // instead.
        if (AmountUnitEnum.FROMPARENT.getValue().equals(amtUnit)) {
            DynamicObject parentTemplate = reportDy.getDynamicObject("parenttemplate");
            dataModel.setValue("amtunits", parentTemplate.getString("amountunit"));
        }
        boolean isMainTable = templateDy.getBoolean("ismaintable");
        // Child-report link search and reporttype follow the main-table flag: "0" for a main
        // table, "1" otherwise.
        this.getView().setVisible(isMainTable, "linksearchchild");
        dataModel.setValue("reporttype", isMainTable?"0":"1");
        dataModel.setValue("billstatus",reportDy.get("billstatus"));
        dataModel.setValue("planstatus",reportDy.get("planstatus"));
        dataModel.setValue("zeroreport",reportDy.get("zeroreport"));
        return reportDy;
    }

    /**
     * 根据打开模式：编辑/查看，勾稽关系和附件隐藏/显示
     */
    private void permissionContr() {
        // The pageType custom parameter decides which buttons appear; btnRule later refines them
        // by bill status on editable pages.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        if (FpmPageShowType.isWrite(pageType)) {
            this.getView().setVisible(true, "save", "submit", "audit","moreaction","smartplangetval");
        } else if (FpmPageShowType.isLinkSearchSub(pageType)) {
            //勾稽关系的页面要求隐藏所有按钮,仅留查看菜单即可
            this.getView().setVisible(false, "save", "submit", "audit","moreaction","smartplangetval","addattach");
            this.getView().setVisible(false,"linkquery","addattach");
            // The null checks skip collapsing when the split container or field set panel is not
            // found on the form.
            SplitContainer splitContainer = (SplitContainer) this.getControl("splitcontainerap");
            if(Objects.nonNull(splitContainer)) {
                splitContainer.setCollapse("splitpanelap1",true);
            }
            Container fieldContainer = (Container) this.getControl("fieldsetpanelap");
            if(Objects.nonNull(fieldContainer)) {
                fieldContainer.setCollapse(true);
            }
        } else if(FpmPageShowType.isInReportView((pageType))){
            //隐藏保存、提交、审核、导入等按钮
            this.getView().setVisible(false,"save","submit","audit","importdata", "smartplangetval","showmapset","showinoutcoll");
            // Link query is hidden here, and in the fallback branch below, only when
            // isSmartVersion returns true.
            if (isSmartVersion()) {
                //隐藏勾稽关系
                this.getView().setVisible(false, "linkquery");
            }
        } else{
            //其他打开模式隐藏编辑类按钮
            this.getView().setVisible(false, "save", "submit", "audit","moreaction","smartplangetval","addattach");
            if (isSmartVersion()){
                this.getView().setVisible(false, "linkquery","addattach");
            }
        }
    }

    /**
     * The report organization always comes first, then pagedim1 and pagedim2 when set; with org
     * 100, pagedim1 empty and pagedim2 7 the result is [100, 7], so a position does not name its
     * dimension.
     */
    private List<Long> getPageDimMemberIds() {
        List<Long> pageDimMemberIds = new ArrayList<>(2);
        Long reportOrgId = this.getView().getModel().getDataEntity(true).getLong("reportorg.id");
        pageDimMemberIds.add(reportOrgId);
        Long pageDimId1 = Optional.ofNullable((DynamicObject) this.getView().getModel().getValue("pagedim1"))
                .map(num -> Long.valueOf(num.getPkValue().toString()))
                .orElseGet(()-> null);
        if(pageDimId1 != null){
            pageDimMemberIds.add(pageDimId1);
        }
        Long pageDimId2 = Optional.ofNullable((DynamicObject) this.getView().getModel().getValue("pagedim2"))
                .map(num -> Long.valueOf(num.getPkValue().toString()))
                .orElseGet(()-> null);
        if(pageDimId2 != null){
            pageDimMemberIds.add(pageDimId2);
        }
        return pageDimMemberIds;
    }

    private CellDataSource getCellDS() {
        // Created on first call and reused, keyed by this page's id.
        cellDS = cellDS == null ? new CellDataSource(new FpmPageCacheService(this.getPageId())) : cellDS;
        return cellDS;
    }

    /**
     * 根据报表填报人刷新创建人字段
     */
    private void afterOpRefreshField(String opName) {
        IDataModel dataModel = this.getView().getModel();
        // A missing reportid becomes 0 and the method returns without querying.
        Long reportId = Optional.ofNullable(this.getView().getModel().getValue("reportid")).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
        if(reportId.compareTo(0L) == 0){
            return;
        }
        DynamicObject reportDy = QueryServiceHelper.queryOne("fpm_report", "informant.id", new QFilter[]{new QFilter("id", "=", reportId)});
        Long informantId = reportDy.getLong("informant.id");
        // Creator is set only when the stored informant id is non-empty, so an unset informant
        // leaves the current creator as it is.
        if(EmptyUtil.isNoEmpty(informantId)) {
            dataModel.setValue("creator", informantId);
        }
    }

    private void checkHaveChild(BeforeDoOperationEventArgs args){
        // Loads the whole report so its child reports can be looked up.
        Long reportId = Long.valueOf(getModel().getValue("reportid").toString());
        DynamicObject reportMain = TmcDataServiceHelper.loadSingle(reportId,
                EntityMetadataCache.getDataEntityType("fpm_report"));

        DynamicObject[] ids = getSubReport(reportMain);
        //无子表时取消操作
        if (Objects.isNull(ids) || ids.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据", "ReportPlanPlugin_25", "tmc-fpm-formplugin",new Object[0]));
            args.setCancel(true);
        }
    }

    // ---- members moved from ReportPlanPlugin.5.java ----
    /*
     * Drives a fund plan report form. It hides toolbar buttons depending on how the page was opened,
     * fills the change-record entry from adjustment bills, opens linked bills from hyperlink cells,
     * and opens a list of the current report's sub-reports. It shows one filter control per filter
     * dimension of the report template, and each member picker is limited to the template's scope. The
     * filter members chosen on the model then decide which sheet rows and columns are hidden. The base
     * spread plugin's data manager and cell data source supply the template, the plan system and the
     * header trees these steps read, while the page cache carries flags such as FORM_VIEW between
     * calls.
     */
    /*
     * hyperLinkClick receives clicks from the entry grids and dispatches them by field name.
     */

    /**
     * Loads the reports of the earliest period of the given report that belong to its org and use its template as parent template.
     */
    private DynamicObject[] getSubReport(DynamicObject reportMain) {
        // Both the body system and the template backup are required; if either is missing the
        // method returns null. It also returns null when the report org cannot be loaded or no
        // period member is found.
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        DynamicObject templateDy = reportMain.getDynamicObject("templatebak");
        if (!Objects.isNull(bodySysDy) && !Objects.isNull(templateDy)) {
            Long reportOrgId = reportMain.getLong("reportorg.id");
            DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId,
                    MetadataServiceHelper.getDataEntityType("fpm_member"));
            if (Objects.isNull(reportOrg)) {
                return null;
            }
            DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");
            // Period ids are taken from the multi-select base data rows of periodlist.
            List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id"))
                    .collect(Collectors.toList());
            // This first load keeps only the ids that are period members of the report's body
            // system. The second load then fetches the full members so that their start dates can
            // be compared.
            DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id",
                    new QFilter[]{new QFilter("id", "in", periodObjArr),
                    new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                    new QFilter("bodysystem", "=", bodySysDy.getPkValue())});
            Object[] memIdArr = Arrays.stream(periodMemberIdArr).map(DataEntityBase::getPkValue).toArray();
            DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr,
                    EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));
            // Sorting by startdate and taking the first element picks the earliest period: members
            // starting in March and in January give the January member.
            Optional<DynamicObject> optional = Arrays.stream(periodMemberArr)
                    .sorted(Comparator.comparing(ReportPlanPlugin::getPeriodCompareDate)).findFirst();
            if (!optional.isPresent()) {
                return null;
            }
            DynamicObject periodDy = optional.get();
            // Only ids are loaded. Matching reports have a parent template id equal to
            // templatebak's templateid and share the earliest period and the report org.
            DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "id",
                    new QFilter[]{new QFilter("parenttemplate.id", "=", templateDy.getLong("templateid")),
                    new QFilter("reportperiod", "=", periodDy.getPkValue()),
                    new QFilter("reportorg", "=", reportOrg.getPkValue())});
            return ids;
        }
        return null;
    }

    private void showListOrOpenChild() {
        // The report is reloaded by the reportid value on the model, so that field must hold a
        // value whose text is a number.
        Long reportId = Long.valueOf(this.getModel().getValue("reportid").toString());
        DynamicObject reportMain = TmcDataServiceHelper.loadSingle(reportId,
                EntityMetadataCache.getDataEntityType("fpm_report"));
        DynamicObject[] ids = this.getSubReport(reportMain);
        // Nothing is opened when no sub-report is found; the method simply returns.
        if (!Objects.isNull(ids) && ids.length != 0) {
            FormShowParameter showParameter = new FormShowParameter();
            String appId = "fpm";
            // The app id falls back to fpm unless the current form was opened with its own app id.
            // Whichever id is chosen is also passed on as checkRightAppId.
            FormShowParameter currentFormParameter = this.getView().getFormShowParameter();
            if (Objects.nonNull(currentFormParameter) && !StringUtils.isEmpty(currentFormParameter.getAppId())) {
                appId = currentFormParameter.getAppId();
            }
            showParameter.setAppId(appId);
            showParameter.getCustomParams().put("checkRightAppId", appId);
            showParameter.setStatus(OperationStatus.VIEW);
            // Inside the fpm app the link page opens in a new main tab. From any other app id, for
            // example "xyz", it opens as a modal dialog.
            showParameter.getOpenStyle()
                    .setShowType(StringUtils.equalsIgnoreCase("fpm", appId) ? ShowType.MainNewTabPage : ShowType.Modal);
            showParameter.setFormId("fpm_linksubreport");
            showParameter.setCustomParam("param_from_link_search_child", Boolean.TRUE);
            showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_reportplan");
            showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_report");
            // The sub-reports' primary keys go to the link page in ENTITY_IDS, together with the
            // entity and list form it should show them in.
            showParameter.setCustomParam("ENTITY_IDS",
                    Arrays.stream(ids).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_report");
            showParameter.setCustomParam("LIST_FORM_ID", "bos_treelist");
            showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM",
                    LinkSearchSubTypeEnum.LINK_SEARCH_SUB_REPORT.getType().getName());
            showParameter.setCustomParam("param_from_link_search_child", Boolean.TRUE);
            // The caption is a localized template filled with the report's bill number.
            String caption = ResManager.loadKDString("\u5355\u636e(%s)\u8054\u67e5\u5b50\u8868", "ReportPlanPlugin_10",
                    "tmc-fpm-formplugin", reportMain.getString("billno"));
            showParameter.setCaption(caption);
            this.getView().showForm(showParameter);
            return;
        }
    }

    /**
     * Sort key for period members in getSubReport; it reads the startdate field.
     */
    private static Date getPeriodCompareDate(DynamicObject dynamicObject) {
        return dynamicObject.getDate("startdate");
    }

    private void visibaleForFromLinkChild() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The flag is read as a Boolean, so null or FALSE leaves the buttons alone. TRUE hides the
        // edit and action buttons.
        Boolean fromLinkSearchChild = (Boolean) formShowParameter.getCustomParam("param_from_link_search_child");
        if (Objects.nonNull(fromLinkSearchChild) && fromLinkSearchChild) {
            this.getView().setVisible(Boolean.FALSE, "save", "submit", "audit", "addattach", "moreaction", "smartplangetval", "innertradepool");
        }

        String pageType = (String) formShowParameter.getCustomParam("pageType");
        if ("linkSearchSub".equals(pageType)) {
            // The needrequery page cache entry is set to the string "true" only when pageType is
            // linkSearchSub.
            this.getPageCache().put("needrequery", "true");
        }

        Boolean fromLinkSearchSubReport = (Boolean) formShowParameter.getCustomParam("fromLinkSearchSubReport");
        // When the page is opened from the sub-report link, the editing buttons and the link query
        // are hidden, and the left split panel and the field set panel are collapsed. Each control
        // is checked for null, so forms without them are skipped.
        if (Objects.nonNull(fromLinkSearchSubReport) && fromLinkSearchSubReport) {
            this.getView().setVisible(false, "save", "submit", "audit", "moreaction", "smartplangetval", "addattach");
            this.getView().setVisible(false, "linkquery", "addattach", "innertradepool");
            SplitContainer splitContainer = (SplitContainer)this.getControl("splitcontainerap");
            if (Objects.nonNull(splitContainer)) {
                splitContainer.setCollapse("splitpanelap1", true);
            }
            Container fieldContainer = (Container)this.getControl("fieldsetpanelap");
            if (Objects.nonNull(fieldContainer)) {
                fieldContainer.setCollapse(true);
            }
        }
    }

    private void checkIfFromView() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        // The FORM_VIEW flag is written to the page cache. Because the check below reads the
        // cache, the buttons stay hidden on later calls for the same page even if pageType no
        // longer says view.
        if (FpmPageShowType.isView(pageType) || FpmPageShowType.isInReportView(pageType)) {
            this.getView().getPageCache().put("FORM_VIEW", "Y");
        }

        if (Objects.equals(this.getView().getPageCache().get("FORM_VIEW"), "Y")) {
            this.getView().setVisible(Boolean.FALSE, "save", "submit", "audit", "smartplangetval", "innertradepool");
        }
    }

    private void fillChangeRecord() {
        FormShowParameter sp = this.getView().getFormShowParameter();
        // The report id comes from the report_id custom param. Adjustment bills are found by a
        // text like match on originalreportids and kept only where that id is one of the listed ids.
        Long reportId = (Long) sp.getCustomParam("report_id");
        DynamicObjectCollection changeRecordArr = QueryServiceHelper.query("fpm_reportplan_adjust",
                "id,billno,adjustreason,creator,modifytime,originalreportids",
                new QFilter[]{new QFilter("originalreportids", "like", "%" + reportId + "%")});
        IDataModel model = this.getModel();
        // Existing rows are removed first, so repeated calls rebuild the entry instead of
        // appending to it.
        model.deleteEntryData("changeentry");
        for (DynamicObject changeRecord : changeRecordArr) {
            if (!PlanChangeRepository.getOriginalReportIds(changeRecord).contains(reportId)) {
                continue;
            }
            int newEntryRow = model.createNewEntryRow("changeentry");
            model.setValue("changeid", changeRecord.getLong("id"), newEntryRow);
            model.setValue("changeno", changeRecord.get("billno"), newEntryRow);
            model.setValue("changecreator", Long.valueOf(changeRecord.getLong("creator")), newEntryRow);
            model.setValue("changecreatdate", changeRecord.get("modifytime"), newEntryRow);
            // An empty adjust reason is shown as "-".
            model.setValue("changereason",
                    StringUtils.isEmpty(changeRecord.getString("adjustreason")) ? "-" : changeRecord.get("adjustreason"), newEntryRow);
        }
        // The entry grid is refreshed after the model changes so the new rows appear on the page.
        this.getView().updateView("changeentry");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // Each hyperlink column reads the id stored in the hidden id field of the same row and
        // opens that bill in a new main tab in edit status. A row with no id opens nothing.
        switch (hyperLinkClickEvent.getFieldName()) {
            case "changeno":
                Object changeId = this.getModel().getValue("changeid", rowIndex);
                if (!kd.bos.orm.util.StringUtils.isEmpty(changeId)) {
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setPkId(changeId);
                    billShowParameter.setFormId("fpm_reportplan_adjust");
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    billShowParameter.setStatus(OperationStatus.EDIT);
                    this.getView().showForm(billShowParameter);
                }
                break;
            // execbiasanalysno1 reads execbiasanalysid1 and execbiasanalysno reads
            // execbiasanalysid; both open fpm_execbiasanalys.
            case "execbiasanalysno1":
                Object thisExecBiasId = this.getModel().getValue("execbiasanalysid1", rowIndex);
                if (thisExecBiasId != null) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setStatus(OperationStatus.EDIT);
                    parameter.setFormId("fpm_execbiasanalys");
                    parameter.setPkId(thisExecBiasId);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(parameter);
                }
                break;
            case "execbiasanalysno":
                Object lastExecBiasId = this.getModel().getValue("execbiasanalysid", rowIndex);
                if (lastExecBiasId != null) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setStatus(OperationStatus.EDIT);
                    parameter.setFormId("fpm_execbiasanalys");
                    parameter.setPkId(lastExecBiasId);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(parameter);
                }
                break;
            default:
                break;
        }
    }

    private void filterControlInit() {
        // All filter controls are hidden first, so only those matching a filter dimension of the
        // current template are shown again.
        ReportPlanProp.FILTER_PROP_LIST.forEach(prop -> {
            this.getView().setVisible(Boolean.FALSE, prop);
        });
        ReportDataManagerV2 reportDataManager = this.getReportDataManagerV2();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        Long systemId = reportTemplate.getSystemId();
        List<TemplateDim> filterDimList = this.loadFilterDimList();
        // Column and row counters are separate and start at 1. The first column filter dimension
        // maps to filter_col_01, the second to filter_col_02, and the first row one to
        // filter_row_01.
        int colFilterIndex = 1;
        int rowFilterIndex = 1;
        for (TemplateDim templateDim : filterDimList) {
            String controlKey = "";
            if (templateDim.getLocation() == DimLocation.COL) {
                controlKey = String.format("filter_col_0%s", colFilterIndex++);
            } else if (templateDim.getLocation() == DimLocation.ROW) {
                controlKey = String.format("filter_row_0%s", rowFilterIndex++);
            } else {
                // Dimensions placed neither on columns nor on rows get no control and use up no
                // counter value.
                continue;
            }
            this.getView().setVisible(true, controlKey);
            // The query button is shown as soon as at least one filter control is shown.
            this.getView().setVisible(true, "queryreport");
            BasedataEdit filterDim = this.getControl(controlKey);
            filterDim.setCaption(new LocaleString(templateDim.getDimensionName() + "\uff1a"));
            // The picker filter is built only when the user opens the F7. It uses the captured
            // systemId and the template dimension, allowing members of the same body system,
            // dimension type and dimension.
            filterDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter filter = new QFilter("bodysystem", "=", systemId);
                filter.and("dimtype", "=", templateDim.getDimType().getNumber());
                filter.and("dimension", "=", templateDim.getDimensionId());
                // For a period dimension the allowed members come from ReportHelper, using the
                // period type of the current report period. Other dimensions are limited to the
                // template's member scope.
                if (templateDim.getDimType() == DimensionType.PERIOD) {
                    Long periodTypeId = this.getModel().getDataEntity(true).getLong("reportperiod.reporttype.id");
                    List<Long> currentPeriodChildList = ReportHelper.getPeriodFilterMemberIdList(reportDataManager.getSystem(), templateDim, periodTypeId);
                    filter.and("id", "in", currentPeriodChildList);
                } else {
                    filter.and("id", "in", templateDim.getMemberScope());
                }
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s\u6210\u5458",
                        "DimensionManagerList_3", "tmc-fpm-formplugin"), templateDim.getDimensionName()));
            });
        }
    }

    private void rowAndColVisible() {
        ReportDataManagerV2 reportDataManager = this.getReportDataManagerV2();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        // Detail templates are handled by detailReportRowVisible and skip the column and row
        // filtering below.
        if (reportTemplate.getTemplateType().isDetail()) {
            FundPlanSystem fundPlanSystem = reportDataManager.getSystem();
            this.detailReportRowVisible(fundPlanSystem, reportTemplate);
            return;
        }
        CacheCellMeta meta = this.getCellDataSource().getMeta();
        // Every node of the column header tree is flattened into its calc value. These values
        // carry the dimension, member value, row, column and spans that the predicates test.
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // Filter dimensions are the non-vi filter dims ordered by level. The i-th one is paired
        // with the i-th property in FIX_TEMP_COL_PROP_LIST, so both lists must follow the same
        // order.
        List<TemplateDim> filterColDimList = reportTemplate.getColDimList().stream()
                .filter(item -> !item.isViDim())
                .filter(TemplateDim::isFilterDim)
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        List<Integer> needHideColList = new ArrayList<>(16);
        List<Integer> needHideRowList = new ArrayList<>(16);
        if (!CollectionUtils.isEmpty(filterColDimList)) {
            int i = 0;
            List<Predicate<ReportCalcVal>> hideColPredicateListByFilterCol = new ArrayList<>(filterColDimList.size());
            // The loop stops at the shorter list: with three filter dims and two properties, only
            // the first two dims are used.
            while (i < filterColDimList.size() && i < ReportPlanProp.FIX_TEMP_COL_PROP_LIST.size()) {
                DynamicObjectCollection currFilterMemberDyColl = this.getModel().getDataEntity(true).getDynamicObjectCollection(ReportPlanProp.FIX_TEMP_COL_PROP_LIST.get(i));
                Predicate<ReportCalcVal> currHideColPredicateByFilterCol = reportCalcVal1 -> false;
                // No chosen members means nothing is hidden for this dimension. An always-false
                // predicate keeps the list aligned, and the index still advances.
                if (CollectionUtils.isEmpty(currFilterMemberDyColl)) {
                    i++;
                    hideColPredicateListByFilterCol.add(currHideColPredicateByFilterCol);
                    continue;
                }
                Set<Long> currFilterMemberIdSet = currFilterMemberDyColl.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toSet());
                if (!CollectionUtils.isEmpty(currFilterMemberIdSet)) {
                    TemplateDim currFilterTplDim = filterColDimList.get(i);
                    Long currFilterDimId = currFilterTplDim.getDimensionId();
                    // The header rows holding this dimension bound the predicate, so only cells in
                    // those header rows can be hidden. With no such cells, both bounds fall back
                    // to 0.
                    int currFilterColDimMaxRow = currColDimValList.stream().filter(item -> Objects.equals(currFilterDimId, item.getDimensionId())).mapToInt(ReportCalcVal::getRow).max().orElse(0);
                    int currFilterColDimMinRow = currColDimValList.stream().filter(item -> Objects.equals(currFilterDimId, item.getDimensionId())).mapToInt(ReportCalcVal::getRow).min().orElse(0);

                    // With detail periods, the parent periods of the selected members are kept visible too
                    if (currFilterTplDim.getDimType() == DimensionType.PERIOD) {
                        boolean hasDetailPeriod = this.hasDetailPeriodByPageCache(reportDataManager.getSystem());
                        if (hasDetailPeriod) {
                            // Only parents with a positive id are added; chosen members without a
                            // parent add nothing.
                            currFilterMemberDyColl.stream()
                                    .map(item -> item.getDynamicObject("fbasedataid"))
                                    .map(item -> item.getDynamicObject("parent"))
                                    .filter(Objects::nonNull)
                                    .map(item -> item.getLong("id"))
                                    .filter(item -> item > 0L)
                                    .forEach(currFilterMemberIdSet::add);
                        }
                    }

                    // A header cell is hidden when three things hold: it belongs to this
                    // dimension, its value is not among the chosen member ids, and its row lies
                    // between the min and max rows found above.
                    currHideColPredicateByFilterCol = reportCalcVal1 -> currFilterDimId.equals(reportCalcVal1.getDimensionId())
                            && !currFilterMemberIdSet.contains(reportCalcVal1.getValue())
                            && currFilterColDimMinRow <= reportCalcVal1.getRow()
                            && currFilterColDimMaxRow >= reportCalcVal1.getRow();
                }
                hideColPredicateListByFilterCol.add(currHideColPredicateByFilterCol);
                i++;
            }

            // Reference cells and cells without a value are never hidden. Any cell matched by at
            // least one predicate is marked for hiding.
            List<ReportCalcVal> needHideList = currColDimValList.stream()
                    .filter(item -> !item.isReferenceCell())
                    .filter(item -> item.getValue() != null)
                    .filter(item -> {
                        for (Predicate predicate : hideColPredicateListByFilterCol) {
                            if (predicate.test(item)) {
                                return true;
                            }
                        }
                        return false;
                    })
                    .collect(Collectors.toList());

            // A set keeps column indexes unique. A cell at column 5 with colspan 3 hides columns
            // 5, 6 and 7.
            Set<Integer> needHideColSet = new HashSet<>(16);
            for (ReportCalcVal reportCalcVal : needHideList) {
                needHideColSet.add(reportCalcVal.getCol());
                for (i = 1; i < reportCalcVal.getColSpan(); i++) {
                    needHideColSet.add(reportCalcVal.getCol() + i);
                }
            }
            needHideColList = new ArrayList<>(needHideColSet);
        }

        List<ReportCalcVal> currRowDimValList = meta.getRowDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        List<TemplateDim> filterRowDimList = reportTemplate.getRowDimList().stream()
                .filter(item -> !item.isViDim())
                .filter(TemplateDim::isFilterDim)
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        // Rows follow the same pairing, using FIX_TEMP_ROW_PROP_LIST. Here an empty selection just
        // adds no predicate, and no header row bound applies.
        if (EmptyUtil.isNoEmpty(filterRowDimList)) {
            List<Predicate<ReportCalcVal>> hideRowPredicateList = new ArrayList<>(filterRowDimList.size());
            for (int i = 0; i < filterRowDimList.size() && i < ReportPlanProp.FIX_TEMP_ROW_PROP_LIST.size(); i++) {
                DynamicObjectCollection currFilterMemberDyColl = this.getModel().getDataEntity().getDynamicObjectCollection(ReportPlanProp.FIX_TEMP_ROW_PROP_LIST.get(i));
                if (EmptyUtil.isEmpty(currFilterMemberDyColl)) {
                    continue;
                }
                Set<Long> currFilterMemberIdSet = currFilterMemberDyColl.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(currFilterMemberIdSet)) {
                    TemplateDim currFilterTplDim = filterRowDimList.get(i);
                    Long currFilterDimId = currFilterTplDim.getDimensionId();
                    Predicate<ReportCalcVal> currHideRowPredicate = reportCalcVal1 -> Objects.equals(currFilterDimId, reportCalcVal1.getDimensionId())
                            && !currFilterMemberIdSet.contains(reportCalcVal1.getValue());
                    hideRowPredicateList.add(currHideRowPredicate);
                }
            }

            List<ReportCalcVal> needHideList = currRowDimValList.stream()
                    .filter(item -> item.getValue() != null)
                    .filter(item -> {
                        for (Predicate predicate : hideRowPredicateList) {
                            if (predicate.test(item)) {
                                return true;
                            }
                        }
                        return false;
                    })
                    .collect(Collectors.toList());
            // Each hidden row cell covers its rowspan: a cell at row 4 with rowspan 2 hides rows 4
            // and 5.
            Set<Integer> needHidRowSet = new HashSet<>(16);
            for (ReportCalcVal reportCalcVal : needHideList) {
                for (int i = 0; i < reportCalcVal.getRowSpan(); i++) {
                    needHidRowSet.add(reportCalcVal.getRow() + i);
                }
            }
            needHideRowList = new ArrayList<>(needHidRowSet);
        }

        // A list stays empty when the template has no filter dims on that axis, leaving
        // setRowAndColVisible nothing to hide on it.
        this.setRowAndColVisible(needHideRowList, needHideColList);
    }


    // ---- members moved from ReportPlanPlugin.6.java ----
    /*
     * Serves a spreadsheet report-plan page. It opens modal dialogs for rule-check and inner-trade
     * pool results, and rewrites bound fields without marking the form as changed. It also runs three
     * link searches from the selected cells: execution records open in a new main tab, while in/out
     * collect bills and sub-reports open in an embedded panel. Report structure comes from a
     * ReportDataManagerV2 rebuilt from the page cache, and the report id comes from the page's
     * "report_id" custom parameter. The two panel searches share a fixed order: label the cells, show
     * flexpanelap5, show the form in flexpanelap6 with the "closeInOutCollectPanel" callback, then
     * split the pane.
     */
    /*
     * Acts as the view for report management, rule verification and inner-trade results, so the
     * controllers can call back into the page through the public methods below.
     */

    @Override
    public String getPageId() {
        return this.getView().getPageId();
    }

    /**
     * Loads the verify-rule report for the current "report_id" and passes it, with the serialized
     * data manager from "reportdatamanager_cache", to ReportRuleCheckHelper with Boolean.FALSE and
     * the given commit flag. It returns the first DTO, or null when the helper returns none.
     */
    private ReportRuleCheckDTO initRuleCheckDTO(IReportVerifyController verifyController, Boolean commit) {
        FormShowParameter sp = getView().getFormShowParameter();
        Long reportId = (Long) sp.getCustomParam("report_id");
        String reportManagerJson = getCache().get("reportdatamanager_cache");
        List<VerifyReport> verifyReports = new ReportRepository().getReportForVerifyRule(Collections.singletonList(reportId));
        List<ReportRuleCheckDTO> ruleChecks = ReportRuleCheckHelper.initRuleCheckDTO(verifyReports, verifyController, reportManagerJson, Boolean.FALSE, commit);
        return EmptyUtil.isEmpty(ruleChecks) ? null : ruleChecks.get(0);
    }

    private void handleDataVerifyNotify(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // A non-empty operation message ends the handling with a success toast, so the result
        // dialog only opens when no message was returned.
        if (!StringUtils.isEmpty(operationResult.getMessage())) {
            showSuccessMessage(operationResult.getMessage());
            return;
        }

        // 根据返回参数判断是否打开结果提示窗口
        InteractionContext interactionContext = operationResult.getInteractionContext();
        // Both a missing interaction context and an empty parameter map mean there is nothing to
        // show, so no dialog opens.
        if (null == interactionContext) {
            return;
        }
        Map<String, String> customShowParameter = interactionContext.getCustShowParameter();
        if (CollectionUtils.isEmpty(customShowParameter)) {
            return;
        }
        // Marks the dialog as opened from verification rather than from commit. This handler sets
        // no close callback, unlike showVerifyResultDialog.
        customShowParameter.put("fromCommit", String.valueOf(false));
        // 打开结果提示窗口
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        this.getView().showForm(parameter);
    }

    /**
     * 校验结果
     */
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        // Opens the same notify form as the verify handler above, but registers the "dataverify"
        // close callback so this plugin is called back when the dialog closes.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "dataverify"));
        this.getView().showForm(parameter);
    }

    /**
     * 内部交易池
     */
    public void showInnerAuditPoolDialog(Map<String, Object> customShowParameter) {
        // Registers the "innertradegeneratedata" close callback so that closing the pool dialog
        // comes back to this plugin.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_innertrade_notify");
        parameter.getCustomParams().putAll(customShowParameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "innertradegeneratedata"));

        // String.valueOf turns a missing useType into "null". That value never equals the
        // VERIFY_DATA number, so the generic "inner trade pool data" caption is used.
        String useType = String.valueOf(customShowParameter.get("useType"));
        if (Objects.equals(InnerTradePoolUseTypeEnum.VERIFY_DATA.getNumber(), useType)) {
            parameter.setCaption(ResManager.loadKDString("内部交易池数据校验结果提醒", "InnerTradeMatchResultNotifyPlugin_3", "tmc-fpm-formplugin", new Object[0]));
        } else {
            parameter.setCaption(ResManager.loadKDString("内部交易池数据", "InnerTradeMatchResultNotifyPlugin_2", "tmc-fpm-formplugin", new Object[0]));
        }

        this.getView().showForm(parameter);
    }

    public void generateData(List<Cell> cellList) {
        // Hands the given cells to the report controller to write into the report data.
        getOrCreateReportController().updateReportData(cellList);
    }

    /**
     * 给表单字段重新赋值
     */
    public void refreshFields(Map<String, Object> fieldValues) {
        // 记录数据是否已变更，赋值结束后恢复
        boolean isChange = getModel().getDataChanged();
        // beginInit keeps setValue from firing change events while the fields are rewritten, and
        // updateView pushes each new value to the client at once.
        getModel().beginInit();
        for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
            getModel().setValue(entry.getKey(), entry.getValue());
            this.getView().updateView(entry.getKey());
        }
        // 设置是否报为0选中
        ReportDataManagerV2 reportDataManager = this.getReportDataManagerV2();
        Long reportId = reportDataManager.getReportId();
        // zeroreport is true only when a stored fpm_report row with this id has zeroreport "1". An
        // unsaved report, or one with the flag unset, gives false.
        boolean exists = QueryServiceHelper.exists("fpm_report", new QFilter[]{new QFilter("id", "=", reportId).and(new QFilter("zeroreport", "=", "1"))});
        this.getModel().setValue("zeroreport", exists);
        this.getView().updateView("zeroreport");

        getModel().endInit();
        // Restores the dirty flag read before the loop, so a refresh done by code never leaves the
        // form looking edited.
        getModel().setDataChanged(isChange);
    }

    /**
     * 联查报批执行记录
     */
    public void linkSearchExecRecord(SpreadEvent spreadEvent) {
        ReportDataManagerV2 reportDataManager = this.getReportDataManagerV2();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        FundPlanSystem fundPlanSystem = reportDataManager.getSystem();
        // Stops without opening anything when the selected data fails the check for this fund plan
        // system.
        if (!this.checkSelectedDataBeforeLinkSearch(fundPlanSystem)) {
            return;
        }

        // A ReportShowParameter is used for the execution-record form and opens in a new main-page
        // tab, not in the embedded panel.
        FormShowParameter formShowParameter = new ReportShowParameter();
        // 在主页签打开
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("fpm_linkexecrecord");

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Reads the body system, report type, org and amount unit from the loaded data entity, so
        // the report must have bodysys and reportperiod set.
        formShowParameter.setCustomParam("bodysystem", dataEntity.getDynamicObject("bodysys").getPkValue());
        DynamicObject periodDy = dataEntity.getDynamicObject("reportperiod");
        formShowParameter.setCustomParam("reporttype", periodDy.getDynamicObject("reporttype").getPkValue());
        formShowParameter.setCustomParam("org", Collections.singletonList(dataEntity.getDynamicObject("reportorg").getPkValue()));
        formShowParameter.setCustomParam("amountunit", this.getModel().getValue("amtunits"));
        formShowParameter.setCustomParam("pageDimMemberIds", this.getPageDimMemberIds());

        List<Map<Long, ReportCalcVal>> selectedRowDimList;
        List<Map<Long, ReportCalcVal>> selectedColDimList;
        // Fixed and detail templates lay out dimensions differently, so the row and column
        // dimension maps are gathered by different helpers. The boolean flags pick row or column.
        if (reportTemplate.getTemplateType() == TemplateType.FIXED) {
            selectedRowDimList = this.getFixTemplateSelectedDim4LinkSearch(this.getCellDS().getMeta(), true, true, formShowParameter);
            selectedColDimList = this.getFixTemplateSelectedDim4LinkSearch(this.getCellDS().getMeta(), false, false, formShowParameter);
        } else {
            selectedRowDimList = this.getDetailTempSelectedDim4LinkSearch(this.getCellDS().getMeta(), true, formShowParameter);
            selectedColDimList = this.getDetailTempSelectedDim4LinkSearch(this.getCellDS().getMeta(), false, formShowParameter);
        }
        formShowParameter.setCustomParam("selectedRowDimList", selectedRowDimList);
        formShowParameter.setCustomParam("selectedColDimList", selectedColDimList);
        // The period parameter comes from the chosen column dimensions, so it depends on the
        // column list built just above.
        formShowParameter.setCustomParam("period", this.listSelectedPeriod4LinkSearch(reportTemplate, selectedColDimList));

        Long reportId = (Long) this.getView().getFormShowParameter().getCustomParam("report_id");
        formShowParameter.setCustomParam("reportId", reportId);

        this.getView().showForm(formShowParameter);
    }

    public void linkSearchInOutCollect(SpreadEvent spreadEvent) {

        if (!this.checkSelectedDataRequire()) {
            return;
        }
        String templateTypeProp = "templatebak.templatetype";
        String isMainTableProp = "templatebak.ismaintable";
        Long reportId = (Long) this.getView().getFormShowParameter().getCustomParam("report_id");
        // Reads only the init flag and the template's type and main-table flag from the stored
        // report, not the whole entity.
        DynamicObject reportDy = QueryServiceHelper.queryOne("fpm_report", String.join(",", "id", "initflag", "templatebak.id", templateTypeProp, isMainTableProp), new QFilter[]{new QFilter("id", "=", reportId)});
        String templateType = reportDy.getString(templateTypeProp);
        TemplateType templateTypeEnum = TemplateType.getByNumber(templateType);
        boolean isMainTable = reportDy.getBoolean(isMainTableProp);
        boolean initialFlag = reportDy.getBoolean("initflag");

        List<Long> inOutCollectBillPks = new LinkedList<>();
        // Gathers bill ids in two ways. Main tables and fixed templates take ids from the selected
        // dimension combination. Non-initial reports and detail templates add the source ids of
        // the selected cells. For example, an initial fixed report that is not a main table uses
        // only combination ids, while an initial detail main table uses both.
        if (isMainTable || templateTypeEnum == TemplateType.FIXED) {
            inOutCollectBillPks = getSourceIdsBySelectedDimCombination(isMainTable, templateTypeEnum);
        }
        if (!initialFlag || templateTypeEnum == TemplateType.DETAIL) {
            inOutCollectBillPks.addAll(this.getSelectedCellSourceIds());
        }
        // Neither source giving any id ends with the "no related data" tip.
        if (CollectionUtils.isEmpty(inOutCollectBillPks)) {
            this.getView().showTipNotification(ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        // One remaining collect bill among the ids is enough to go on. The tip only shows when all
        // of them are gone.
        boolean billExistFlag = TmcDataServiceHelper.exists("fpm_inoutcollect", new QFilter("id", "in", inOutCollectBillPks).toArray());
        if (!billExistFlag) {
            this.getView().showTipNotification(ResManager.loadKDString("对应收支计划池采集单已不存在，请确认。", "ReportPlanList_20", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        this.setReportCellLabel();
        this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap5"});
        // The extend function changes the parameter in place, opening the list inside flexpanelap6
        // at 98% height with the panel-close callback. Its return value is null and is not used.
        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder().formId("fpm_inoutcollect").searchFormNumber("fpm_inoutcollect").listFormId("bos_list").searchIds(new ArrayList(inOutCollectBillPks)).listForm("fpm_inoutcollect").linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_IN_OUT_COLLECT).linkSearch(true).extendFunction((formShowParameter) -> {
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("flexpanelap6");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "closeInOutCollectPanel"));
            StyleCss styleCss = (StyleCss) Optional.ofNullable(formShowParameter.getOpenStyle().getInlineStyleCss()).orElseGet(StyleCss::new);
            styleCss.setHeight("98%");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            return null;
        }).build()));
        this.showSplitPane();
    }

    public void linkSearchSubReportRecord(SpreadEvent spreadEvent) {
        if (!this.checkSelectedDataRequire()) {
            return;
        }

        String msg = "";
        ReportDataManagerV2 reportDataManager = this.getReportDataManagerV2();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        // Keeps the template dimensions that are subject dimensions. The first of these is later
        // used as the subject dimension for the filter.
        List<Long> dimensionIdList = reportTemplate.getAllTemplateDim().stream().filter(item -> item.getDimType().isSubjectDim())
                .map(TemplateDim::getDimensionId).collect(Collectors.toList());

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Builds one ReportData per selected dimension combination of this fixed-layout report,
        // using the page dimension keys pagedim1 and pagedim2.
        List<ReportData> reportDataList = ReportHelper.getFixReportSelectedDimCombinationData(this.getCellDS().getMeta(), dataEntity, this.getSpreadSelector(), Arrays.asList("pagedim1", "pagedim2"));

        List<TemplateAccountSetting> accountSettings = reportTemplate.getAccountSettings();
        // Maps account member id to its setting. Collectors.toMap throws IllegalStateException if
        // two settings share a member id. A dimension value is kept only when it is such a member,
        // so non-account values in the selection are dropped.
        Map<Object, TemplateAccountSetting> subjectAccountMap = accountSettings.stream().collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity()));
        List<TemplateAccountSetting> selectSubjectRangeAccounts = reportDataList.stream().map(ReportData::getDimValList).flatMap(Collection::stream)
                .map(subjectAccountMap::get).filter(Objects::nonNull).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(selectSubjectRangeAccounts)) {
            msg = ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }
        // Widens the selected accounts into all member ids that their settings cover, then finds
        // the child templates linked to those members.
        Set<Long> memberIds = TemplateInfoHelper.buildAllBySetting(selectSubjectRangeAccounts);
        Set<Long> childTemplateIdSet = TemplateInfoHelper.buildAllChildTemplateIdByAccount(memberIds, accountSettings);
        if (CollectionUtils.isEmpty(childTemplateIdSet)) {
            msg = ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }
        // More than one child template is refused with the tip. The only check made here is that a
        // single child template is found.
        if (NumberUtils.greaterThan(childTemplateIdSet.size(), 1)) {
            msg = ResManager.loadKDString("批量联查的单元格需关联同一个子表，且数量不允许超过10个，请确认联查范围。", "ReportPlanList_21", "tmc-fpm-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }
        // 获取科目维度
        Long subjectId = dimensionIdList.get(0);
        Long reportOrgId = dataEntity.getLong("reportorg.id");
        long periodId = dataEntity.getLong(String.join(".", "reportperiod", "id"));

        // Finds up to 20 reports built from the child template for the same period and org as this
        // report.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_report",
                new QFilter[]{
                        new QFilter("templatebak.id", "in", childTemplateIdSet.toArray()),
                        new QFilter("reportperiod", "=", periodId),
                        new QFilter("reportorg", "=", reportOrgId)},
                null, 20);
        if (CollectionUtils.isEmpty(ids)) {
            msg = ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        } else {
            // At least one of those reports must have a main-dimension entry row (id > 0).
            // Otherwise there is nothing to show and the tip appears.
            boolean exists = QueryServiceHelper.exists("fpm_report", new QFilter[]{new QFilter("id", "in", ids.toArray()), new QFilter("maindimentry.id", ">", 0L)});
            if (!exists) {
                msg = ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }
        }

        this.setReportCellLabel();
        this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap5"});

        Long templateId = childTemplateIdSet.iterator().next();
        // The template type of the single child template decides whether dimension filters are
        // passed to the sub-report. A missing template ends with an error message instead of a
        // tip.
        DynamicObject templateBak = QueryServiceHelper.queryOne("fpm_template_bak", "templatetype",
                new QFilter[]{new QFilter("id", "=", templateId)});
        if (templateBak == null) {
            msg = ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(msg));
            return;
        }
        // Stays null for fixed or unknown template types, so the sub-report gets a null filter
        // parameter.
        Map<Long, List<Object>> filterMap = null;
        TemplateType templateType = TemplateType.getByNumber(templateBak.getString("templatetype"));
        if (Objects.nonNull(templateType) && templateType.isDetail()) {
            filterMap = buildFilterMap(reportDataList, memberIds, subjectId);
        }
        FormShowParameter linkSearchFormShow = LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                .formId("fpm_reportplan")
                .searchFormNumber("fpm_report")
                .searchIds(ids)
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_SUB_REPORT_RECORD)
                .linkSearch(true)
                .extendFunction((formShowParameter) -> {
                    formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    formShowParameter.getOpenStyle().setTargetKey("flexpanelap6");
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "closeInOutCollectPanel"));
                    StyleCss styleCss = (StyleCss) Optional.ofNullable(formShowParameter.getOpenStyle().getInlineStyleCss()).orElseGet(StyleCss::new);
                    styleCss.setHeight("98%");
                    formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                    return null;
                })
                .build());
        // Passes the dimension filters built for a detail-type child template to the opened form
        // under "transParamFilterInfo".
        linkSearchFormShow.setCustomParam("transParamFilterInfo", filterMap);
        this.getView().showForm(linkSearchFormShow);
        this.showSplitPane();
    }

    public ReportDataManagerV2 getReportDataManagerV2() {
        // Rebuilds the manager from the page cache on each call, so callers get the state last
        // written there.
        return ReportDataManagerFactoryV2.getReportDataManagerV2(this.getPageCache());
    }

    /**
     * Turns the selected combinations into a filter from dimension id to distinct member ids. The
     * subject dimension maps to the widened memberIds, and its own cell values are skipped.
     * dimList and dimValList are walked by position, so they must be the same length and in the
     * same order. For example, cells [subject a, org o1] and [subject b, org o2] give {subject:
     * memberIds, org: [o1, o2]}.
     */
    private Map<Long, List<Object>> buildFilterMap(List<ReportData> reportDataList, Set<Long> memberIds, Long subjectId) {
        Map<Long, Set<Long>> filterInfoMap = new HashMap<>(8);
        Map<Long, List<Object>> finalFilterMap = new HashMap<>(filterInfoMap.size());

        filterInfoMap.put(subjectId, memberIds);
        reportDataList.forEach(item -> {
            List<TemplateDim> dimList = item.getDimList();
            List<Object> dimValList = item.getDimValList();
            int index = 0;
            for (TemplateDim templateDim : dimList) {
                if (subjectId.equals(templateDim.getDimensionId())) {
                    index++;
                    continue;
                }
                // getOrDefault gives either the set already stored or a new one. The new set is
                // only put into the map when the key was absent, and the value is added in both
                // cases.
                Set<Long> objects = filterInfoMap.getOrDefault(templateDim.getDimensionId(), new HashSet<>(10));
                if (filterInfoMap.containsKey(templateDim.getDimensionId())) {
                    // Casts each value to Long, so a dimension value of any other type throws
                    // ClassCastException.
                    objects.add((Long) dimValList.get(index));
                } else {
                    objects.add((Long) dimValList.get(index));
                    filterInfoMap.put(templateDim.getDimensionId(), objects);
                }
                index++;
            }
        });

        // Copies each set into a list for the show parameter. The list order follows HashSet
        // iteration and is not defined.
        filterInfoMap.forEach((key, value) -> finalFilterMap.put(key, new ArrayList<>(value)));
        return finalFilterMap;
    }


    // ---- members moved from ReportPlanPlugin.7.java ----
    /*
     * Drives a spreadsheet plan-report form through background data import and through checks before a
     * link search of execution records. For import, a modal dialog closes under callback id
     * "importData", a background job is dispatched, and its close comes back under
     * "importDataCloseCallBack"; on success the report is refreshed and the layout reapplied. The
     * link-search checks all read the same two pieces of state: the current spread selection and the
     * cell data source's meta, which gives the data-block bounds and the row and column dimension
     * trees. Other helpers turn the selection into source ids, a cell label, selected periods and the
     * dimension members per tree level.
     */
    /*
     * 编报表
     */



    /**
     * Opens the import dialog as a modal add-new form with ReportImportDataPlugin attached. Its
     * result only arrives later through the "importData" close callback; nothing is imported here.
     */
    private void showImportForm() {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_import");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "ReportPlanList_7", "tmc-fpm-formplugin", new Object[0]));
        // The config is fetched under the same form id as setFormId, so the parameter and its form
        // metadata match.
        FormConfig formConfig = FormMetadataCache.getFormConfig("fpm_import");
        formShowParameter.setFormConfig(formConfig);
        formShowParameter.addCustPlugin("kd.tmc.fpm.formplugin.report.ReportImportDataPlugin");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));// 导入后的回调，获取文件地址
        formShowParameter.setCustomParam("tipslabel", ResManager.loadKDString("注：导入数据需要基于系统最新计划编制模板，请先下载模板。", "ReportPlanList_8", "tmc-fpm-formplugin", new Object[0]));// 显示标签
        formShowParameter.setCustomParam("reportImportType", ReportImportTypeEnum.IMPORT_SINGLE.getCode());
        getView().showForm(formShowParameter);
    }

    /**
     * 后台导入，回调事件，处理需要后台导入的报表ID等参数
     * @param closedCallBackEvent
     */
    private void handleImportCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Null return data means the dialog closed without a result, so no job is dispatched.
        Object backData = closedCallBackEvent.getReturnData();
        if (Objects.isNull(backData)) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) backData;
        // Both the file url and the custom params must be present, because the job helper builds
        // the task from the whole returned map.
        if (!returnMap.containsKey("reportFileUrl") || !returnMap.containsKey("customParams")) {
            return;
        }
        // 构建任务实例
        JobFormInfo jobFormInfo = ReportImportJobHelper.getJobFormInfo(returnMap, getView());
        // 回调方法
        CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
        // The callback id set here is what the job's close event is reported under once it
        // finishes.
        jobFormInfo.setCloseCallBack(closeCallBack);
        // 显示导入进度条
        JobForm.dispatch(jobFormInfo, getView());
    }

    /**
     * 后台导入，导入结束后回调数据，导入成功重新查询
     * @param event 异步任务结束后回调的数据
     */
    private void afterImportCallBack(ClosedCallBackEvent event) {
        // The instanceof test also rejects null, so a job closed without data is ignored.
        Object returnData = event.getReturnData();
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;
        Object taskinfoObj = result.get("taskinfo");
        if (EmptyUtil.isEmpty(taskinfoObj)) {
            return;
        }
        // The task info is expected as a JSON string; an empty string stops processing, just as a
        // missing entry does.
        String taskInfoStr = (String) taskinfoObj;
        if (EmptyUtil.isEmpty(taskInfoStr)) {
            return;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        // A task that has not ended shows nothing; only an ended task's data map decides between
        // the error notice and the success path.
        if (taskInfo.isTaskEnd()) {
            String data = taskInfo.getData();
            Map<String, Object> mapData = SerializationUtils.fromJsonString(data, Map.class);
            // The task data is itself JSON; its success flag chooses the branch, and errorMessage
            // is read only on failure.
            boolean success = (boolean)mapData.get("success");
            if (!success) {
                String errorMessage = (String)mapData.get("errorMessage");
                getView().showErrorNotification(
                        String.format(ResManager.loadKDString(
                                "执行导入数据任务异常：%1$s", "ReportPlanList_13", "tmc-fpm-formplugin", new Object[0]
                        ),errorMessage)
                );
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ReportPlanList_14",
                        "tmc-fpm-formplugin", new Object[0]));

                //刷新
                Long systemId = getModel().getDataEntity().getLong("bodysys.id");
                // The refresh reuses the system id from bodysys, the current page dimension
                // members and the smart-version flag. Its own success message is turned off
                // because the import success notice was already shown.
                BizReportRefreshParam refreshParam = new BizReportRefreshParam(systemId, getPageDimMemberIds(), isSmartVersion());
                refreshParam.setShowSuccessMessage(false);
                getOrCreateReportController().refreshReport(refreshParam);

                // 非明细表
                if (!isDetail()) {
                    // 金额列宽度自动调整
                    amtColsAutoFix();
                }
                // 加载预隐藏行
                hideRowByMeta();
            }
        }
    }

    /**
     * 过滤待选单元格数据范围
     * @param fundPlanSystem 资金计划体系维对象
     */
    private boolean checkSelectedDataBeforeLinkSearch(FundPlanSystem fundPlanSystem) {
        // 校验选择的单元格：合并”小计“单元格区间;小计单元格数据行;小计单元格数据列
        SpreadSelector spreadSelector = getSpreadSelector();
        // Selector bounds are inclusive on both ends; every loop below iterates start through end.
        int selectedStartCol = spreadSelector.getStartCol();
        int selectedEndCol = spreadSelector.getEndCol();
        int selectedStartRow = spreadSelector.getStartRow();
        int selectedEndRow = spreadSelector.getEndRow();

        CacheCellMeta cacheCellMeta = getCellDS().getMeta();

        String tipSupplier = ResManager.loadKDString("联查失败，请选择“非小计”的计划额度单元格操作联查执行记录。",
                "ReportLinkExecRecordPlugin_3", "tmc-fpm-formplugin", new Object[0]);

        // 选择的范围包含了维度区域，不允许联查执行记录
        boolean rowCover = selectedStartRow >= cacheCellMeta.getRowOffSet() && selectedEndRow <= cacheCellMeta.getMaxRow();
        boolean colCover = selectedStartCol >= cacheCellMeta.getColOffSet() && selectedEndCol <= cacheCellMeta.getMaxCol();
        if (!rowCover || !colCover) {
            getView().showTipNotification(tipSupplier);
            return false;
        }

        // 维度成员
        List<ReportCalcValTreeNode> colDimAllMemberList = cacheCellMeta.getColDimTree().getRoot().getAllChildren();
        ReportCalcTree rowDimTree = getCellDS().getMeta().getRowDimTree();
        // A report without row dimensions has no row tree; an empty list is passed in its place so
        // the row predicate can still be built.
        List<ReportCalcValTreeNode> rowDimAllMemberList = Objects.nonNull(rowDimTree)
                ? rowDimTree.getRoot().getAllChildren()
                : new ArrayList<>(0);

        IntPredicate selectedSummaryRowPredicate = ReportHelper.getSummaryRowPredicate(rowDimAllMemberList);
        IntPredicate selectedSummaryColPredicate = ReportHelper.getSummaryColPredicate(colDimAllMemberList);
        IntPredicate selectedRemarkColPredicate = ReportHelper.getRemarkColPredicate(colDimAllMemberList);
        IntPredicate illegalMetricColPredicate = ReportHelper.getIllegalMetricColPredicate4LinkSearchExecRecord(fundPlanSystem, colDimAllMemberList);
        // Summary, remark and metric columns not allowed for the given system are merged with or.
        // A single matching row or column anywhere in the selection rejects the whole selection.
        if (!validateSelectedDataCell(tipSupplier, selectedSummaryRowPredicate, selectedSummaryColPredicate.or(selectedRemarkColPredicate).or(illegalMetricColPredicate))) {
            return false;
        }
        // 当选择了编辑期间时，要求当前期间状态必须为‘已生效’才支持查看执行记录
        if (!validatePlanStsIfSelectedCurrPeriod()) {
            return false;
        }
        // 选中的范围内超过 10个单元格
        tipSupplier = ResManager.loadKDString("联查失败，一次最多可支持选择10个单元格数值进行联查执行记录，请确认查询范围。",
                "ReportLinkExecRecordPlugin_1", "tmc-fpm-formplugin", new Object[0]);
        // At most 10 cells: 2 rows by 5 columns (10) passes, while 3 by 4 (12) fails.
        if (!validateSelectedDataCellSize(tipSupplier, 10)) {
            return false;
        }

        return true;
    }

    /**
     * 获取当前选中的所有单元格的sourceId集合
     */
    private List<Long> getSelectedCellSourceIds() {
        SpreadSelector spreadSelector = getSpreadSelector();
        // Cells are visited row by row, and each cell's source ids are appended. Ids repeated
        // across cells are kept, and the list is empty when no selected cell has any.
        List<Long> sourceIdList = new LinkedList<>();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                CacheCell cacheCell = getCellDS().getCell(i, j);
                if (!CollectionUtils.isEmpty(cacheCell.getSourceIdList())) {
                    sourceIdList.addAll(cacheCell.getSourceIdList());
                }
            }
        }
        return sourceIdList;
    }

    /**
     * 将当前选中的单元格位置以逗号拼接后写入 reportcell 字段
     */
    private void setReportCellLabel() {
        SpreadSelector spreadSelector = getSpreadSelector();
        StringBuilder builder = new StringBuilder();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                // xy2Pos takes the column first and then the row; positions are collected row by
                // row, each followed by a comma.
                String pos = ExcelUtils.xy2Pos(j, i);
                builder.append(pos);
                builder.append(",");
            }
        }
        // The trailing comma is removed. The builder stays empty only when the selection spans no
        // cells, and then reportcell is set to an empty text.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length()-1);
        }
        getModel().setValue("reportcell", builder.toString());
    }

    /**
     * 校验选择的单元格：不可以选择‘维度区’、‘小计单元格’、且选择单元格数量不超过 10个
     */
    private boolean checkSelectedDataRequire() {
        String tipMsg = ResManager.loadKDString("请选择非小计行/列对应维度组合下的计划额度进行联查。",
                "ReportPlanList_17", "tmc-fpm-formplugin", new Object[0]);

        // Same data-block, summary and remark checks as the execution-record path, but with no
        // metric-column or period-status check; the cap is also 10.
        if (!validateSelectedDataInDataBlock(tipMsg)) {
            return false;
        }
        // 维度成员
        ReportCalcTree rowDimTree = getCellDS().getMeta().getRowDimTree();
        List<ReportCalcValTreeNode> rowDimAllMemberList = Objects.nonNull(rowDimTree)
                ? rowDimTree.getRoot().getAllChildren()
                : new ArrayList<>(0);
        IntPredicate selectedSummaryRowPredicate = ReportHelper.getSummaryRowPredicate(rowDimAllMemberList);

        List<ReportCalcValTreeNode> colDimAllMemberList = getCellDS().getMeta().getColDimTree().getRoot().getAllChildren();
        IntPredicate selectedSummaryColPredicate = ReportHelper.getSummaryColPredicate(colDimAllMemberList);
        IntPredicate selectedRemarkColPredicate = ReportHelper.getRemarkColPredicate(colDimAllMemberList);

        if (!validateSelectedDataCell(tipMsg, selectedSummaryRowPredicate, selectedSummaryColPredicate.or(selectedRemarkColPredicate))) {
            return false;
        }
        tipMsg = ResManager.loadKDString("批量联查单元格数量不允许超过10个，请确认联查范围。",
                "ReportPlanList_18", "tmc-fpm-formplugin", new Object[0]);
        if (!validateSelectedDataCellSize(tipMsg, 10)) {
            return false;
        }
        return true;
    }

    /**
     * 校验选择的区间是否位于数据块
     * @param message 报错信息
     */
    private boolean validateSelectedDataInDataBlock(String message) {
        SpreadSelector spreadSelector = getSpreadSelector();
        CacheCellMeta cacheCellMeta = getCellDS().getMeta();
        // Both bounds are inclusive, so a selection ending exactly on maxRow or maxCol still
        // counts as inside.
        boolean rowCover = spreadSelector.getStartRow() >= cacheCellMeta.getRowOffSet() && spreadSelector.getEndRow() <= cacheCellMeta.getMaxRow();
        boolean colCover = spreadSelector.getStartCol() >= cacheCellMeta.getColOffSet() && spreadSelector.getEndCol() <= cacheCellMeta.getMaxCol();
        if (!rowCover || !colCover) {
            getView().showTipNotification(message);
            return false;
        }
        return true;
    }

    private boolean validateSelectedDataCell(String msg, IntPredicate rowPredicate, IntPredicate colPredicate) {
        // 命中行或列条件的单元格不允许联查
        SpreadSelector spreadSelector = getSpreadSelector();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                // The row predicate gets the row index and the column predicate the column index.
                // The first matching cell shows the message and ends the scan.
                if (rowPredicate.test(i) || colPredicate.test(j)) {
                    getView().showTipNotification(msg);
                    return false;
                }
            }
        }
        return true;
    }

    private boolean validateSelectedDataCellSize(String tipSupplier, int maxSelectedSize) {
        // 选中的单元格数量超过上限时提示
        SpreadSelector spreadSelector = getSpreadSelector();
        // Count = rows × columns of the rectangle; for example rows 4..5 and columns 2..6 give 2 ×
        // 5 = 10.
        int selectedCellSize = (spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1) * (spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
        if (selectedCellSize > maxSelectedSize) {
            getView().showTipNotification(tipSupplier);
            return false;
        }
        return true;
    }

    private boolean validatePlanStsIfSelectedCurrPeriod() {
        ReportCalcTree rowDimTree = getCellDS().getMeta().getRowDimTree();
        // Without a row dimension tree the status check is skipped and the selection is accepted.
        if (Objects.isNull(rowDimTree)) {
            return true;
        }
        // 当选择了编辑期间时，要求当前期间状态必须为‘已生效’才支持查看执行记录
        Optional<Object> planStatusOpt = Optional.ofNullable(this.getView().getModel().getValue("planstatus"));
        // The planstatus value is mapped by its string form; an empty field gives null and falls
        // through to the column check.
        ReportStatus planStatus = (ReportStatus)planStatusOpt.map(o -> ReportStatus.getByVal(o.toString())).orElse(null);
        // An effective (ENABLE) period accepts any selection; any other status allows only
        // reference columns.
        if (Objects.nonNull(planStatus) && planStatus == ReportStatus.ENABLE) {
            return true;
        }
        // 当前期间状态未生效，要求当前列维选中的必须是‘引用’单元格才可以联查执行记录
        ReportCalcTree colDimTree = getCellDS().getMeta().getColDimTree();
        List<ReportCalcValTreeNode> allColDimTreeNode = colDimTree.getRoot().getAllChildren();
        IntPredicate noneReferencePeriodColPredicate = ReportHelper.getNoneReferenceColPredicate(allColDimTreeNode);
        String tipSupplier = ResManager.loadKDString("当前编报期间未生效，不支持查看当前期间的执行记录。",
                "ReportLinkExecRecordPlugin_7", "tmc-fpm-formplugin", new Object[0]);
        // The row predicate is always false, so only columns decide: any selected column that is
        // not a reference column rejects the selection.
        return validateSelectedDataCell(tipSupplier, x -> false, noneReferencePeriodColPredicate);
    }

    /**
     * 判定当前选择的区间内，期间维度选中的情况
     * @param reportTemplate 报表模板
     * @param selectedColDimList 列维度组合
     * @return 期间
     */
    private List<Long> listSelectedPeriod4LinkSearch(ReportTemplate reportTemplate, List<Map<Long, ReportCalcVal>> selectedColDimList) {

        DynamicObject dataEntity = getModel().getDataEntity();
        // The current period comes from the form's reportperiod; that period is the one returned
        // for non-fixed templates.
        DynamicObject periodDy = dataEntity.getDynamicObject("reportperiod");
        // 当前期间id
        Long currPeriodId = periodDy.getLong("id");

        List<Long> selectedPeriodIds = new ArrayList<>(2);

        // A non-fixed template always yields only the current period id, whatever columns are
        // selected.
        if (!reportTemplate.getTemplateType().isFixed()) {
            selectedPeriodIds.add(currPeriodId);
            return selectedPeriodIds;
        }

        // A fixed template must contain a period dimension, because get() throws on an empty
        // Optional.
        TemplateDim periodTpl = reportTemplate.getAllTemplateDim().stream()
                .filter(tpl -> tpl.getDimType().isPeriodDim())
                .findAny()
                .get();
        // 期间维度id
        Long periodDimId = periodTpl.getDimensionId();
        // 模板定义的可选期间id集合
        Set<Long> tplPeriodIdSet = new HashSet<>(periodTpl.getMemberScope());

        // Column combinations are scanned in order. Empty maps and maps with no member of the
        // period dimension are skipped, and the first period combination found ends the loop.
        for (Map<Long, ReportCalcVal> selectedColDimMap : selectedColDimList) {
            if (selectedColDimMap.isEmpty()) {
                continue;
            }
            // 判定当前列是否为期间
            boolean isPeriod = selectedColDimMap.values().stream()
                    .map(ReportCalcVal::getDimensionId)
                    .anyMatch(dimensionId -> Objects.equals(dimensionId, periodDimId));
            if (!isPeriod) {
                continue;
            }
            // 不在模板限制内的期间
            selectedColDimMap.keySet().stream().
                    filter(periodId -> !tplPeriodIdSet.contains(periodId))
                    .forEach(selectedPeriodIds::add);
            // 判定当前期间是否在此列表中
            boolean selectedCurrPeriod = selectedColDimMap.keySet().stream().anyMatch(tplPeriodIdSet::contains);
            if (selectedCurrPeriod) {
                selectedPeriodIds.add(currPeriodId);
            }
            // 只处理第一个期间维度
            break;
        }
        return selectedPeriodIds;
    }


    /**
     * 固定模板。获取联查执行记录时选中的列维或行维的维度、成员信息
     * @param meta 单元格元数据包装对象
     * @param isRowDim true：行维度，false：列维度
     * @param ignoreReferenceCell 是否过滤引用单元格
     * @param formShowParameter 用于传递是否包含小计等信息
     * @return key:成员id，value:报表显示和成员信息
     */
    private List<Map<Long, ReportCalcVal>> getFixTemplateSelectedDim4LinkSearch(CacheCellMeta meta, boolean isRowDim, boolean ignoreReferenceCell, FormShowParameter formShowParameter) {
        // Walks the chosen dimension tree breadth-first, one tree level per outer pass, keeping
        // only nodes whose span overlaps the selection. Each level that yields members becomes one
        // map in the returned list.
        SpreadSelector spreadSelector = getSpreadSelector();
        LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();
        Map<Long, Integer> selectedDimIdxMap = new HashMap<>(4);
        Map<Long/**维度*/, Boolean/**是否包含小计显示值*/> dimIncludeSumMap = new HashMap<>(4);
        boolean containDetailReportType = false;
        Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
        // 选中区间的起止行或列
        int b1 = isRowDim ? spreadSelector.getStartRow() : spreadSelector.getStartCol();
        int b2 = isRowDim ? spreadSelector.getEndRow() : spreadSelector.getEndCol();

        if (isRowDim) {
            queue.addAll(meta.getRowDimTree().getRoot().getChildren());
        } else {
            queue.addAll(meta.getColDimTree().getRoot().getChildren());
        }
        while (!queue.isEmpty()) {
            // The queue size is captured first, so one pass handles exactly one level even while
            // children are appended. The parent used for the summary fallback is taken from the
            // first node of the level.
            int size = queue.size();
            Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
            Boolean includeSum = Boolean.FALSE;
            ReportCalcValTreeNode parentNode = queue.peek().getParent();
            for (int i = 0; i < size; i++) {
                ReportCalcValTreeNode curr = queue.poll();
                // 当前节点的起止行或列
                int a1 = isRowDim ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
                int a2 = isRowDim ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
                // No overlap when the selection ends before the node starts or starts after it
                // ends; for example, a selection of 5..7 skips a node spanning 8..9.
                if (b2 < a1 || b1 > a2) {
                    // 选择的单元格和当前节点，不在同一行、列
                    continue;
                }
                // 过滤引用单元格
                if (ignoreReferenceCell && curr.getCalcVal().isReferenceCell()) {
                    continue;
                }
                // Only overlapping, non-skipped nodes add their children, so subtrees outside the
                // selection are never visited.
                if (!CollectionUtils.isEmpty(curr.getChildren())) {
                    queue.addAll(curr.getChildren());
                }
                // A summary node has a null value and the summary flag; member nodes are keyed by
                // member id, and putIfAbsent keeps the first node for a repeated id.
                if (Objects.isNull(curr.getCalcVal().getValue()) && curr.getCalcVal().isSummary()) {
                    // 小计行|列
                    includeSum = Boolean.TRUE;
                } else if (Objects.nonNull(curr.getCalcVal().getValue())) {
                    // 成员行|列
                    dimMemberMap.putIfAbsent((Long) curr.getCalcVal().getValue(), curr.getCalcVal());
                }
            }
            // When only summary nodes were hit, all non-reference member siblings under that
            // parent stand in for the summary.
            if (CollectionUtils.isEmpty(dimMemberMap) && includeSum) {
                // 只选中了小计行列时，取同级的全部非引用成员
                dimMemberMap = (Map<Long, ReportCalcVal>) parentNode.getChildren().stream()
                        .filter(node -> !node.getCalcVal().isReferenceCell())
                        .filter(node -> Objects.nonNull(node.getCalcVal().getValue()))
                        .collect(Collectors.toMap(key -> (Long) key.getCalcVal().getValue(), val -> val.getCalcVal()));
            }
            if (CollectionUtils.isEmpty(dimMemberMap)) {
                continue;
            }
            // The level's dimension is read from an arbitrary entry, so all members of one level
            // are taken to share one dimension.
            Long dimensionId = dimMemberMap.values().stream().findAny().get().getDimensionId();
            // 非小计，移除重复项，为判定明细表做准备
            if (Objects.nonNull(selectedDimIdxMap.get(dimensionId))) {
                containDetailReportType = true;
            } else {
                // A new dimension is appended to the list. The indexes already recorded are
                // shifted up by one and the new one is set to 0, so with dimensions A then B, A→1
                // and B→0.
                selectedDimNodeList.add(dimMemberMap);
                // 已有维度的索引依次加一
                selectedDimIdxMap.forEach((k, v) -> {
                    int idx = selectedDimIdxMap.get(k);
                    selectedDimIdxMap.put(k, idx + 1);
                });
                selectedDimIdxMap.put(dimensionId, 0);
            }
            // The include-summary flag is kept per dimension; a deeper level of the same dimension
            // overwrites the earlier flag.
            dimIncludeSumMap.put(dimensionId, includeSum);
        }
        Map<Long, Boolean> existDimIncludeSumMap = (Map<Long, Boolean>)formShowParameter.getCustomParam("dimIncludeSumMap");
        // Merging into an existing map lets separate row and column calls build up one shared
        // dimIncludeSumMap on the parameter.
        if (Objects.isNull(existDimIncludeSumMap)) {
            formShowParameter.setCustomParam("dimIncludeSumMap", dimIncludeSumMap);
        } else {
            existDimIncludeSumMap.putAll(dimIncludeSumMap);
            formShowParameter.setCustomParam("dimIncludeSumMap", existDimIncludeSumMap);
        }
        // Only the column call writes containdetailreporttype, so the row call's detail flag is
        // never passed on.
        if (!isRowDim) {
            formShowParameter.setCustomParam("containdetailreporttype", containDetailReportType);
        }
        return selectedDimNodeList;
    }

    // ---- members moved from ReportPlanPlugin.8.java ----
    /*
     * Drives a fund-plan report spreadsheet form. It collects selected dimension members and
     * source-document IDs for link searches. It hides detail-report rows that fail the filter controls
     * and can recompute total rows from the amount cells left visible. It also seeds filter controls
     * from parameters passed by a calling page. Filtering flows from the model's filter collections,
     * through per-property maps and a scan of the cell data source, to a hidden-row set. That set goes
     * to setRowAndColVisible, which shares the HIDEROWS and HIDECOLS page-cache entries across calls.
     */
    /*
     * Acts as the spreadsheet plugin and as the report's manage, verify and inner-trade view. The
     * methods here read the spread's selection and cell data source, then write visibility and totals
     * back through spread commands and the report controller.
     */

    /**
     * 获取明细模板中选中行的维度成员，用于联查
     *
     * @param meta              当前报表的单元格元数据
     * @param isRowDim          true：钻取的维度在行维度上，false：钻取的维度在列维度上
     * @param formShowParameter 传参
     */
    private List<Map<Long, ReportCalcVal>> getDetailTempSelectedDim4LinkSearch(CacheCellMeta meta, boolean isRowDim, FormShowParameter formShowParameter) {
        // Members are only collected when the drilled dimension lies on the row axis; column
        // drilling yields an empty mutable list.
        if (!isRowDim) {
            return new LinkedList<>();
        }
        SpreadSelector spreadSelector = getSpreadSelector();

        LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();


        // Each child of the column-dimension tree root is one column carrying a dimension, so the
        // result holds one map per such column.
        List<ReportCalcValTreeNode> colDimAllMemberList = meta.getColDimTree().getRoot().getAllChildren();

        for (ReportCalcValTreeNode calcValTreeNode : colDimAllMemberList) {
            // Nodes without a calculated value or dimension ID cannot name a member and are
            // skipped.
            if (Objects.isNull(calcValTreeNode.getCalcVal()) || Objects.isNull(calcValTreeNode.getCalcVal().getDimensionId())) {
                continue;
            }
            // Keyed by member ID, so duplicates collapse: selected rows 5 to 7 holding 101, 101
            // and 102 give two entries.
            Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
            // The selector's start and end rows are both inclusive.
            for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
                // Rows that the metadata records as having no non-empty values are left out of the
                // drill.
                if (!EmptyUtil.isEmpty(meta.getRowNonEmptyValMap().get(i))) {
                    CacheCell cacheCell = getCellDS().getCell(i, calcValTreeNode.getCol());
                    // Only Long cell values are taken as member IDs; text or amount values are
                    // ignored.
                    if (cacheCell.getValue() instanceof Long) {
                        Long dimVal = (Long) cacheCell.getValue();
                        ReportCalcVal reportCalcVal = new ReportCalcVal();
                        reportCalcVal.setDimensionId(calcValTreeNode.getCalcVal().getDimensionId());
                        reportCalcVal.setValue(dimVal);
                        dimMemberMap.put(dimVal, reportCalcVal);
                    }
                }
            }
            // The map is added even when empty, so list positions line up with the column nodes in
            // tree order.
            selectedDimNodeList.add(dimMemberMap);
        }
        return selectedDimNodeList;
    }
    /**
     * 根据模板中被选中的维度组合获取来源单据ID
     *
     * @param isMainTable      是否是主表
     * @param templateTypeEnum 模板类型
     * @return 来源单据ID集合
     */
    private List<Long> getSourceIdsBySelectedDimCombination(boolean isMainTable, TemplateType templateTypeEnum) {
        // The form's data entity supplies the system, report org and period IDs through dotted
        // paths such as bodysys.id.
        DynamicObject dataEntity = getModel().getDataEntity(true);

        SourceIdQueryParam queryParam = new SourceIdQueryParam();
        Long systemId = dataEntity.getLong(String.join(".", "bodysys", "id"));
        queryParam.setSystemId(systemId);
        queryParam.setReportOrgId(dataEntity.getLong(String.join(".", "reportorg", "id")));
        queryParam.setReportPeriodId(dataEntity.getLong(String.join(".", "reportperiod", "id")));

        // The custom parameter is cast directly, so it must be a Long or absent.
        Long reportId = (Long) getView().getFormShowParameter().getCustomParam("report_id");
        queryParam.setReportId(reportId);
        queryParam.setMainTable(isMainTable);
        queryParam.setTemplateType(templateTypeEnum);

        // Builds one ReportData per selected dimension combination, taking page dimensions from
        // the pagedim1 and pagedim2 fields.
        List<ReportData> reportDataList = ReportHelper.getFixReportSelectedDimCombinationData(getCellDS().getMeta(), dataEntity, getSpreadSelector(), Arrays.asList("pagedim1", "pagedim2"));
        queryParam.setReportDataList(reportDataList);
        queryParam.setTemplateUseType(TemplateUseType.PLANING);
        IReportDataBizService iReportDataBizService = (IReportDataBizService) FpmServiceFactory.getBizService(IReportDataBizService.class);

        FpmOperateResult<List<Long>> operateResult = iReportDataBizService.getSmartGetSourceIds(queryParam);
        // A failed service call yields an empty list instead of an error, so callers cannot tell
        // failure from no matches.
        if (operateResult.isSuccess()) {
            return operateResult.getData();
        }
        return new ArrayList<>(0);
    }

    /**
     * 筛选时，根据筛选的节点，设置报表行可见性
     *
     * @param system         资金计划体系
     * @param reportTemplate 报表模板
     */
    private void detailReportRowVisible(FundPlanSystem system, ReportTemplate reportTemplate) {
        // When combining is enabled, total rows are recomputed from the rows that stay visible
        // after filtering.
        boolean enableCombine = TemplateInfoHelper.hasEnableCombine(reportTemplate);

        // Non-virtual column filter dimensions sorted by level; position i pairs with the i-th
        // filter property name in FILTER_COL_PROP_LIST.
        List<TemplateDim> filterDimList = reportTemplate.getColDimList().stream()
                .filter(tplDim -> !tplDim.isViDim())
                .filter(TemplateDim::isFilterDim)    //筛选项中过滤成员
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());

        //<filterColProp, 科目成员流量类型虚拟ID>
        Map<String, Set<Long>> subjectFlowMap = new HashMap<>(8, 1.0F);
        //<filterColProp, 选中成员ID>
        Map<String, Set<Long>> prop2MemberIdMap = new HashMap<>(8, 1.0F);
        Map<String, Long> prop2DimIdMap = new HashMap<>(8, 1.0F);
        Map<String, String> prop2DimTypeMap = new HashMap<>(8, 1.0F);
        // Bounded by the shorter list, so filter dimensions beyond the available filter properties
        // are never applied.
        for (int i = 0; i < filterDimList.size() && i < ReportPlanProp.FILTER_COL_PROP_LIST.size(); i++) {
            String filterColProp = ReportPlanProp.FILTER_COL_PROP_LIST.get(i);
            //获取每个筛选维度下选中的成员的id
            DynamicObjectCollection filterColMemberDyColl = getModel().getDataEntity(true).getDynamicObjectCollection(filterColProp);
            // Member IDs the user picked in this filter's multi-select collection.
            Set<Long> filterColMemberIdSet = filterColMemberDyColl.stream()
                    .map(item -> item.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            // For subject members, the flow number is mapped to its FlowType virtual ID; unknown
            // or missing flows are dropped.
            Set<Long> subjectFlowList = filterColMemberDyColl.stream()
                    .map(item -> item.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .filter(item -> DimsionEnums.SUBJECT.getNumber().equals(item.getString("dimtype")))
                    .map(item -> item.getString("flow"))
                    .filter(Objects::nonNull)
                    .map(FlowType::getByNumber)
                    .filter(Objects::nonNull)
                    .map(FlowType::getVirtualId)
                    .collect(Collectors.toSet());


            // Only filters with at least one member are recorded, so all four maps share the same
            // keys.
            if (!CollectionUtils.isEmpty(filterColMemberIdSet)) {
                prop2MemberIdMap.put(filterColProp, filterColMemberIdSet);
                subjectFlowMap.put(filterColProp, subjectFlowList);
                prop2DimIdMap.put(filterColProp, filterDimList.get(i).getDimensionId());
                prop2DimTypeMap.put(filterColProp, filterDimList.get(i).getDimType().getNumber());
            }
        }

        // With no active filter, empty lists restore every row and column cached as hidden, and
        // totals cover all rows.
        if (MapUtils.isEmpty(prop2MemberIdMap) && MapUtils.isEmpty(prop2DimIdMap)) {
            setRowAndColVisible(new ArrayList<>(0), new ArrayList<>(0));
            if (enableCombine) {
                setTotalRowsAmount(new HashSet<>(0));
            }
            return;
        }

        boolean hasDetailPeriod = hasDetailPeriodByPageCache(system);

        // Example: a head row of 3, 2 total rows and a max line count of 10 give data rows 5 to
        // 14, with rows 3 and 4 checked separately below.
        int headRow = reportTemplate.getDataStartRow(hasDetailPeriod);
        int dataStartRow = reportTemplate.getTotalRow() + headRow;
        int dataMaxRow = dataStartRow + reportTemplate.getMaxLineCount() - 1;

        Set<Long> filterColDimIdSet = new HashSet<>(prop2DimIdMap.values());

        CacheCellMeta meta = getCellDataSource().getMeta();
        List<ReportCalcVal> currColDimValList = meta.getColDimTree()
                .getRoot()
                .getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());    //当前列维度层级下的维度信息

        // A dimension may sit in several columns, so nodes are grouped by dimension ID. Nodes
        // without a value cannot be compared and are dropped.
        Map<Long, List<ReportCalcVal>> dimId2ColNodeMap = currColDimValList.stream()
                .filter(item -> filterColDimIdSet.contains(item.getDimensionId()))
                .filter(item -> item.getValue() != null)
                .collect(Collectors.groupingBy(ReportCalcVal::getDimensionId));

        // For expanded dimensions the member comes from the column node's value, not from the
        // cell.
        Set<Long> expandDimIdSet = reportTemplate.getColDimList().stream()
                .filter(TemplateDim::isExpand)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());

        Set<Integer> needHideRowList = new HashSet<>(10);
        // Indexed directly by row number, so the array spans row 0 to dataMaxRow.
        int[] emptyRowArr = new int[dataMaxRow + 1];
        int lastNonEmptyRow = -1;
        // A data row stays visible only if every active filter matches at least one of its
        // columns: AND across filters, OR across columns.
        for (int row = dataStartRow; row <= dataMaxRow; row++) {
            if (isEmptyRowIfDetailReport(row, currColDimValList)) {
                //记录空行
                emptyRowArr[row] = 1;
                continue;
            }
            lastNonEmptyRow = row;
            boolean isHideRow = false;
            for (Map.Entry<String, Long> prop2DimIdEntry : prop2DimIdMap.entrySet()) {
                if (isHideRow) {
                    break;
                }

                boolean memberAnyMatch = false;    //是否存在匹配的成员

                Long dimId = prop2DimIdEntry.getValue();
                List<ReportCalcVal> colNodeList = dimId2ColNodeMap.get(dimId);

                Set<Long> filterMemberIdSet = prop2MemberIdMap.get(prop2DimIdEntry.getKey());
                for (ReportCalcVal colNode : colNodeList) {
                    Object cellVal;
                    if (expandDimIdSet.contains(colNode.getDimensionId())) {
                        cellVal = colNode.getValue();
                    } else {
                        int col = colNode.getCol();
                        CacheCell currDimValCell = getCellDS().getCell(row, col);
                        cellVal = Objects.nonNull(currDimValCell) ? currDimValCell.getValue() : null;
                    }
                    // Matching uses the cell's own value object, so only values equal to a Long ID
                    // in the set count.
                    memberAnyMatch = Objects.nonNull(cellVal) && filterMemberIdSet.contains(cellVal);
                    if (memberAnyMatch) {
                        break;
                    }
                }
                // One filter without a matching column hides the row and stops the check of the
                // remaining filters.
                isHideRow = !memberAnyMatch;
            }

            if (isHideRow) {
                //行不匹配
                needHideRowList.add(row);
            }
        }

        // Empty rows before the last non-empty row are hidden, while trailing empty rows stay
        // visible. With data only in rows 5 and 8, rows 6 and 7 are hidden and rows 9 to 14 stay
        // shown.
        if (lastNonEmptyRow >= 0) {
            IntStream.range(0, lastNonEmptyRow)
                    .filter(row -> emptyRowArr[row] == 1)
                    .forEach(needHideRowList::add);
        }

        // Present only when a net-inflow total row is enabled; it gives the subject column whose
        // right neighbour holds the flow type.
        OptionalInt subjectCol4ViewNetFlowRow = getSubjectColIfNetFlowTotalRowExist(reportTemplate, system, meta.getColDimTree());

        //表头区域只检查币别、科目维度
        for (int row = headRow; row < dataStartRow; row++) {
            // In the band above the data rows, only subject and currency filters are checked. A
            // row with no such filter is never hidden here.
            boolean isHideRow = false;
            for (Map.Entry<String, Long> prop2DimIdEntry : prop2DimIdMap.entrySet()) {
                if (isHideRow) {
                    break;
                }
                String dimType = prop2DimTypeMap.get(prop2DimIdEntry.getKey());
                DimsionEnums dimensionType = DimsionEnums.getDimsionByNumber(dimType);
                if (DimsionEnums.SUBJECT != dimensionType && DimsionEnums.CURRENCY != dimensionType) {
                    continue;
                }

                boolean memberAnyMatch = false;    //是否存在匹配的成员

                Long dimId = prop2DimIdEntry.getValue();
                List<ReportCalcVal> colNodeList = dimId2ColNodeMap.get(dimId);

                Set<Long> flowVirtualIds = subjectFlowMap.get(prop2DimIdEntry.getKey());
                Set<Long> filterMemberIdSet = prop2MemberIdMap.get(prop2DimIdEntry.getKey());

                for (ReportCalcVal colNode : colNodeList) {
                    int col = colNode.getCol();
                    // Subject filters that carry flow types match on the flow column just right of
                    // the subject column, with the text parsed as a Long. This takes precedence
                    // over plain member IDs.
                    if (!CollectionUtils.isEmpty(flowVirtualIds)) {
                        //取下一列数据
                        CacheCell currDimValCell = getCellDS().getCell(row, col + 1);
                        Object cellVal = Objects.nonNull(currDimValCell) ? currDimValCell.getValue() : null;
                        memberAnyMatch = cellVal != null && flowVirtualIds.contains(Long.valueOf(cellVal.toString()));
                    } else if (!CollectionUtils.isEmpty(filterMemberIdSet)) {
                        Object cellVal;
                        if (expandDimIdSet.contains(colNode.getDimensionId())) {
                            cellVal = colNode.getValue();
                        } else {
                            CacheCell currDimValCell = getCellDS().getCell(row, col);
                            cellVal = Objects.nonNull(currDimValCell) ? currDimValCell.getValue() : null;
                        }
                        memberAnyMatch = cellVal != null && filterMemberIdSet.contains(Long.valueOf(cellVal.toString()));
                    }
                    //显示净流入合计行时，根据科目列下一列的流量类型进行判断
                    //流量类型如果是净流量的话，且筛选维度不是币别维度
                    if (!memberAnyMatch && DimsionEnums.CURRENCY != dimensionType && subjectCol4ViewNetFlowRow.isPresent()) {
                        CacheCell flowColCellInNetFlowRow = getCellDS().getCell(row, subjectCol4ViewNetFlowRow.getAsInt() + 1);
                        Object cellVal = Objects.nonNull(flowColCellInNetFlowRow) ? flowColCellInNetFlowRow.getValue() : null;
                        memberAnyMatch = cellVal != null && Objects.equals(Long.valueOf(FlowType.NETINFLOW.getVirtualId()), Long.valueOf(cellVal.toString()));
                    }
                    if (memberAnyMatch) {
                        break;
                    }
                }
                isHideRow = !memberAnyMatch;
            }

            if (isHideRow) {
                //行不匹配
                needHideRowList.add(row);
            }
        }

        // Only rows are hidden; the hidden set replaces whatever the page cache recorded before.
        setRowAndColVisible(new ArrayList<>(needHideRowList), new ArrayList<>(0));
        if (enableCombine) {
            setTotalRowsAmount(needHideRowList);
        }
    }

    /**
     * 启用净流入合计行时，返回科目所在列
     *
     * @param reportTemplate 模板
     * @param system         资金计划体系
     * @param colDimTree     列维度树
     * @return 返回科目数据列
     */
    private OptionalInt getSubjectColIfNetFlowTotalRowExist(ReportTemplate reportTemplate, FundPlanSystem system, ReportCalcTree colDimTree) {
        // The net-inflow check is made against the system's main subject dimension.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        boolean hasEnableNetInFlowTotalRow = TemplateInfoHelper.hasEnableNetInFlowTotalRow(reportTemplate, subjectDim);
        if (!hasEnableNetInFlowTotalRow) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(ReportHelper.getSubjectColIfNeedUpdateSubjectFlow(reportTemplate, colDimTree));
    }

    /**
     * 根据未隐藏行中的金额单元格更新合计行
     */
    private void setTotalRowsAmount(Set<Integer> needHideRowList) {
        CellDataSource dataSource = getCellDS();
        // Sums only non-summary amount cells on rows that are not hidden, so hidden rows drop out
        // of the totals.
        List<CacheCell> amountCacheCells = dataSource.getAllCell()
                .stream()
                .filter(item -> !needHideRowList.contains(item.getRow()))
                .filter(item -> !item.isSummary())
                .filter(item -> item.getCellType() == CellTypeEnum.AMOUNT)
                .collect(Collectors.toList());
        // Totals are cleared first, so no stale totals remain when every amount cell is hidden.
        getOrCreateReportController().clearTotalRows();
        if (!CollectionUtils.isEmpty(amountCacheCells)) {
            // Each cached cell is passed to the controller as a plain Cell.
            List<Cell> cells = amountCacheCells.stream()
                    .map(item -> (Cell) item)
                    .collect(Collectors.toList());
            getOrCreateReportController().updateTotalRows(cells);
        }
    }

    /**
     * 处理行列可见性
     *
     * @param needHideRowList 需要隐藏掉的行
     * @param needHideColList 需要隐藏掉的列
     */
    private void setRowAndColVisible(List<Integer> needHideRowList, List<Integer> needHideColList) {
        // The page cache stores the previously hidden rows and columns as JSON integer arrays.
        String hideColsStr = (String) getPageCache().get("HIDECOLS");
        String hideRowsStr = (String) getPageCache().get("HIDEROWS");
        // Previously hidden rows and columns are shown again first, so each call replaces the
        // hidden set instead of adding to it.
        if (!kd.bos.orm.util.StringUtils.isEmpty(hideColsStr) || !kd.bos.orm.util.StringUtils.isEmpty(hideRowsStr)) {
            // 先把当前隐藏，记录在缓存里的行和列显示出来
            List<Integer> colS = new ArrayList<>(16);
            if (!kd.bos.orm.util.StringUtils.isEmpty(hideColsStr)) {
                colS = JSONArray.parseArray(hideColsStr, Integer.class);
            }
            List<Integer> rowS = new ArrayList<>(16);
            if (!kd.bos.orm.util.StringUtils.isEmpty(hideRowsStr)) {
                rowS = JSONArray.parseArray(hideRowsStr, Integer.class);
            }
            ISpreadCommand showSpreadCommand = new RowAndColVisibleCmdChain(getSpreadCommandInvoker(), rowS, colS, true);
            showSpreadCommand.execCommand();
        }
        // The cache is rewritten only when something new is hidden; with two empty lists it keeps
        // its earlier contents.
        if (!CollectionUtils.isEmpty(needHideRowList) || !CollectionUtils.isEmpty(needHideColList)) {
            ISpreadCommand hideSpreadCommand = new RowAndColVisibleCmdChain(getSpreadCommandInvoker(), needHideRowList, needHideColList, false);
            hideSpreadCommand.execCommand();
            getPageCache().put("HIDECOLS", JSON.toJSONString(needHideColList));
            getPageCache().put("HIDEROWS", JSON.toJSONString(needHideRowList));
        }
    }

    /**
     * A row counts as empty when none of the given columns holds a non-empty value; an empty
     * column list makes every row empty.
     */
    private boolean isEmptyRowIfDetailReport(int row, List<ReportCalcVal> colDimValLeafList) {
        for (ReportCalcVal colNode : colDimValLeafList) {
            int col = colNode.getCol();
            CacheCell currDimValCell = getCellDS().getCell(row, col);
            if (Objects.nonNull(currDimValCell) && EmptyUtil.isNoEmpty(currDimValCell.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns filter dimensions from every location, sorted by level, or an empty list when no
     * data manager exists yet.
     */
    private List<TemplateDim> loadFilterDimList() {
        ReportDataManagerV2 reportDataManager = getReportDataManagerV2();
        if (reportDataManager == null) {
            return new ArrayList<>(0);
        }
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();

        return reportTemplate.getAllTemplateDim().stream().filter(TemplateDim::isFilterDim).sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
    }

    /**
     * Collapses panel splitpanelap3 inside splitcontainerap1 and does nothing when the container
     * is absent.
     */
    public void hideSplitPane() {
        SplitContainer splitContainer = this.getControl("splitcontainerap1");
        if (Objects.nonNull(splitContainer)) {
            splitContainer.setCollapse("splitpanelap3", true);
        }
    }

    /**
     * Expands the same panel that hideSplitPane collapses.
     */
    public void showSplitPane() {
        SplitContainer splitContainer = this.getControl("splitcontainerap1");
        if (Objects.nonNull(splitContainer)) {
            splitContainer.setCollapse("splitpanelap3", false);
        }
    }

    /**
     * 根据传入的筛选信息初始化筛选维度控件的值
     */
    public void initFilterMap() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (Objects.isNull(formShowParameter)) {
            return;
        }
        // The calling page passes a map from dimension ID to the member IDs it had filtered.
        Object filterInfo = getView().getFormShowParameter().getCustomParams().get("transParamFilterInfo");
        //上一个页面筛选了部分维度成员传过来
        Map<Long, List<Object>> filterInfoMap = null;
        String needRequery = getPageCache().get("needrequery");
        // The passed filter is applied when needrequery is unset or "true"; "false" leaves
        // filterInfoMap null, so no control is set.
        if ((Objects.nonNull(filterInfo) && StringUtils.isEmpty(needRequery))
                || (Objects.nonNull(filterInfo) && StringUtils.isNotEmpty(needRequery) && Boolean.parseBoolean(needRequery))) {
            filterInfoMap = (Map<Long, List<Object>>) filterInfo;
        }

        List<TemplateDim> filterDimList = new ArrayList<>();
        ReportDataManagerV2 reportDataManager = getReportDataManagerV2();
        if (EmptyUtil.isNoEmpty(reportDataManager)) {
            ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
            // Takes filter and page dimensions except organisation dimensions, sorted by level, so
            // control numbering follows template order.
            filterDimList.addAll(reportTemplate.getAllTemplateDim().stream()
                    .filter(item -> item.isFilterDim() || item.getLocation().inPage())
                    .filter(i -> !i.getDimType().isOrgDim())
                    .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                    .collect(Collectors.toList()));
        }

        // Each location keeps its own counter: the second column filter maps to filter_col_02 and
        // the first page dimension to pagedim1.
        int colFilterIndex = 1, rowFilterIndex = 1, pageFilterIndex = 1;
        for (TemplateDim templateDim : filterDimList) {
            String controlKey = "";
            if (templateDim.getLocation() == DimLocation.COL) {
                controlKey = String.format("filter_col_0%s", colFilterIndex++);
            } else if (templateDim.getLocation() == DimLocation.ROW) {
                controlKey = String.format("filter_row_0%s", rowFilterIndex++);
            } else if (templateDim.getLocation() == DimLocation.PAGE) {
                controlKey = String.format("pagedim%s", pageFilterIndex++);
            } else {
                continue;
            }
            // Counters still advance for dimensions with no passed members, so later dimensions
            // keep their own control keys.
            if (filterInfoMap != null) {
                List<Object> memberIds = filterInfoMap.get(templateDim.getDimensionId());
                if (CollectionUtils.isEmpty(memberIds)) {
                    continue;
                }
                if (templateDim.getLocation() == DimLocation.PAGE) {
                    // Page fields hold a single member, so only the first ID is used, parsed from
                    // its text.
                    long id = Long.parseLong(memberIds.get(0).toString());
                    getModel().setValue(controlKey, id);
                } else {
                    // Row and column filters are multi-select, so every passed ID is set at once
                    // as an array.
                    getModel().setValue(controlKey, memberIds.toArray());
                }


            }
        }
    }

    // ---- members moved from ReportPlanPlugin.9.java ----
    /*
     * A plugin for the spreadsheet form of a plan report being filled in; it is part of a class.
     * Before submit, non-detail templates run report rule checks, while detail templates are saved if
     * still in SAVE status and then checked against inner-trade pool rules. After an operation,
     * dealInnerTradeBusiness matches pool data, generating data in SAVE status and only viewing it
     * otherwise. When a dialog closes, its return data's useType decides whether cells are generated
     * or the report is submitted. Every path locates the report through the form's "report_id" custom
     * parameter.
     */
    /*
     * 填报的计划报表插件
     */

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
