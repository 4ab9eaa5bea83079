/*
 * Drives the spreadsheet form of a plan adjustment bill, which shows the bill's main report and
 * its attached reports as selectable cards. When data is bound, the card entry is filled from the
 * bill's original report ids. The selected report is then loaded through a lazily created
 * change-manage controller, which calls back into this view through refreshPageDim, refreshBook
 * and updateCell. After each load, rows and columns are hidden according to the reference items,
 * filter members and the adjusted-subjects switch. The page cache carries state between requests:
 * the serialized data manager, last hidden rows and columns, grid bounds, and pending cell or
 * delete events.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.controller.IPlanChangeManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.impl.PlanChangeManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.view.IPlanChangeManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.RowAndColVisibleCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportAdjustFormsExportImpl;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleConvert;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleInfo;
import kd.tmc.fpm.business.spread.update.CellValueUpdateFactory;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.business.utils.DownloadPermissionHelper;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.property.ReportPlanAdjustProp;
import kd.tmc.fpm.common.property.ReportPlanProp;
import kd.tmc.fpm.common.property.ReportProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.formplugin.helper.ReportRuleCheckHelper;
import kd.tmc.fpm.formplugin.helper.ReportShowHelper;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description 专用于 计划调整单 主附表界面
 */
public class ReportPlanAdjustPlugin extends AbstractSpreadPlugin implements IPlanChangeManageView, IReportVerifyView {

    private static final String MAIN_REPORT_NUMBER = "MAIN_REPORT_NUMBER";
    /**
     * Created on first use by getOrCreateReportController, with this plugin passed as both of its
     * view arguments. It is released on pageRelease and before a reload with option reportname.
     */
    private IPlanChangeManageController planChangeManageController;
    /**
     * Built once by getReportVerifyController and bound to the report selected at that moment.
     * Later card switches do not rebuild it, because the getter only creates it while it is null.
     */
    private IReportVerifyController verifyController;
    /**
     * Page-cache key that selectDefaultCard sets to Y when it selects the first card. The card
     * row-click listener reads the same literal key, resets it to N and skips the reload on that
     * click.
     */
    private static final String INIT_REPORT_FIRST = "INIT_REPORT_FIRST";
    // 缓存并提供对单元格数据源的访问
    private CellDataSource cellDataSource;
    /**
     * Turns a cell's stored style mark into style info. getRollPeriodRow4DetailTemp uses it only
     * to read the locked flag of cells in the must-input column.
     */
    private AuxiliaryCellStyleConvert auxiliaryCellStyleConvert = new AuxiliaryCellStyleConvert();

    /**
     * The same key names the client control that spreadF7LookUpData targets with setLookupData, so
     * both must refer to the one spread widget.
     */
    protected String getSpreadKey() {
        return "spreadap";
    }

    /**
     * A null or empty list shows nothing. A single message becomes an error notification. Two or
     * more are joined with newline characters into the body of one message box under a fixed
     * title, e.g. ["a","b"] shows "a\nb".
     */
    public void showErrMessage(List<String> errMessageList) {
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。", "ReportPlanPlugin_1", "tmc-fpm-formplugin", new Object[0]),
                        errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    /**
     * Null or empty text is skipped, so callers can pass an unset message without checking it
     * first.
     */
    public void showSuccessMessage(String successMessage) {
        if (EmptyUtil.isNoEmpty(successMessage)) {
            getView().showSuccessNotification(successMessage);
        }
    }

    /**
     * Only null is filtered here, so an empty string still raises a tip notification.
     */
    public void showWarnMessage(String warnMessage) {
        if (null != warnMessage) {
            getView().showTipNotification(warnMessage);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Runs on every request, so the F7 listeners below are rebuilt each time from whatever
        // refreshPageDim last stored in the page cache. When that cache holds no mapping, no
        // page-dimension listeners are attached.
        super.registerListener(e);
        addClickListeners("refreshreport", "refreshimg", "showadjustsubjects", "adjustrollperiod", "adjusttype");
        addCardEntryListener();
        // 给页面维度添加F7过滤
        String mapperInfoStr = (String) getView().getPageCache().get("page_dim_mapping_cache");
        String sysId = (String) getView().getPageCache().get("system_id_cache");
        // Keys are control keys such as custompagemember1 and values are the template page
        // dimensions they show, as serialized by refreshPageDim.
        Map<String, TemplateDim> mapperInfo = (Map) FpmSerializeUtil.deserialize(mapperInfoStr, Map.class);
        if (EmptyUtil.isNoEmpty(mapperInfo)) {
            Set<Entry<String, TemplateDim>> entries = mapperInfo.entrySet();
            for (Entry<String, TemplateDim> entry : entries) {
                BasedataEdit pageDim = getControl(entry.getKey());
                // The lambda captures its own entry, so each page-member control filters by its
                // own dimension when its list opens.
                pageDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    TemplateDim templateDim = entry.getValue();
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // A missing cached system id becomes 0, so the list then compares bodysystem
                    // with 0.
                    QFilter filter = new QFilter("bodysystem", "=", Optional.ofNullable(sysId).map(Long::valueOf).orElseGet(() -> 0L));
                    filter.and("dimension", "=", templateDim.getDimensionId());
                    filter.and("dimtype", "=", templateDim.getDimType().getNumber());
                    // Restricts the choices to the member scope the template defines for this
                    // dimension, after matching system, dimension and dimension type.
                    filter.and("id", "in", templateDim.getMemberScope());
                    showParameter.getListFilterParameter().setFilter(filter);
                    showParameter.setShowTitle(false);
                    showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin", new Object[0]), templateDim.getDimensionName()));
                });
            }
        }
        // Detail period choices must belong to the bill's system, be children of its report
        // period, match its report type and be enabled. These values are read when the list opens,
        // so bodysys, reportperiod and reporttype must all be set by then.
        BasedataEdit detailPeriod = getControl("detailperiod");
        detailPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject system = (DynamicObject) this.getModel().getDataEntity().get("bodysys");
            QFilter filter = new QFilter("bodysystem", "=", system.getPkValue());
            DynamicObject reportPeriodDy = (DynamicObject) this.getModel().getDataEntity().get("reportperiod");
            filter.and(new QFilter("parent", "=", reportPeriodDy.getPkValue()));
            DynamicObject reportType = (DynamicObject) this.getModel().getDataEntity().get("reporttype");
            filter.and("reporttype", "=", reportType.getPkValue());
            filter.and("enable", "=", "1");
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        // The click handler acts only on refreshreport, refreshimg and openfilter; the other keys
        // registered here reach click without a matching case.
        this.addClickListeners("reportplanadjustbill", "openfilter", "adjustrollperiod");
        // Hides every filter field, then shows and wires only those that match filter dimensions
        // of the template in the cached data manager.
        this.filterControlInit();
    }

    private void addCardEntryListener() {
        CardEntry cardEntry = this.getControl("card_entryentity");
        cardEntry.addRowClickListener(new RowClickEventListener() {
            public void entryRowClick(RowClickEvent evt) {
                // When the selection is not exactly one card, the clicked row becomes the
                // selection. In the status checkRequire accepts, the header is then saved as a
                // change record, and no report reload happens in this branch.
                int row = evt.getRow();
                int[] selectRows = cardEntry.getSelectRows();
                if (selectRows.length != 1) {
                    cardEntry.selectRows(row, true);
                    if (ReportPlanAdjustPlugin.this.checkRequire()) {
                        ReportPlanAdjustPlugin.this.convertHeadAndDoSave();
                    }
                } else {
                    // The clicked card's report id is used to look up its template type, which
                    // decides the context-menu handling below.
                    DynamicObjectCollection entryEntity = ReportPlanAdjustPlugin.this.getModel().getEntryEntity("card_entryentity");
                    Long reportId = ((DynamicObject) entryEntity.get(row)).getLong("cardreportid");
                    String reportTemplateTypeProp = "template.templatetype";
                    DynamicObject reportDy = QueryServiceHelper.queryOne("fpm_report", reportTemplateTypeProp, new QFilter[]{new QFilter("id", "=", reportId)});
                    String templateType = reportDy.getString(reportTemplateTypeProp);
                    String status = ReportPlanAdjustPlugin.this.getModel().getDataEntity().getString("billstatus");
                    // For a detail template while the bill status is A, the delete-rows item is
                    // passed to hideContextSubMenuItems with a null first argument.
                    if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
                        // 明细表在暂存状态下处理右键菜单中的“删除行”
                        if ("A".equals(status)) {
                            List<String[]> contextMenuItemsEnums = new ArrayList<String[]>() {{
                                this.add(new String[]{ContextMenuItemsEnum.DELETEROWS.getNumber()});
                            }};
                            ReportPlanAdjustPlugin.this.getSpreadCommandInvoker().hideContextSubMenuItems(null, contextMenuItemsEnums);
                        }
                    }
                    // The click that follows a default-card selection only clears the flag,
                    // because that card's report has already been loaded. Any other click switches
                    // the displayed report.
                    if (Objects.equals(ReportPlanAdjustPlugin.this.getPageCache().get("INIT_REPORT_FIRST"), "Y")) {
                        ReportPlanAdjustPlugin.this.getPageCache().put("INIT_REPORT_FIRST", "N");
                    } else {
                        // The status is passed as both the previous and the current value with
                        // switchCard true. A submitted bill therefore keeps its current switch
                        // value, an audited one hides the switch and sets it to true, and other
                        // statuses show it and set it to false.
                        ReportPlanAdjustPlugin.this.controlShowAdjustSubjectsFieldVisible(status, status, true);
                        // Option reportname makes the controller release the previous report's
                        // cache before loading the clicked card's report.
                        ReportPlanAdjustPlugin.this.switchParamLoadChangeReport("reportname", true);
                        // Clears every filter field so that filters chosen for the previous report
                        // do not carry over to the newly loaded one.
                        ReportPlanAdjustProp.FILTER_PROP_LIST.forEach((prop) -> {
                            ReportPlanAdjustPlugin.this.getModel().setValue(prop, (Object) null);
                        });
                        // Visibility must be recomputed after the load, because it reads the data
                        // manager and cell meta that the load leaves for the newly selected
                        // report.
                        ReportPlanAdjustPlugin.this.rowAndColVisible();
                        ReportPlanAdjustPlugin.this.hideRowByMeta();
                    }
                }
            }
        });
        // Clicking a card's link opens its report read-only in the fpm_reportplan form as a modal,
        // with report_id set. If several cards are selected, the clicked card becomes the only
        // selection first.
        cardEntry.addHyperClickListener((hyperLinkClickEvent) -> {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            int[] selectRows = cardEntry.getSelectRows();
            if (selectRows.length > 1) {
                cardEntry.selectRows(rowIndex, true);
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(rowIndex);
            Long reportId = dynamicObject.getLong("cardreportid");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("fpm");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("fpm_reportplan");
            showParameter.setCustomParam("report_id", reportId);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            // The submitadjustplan operation is always cancelled here. Without a reason, a tip is
            // shown. Otherwise a yes/no confirm with id submit is shown, and a yes answer invokes
            // dataverifysubmit from confirmCallBack.
            case "submitadjustplan":
                String adjustReason = (String) getModel().getValue("adjustreason");
                if (StringUtils.isEmpty(adjustReason)) {
                    getView().showTipNotification(ResManager.loadKDString("请填写调整原因。", "ReportPlanAdjustPlugin_5", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                String notifyMessage = ResManager.loadKDString("提交前请确认主附表中所需调整的资金计划科目均已调整，是否继续提交？", "ReportPlanAdjustPlugin_1", "tmc-fpm-formplugin", new Object[0]);
                getView().showConfirm("", notifyMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("submit", this));
                args.setCancel(true);
                break;
            // The whole submit chain runs inside beforeDataVerifySubmitOp: rule checks, header
            // save, available-amount check and then submit.
            case "dataverifysubmit":
                this.beforeDataVerifySubmitOp(args);
                break;
            // The dataverify operation is always cancelled, so the platform never runs it; the
            // checks below run in its place.
            case "dataverify":
                args.setCancel(true);
                IReportVerifyController verifyController = this.getReportVerifyController();
                // commit false marks these checks as a plain verification, not as part of a
                // submission.
                List<ReportRuleCheckDTO> dataVerifyRuleFilter = this.initRuleCheckDTO(verifyController, Boolean.FALSE);
                if (!CollectionUtils.isEmpty(dataVerifyRuleFilter)) {
                    // In the saveable status, the bill is saved through saveadjustplan before
                    // checking. afterDoOperation then saves the header again and reloads the
                    // report.
                    if (this.checkRequire()) {
                        this.getView().invokeOperation("saveadjustplan");
                    }
                    // When a card is selected, only checks whose report id equals that card's
                    // report run. When the id is empty, every check in the list runs.
                    Long reportId = this.getCurrentReportId();
                    for (ReportRuleCheckDTO checkDTO : dataVerifyRuleFilter) {
                        if (!EmptyUtil.isEmpty(reportId)) {
                            if (Objects.equals(reportId, checkDTO.getReportId())) {
                                verifyController.ruleCheck(checkDTO, args);
                            }
                        } else {
                            verifyController.ruleCheck(checkDTO, args);
                        }
                    }
                }
                break;
            case "audit":
                // A confirmAudit value of 1, set by the audit confirm callback, is reset to 0
                // here. The audit operation itself is not cancelled in this case.
                String confirmAudit = getView().getPageCache().get("confirmAudit");
                if ("1".equals(confirmAudit)) {
                    getView().getPageCache().put("confirmAudit", "0");
                }
                break;
            // Unaudit is always refused here with a tip, because the bill does not support it.
            case "unaudit":
                getView().showTipNotification(ResManager.loadKDString("计划调整单不支持反审核。若需要修改调整记录，请重新发起计划调整。","ReportPlanAdjustPlugin_7","tmc-fpm-formplugin",new Object[0]));
                args.setCancel(true);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null operation result skips every follow-up below, successful or not.
        if (operationResult != null) {
            switch (operateKey) {
                // After a successful save, saveAndRefresh saves the header again in the saveable
                // status and reloads the selected report with the current page members. Visibility
                // is then reapplied to the new data.
                case "saveadjustplan":
                    if (operationResult.isSuccess()) {
                        this.saveAndRefresh(true);

                        this.rowAndColVisible();
                        this.hideRowByMeta();
                    }
                    break;
                case "exportexcel":
                    exportExcel();
                    break;
                // A successful upsearch opens the main report that the bill adjusts.
                case "upsearch":
                    if (operationResult.isSuccess()) {
                        this.trackUp();
                    }
                    break;
                // A successful dataverify result is routed to handleDataVerifyNotify, which either
                // shows the message or opens the notify form.
                case "dataverify":
                    if (operationResult.isSuccess()) {
                        this.handleDataVerifyNotify(afterDoOperationEventArgs);
                    }
                    break;
                // A successful submit or audit triggers a refresh operation so that the form shows
                // the new status.
                case "submit":
                case "audit":
                    // 成功后刷新界面
                    if (operationResult.isSuccess()) {
                        this.getView().invokeOperation("refresh");
                    }
                    break;
                case "unsubmit":
                case "unaudit":
                    if (operationResult.isSuccess()) {
                        // After withdrawing or unauditing, the committed status is passed as the
                        // previous status so that the adjusted-subjects switch is reset for the
                        // new status. The roll-period switch is locked again if needed, and
                        // meta-hidden rows are hidden again.
                        String billStatus = (String) getModel().getDataEntity().get("billstatus");
                        controlShowAdjustSubjectsFieldVisible(BillStatus.COMMITTED.getNumber(), billStatus,false);
                        lockAdjustRollPeriodSwitchIfNeed();
                        hideRowByMeta();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 导出Excel
     */
    private void exportExcel() {
        // With no card report ids there is nothing to export, and no message is shown.
        List<Long> allReportIds = getAllReportIds();
        if(allReportIds.size() == 0) {
            return ;
        }
        // An unsaved bill has no primary key and is exported with adjust id 0.
        Long adjustId = Optional.ofNullable(getModel().getDataEntity().getPkValue()).map(o -> Long.valueOf(o.toString())).orElse(0L);
        ReportAdjustFormsExportImpl reportAdjustFormsExport = new ReportAdjustFormsExportImpl(allReportIds,adjustId , getExportHeader());
        // item1 tells whether the export succeeded. On success, item2 is checked for export
        // permission and handed to download; on failure, it is shown as the error text.
        Tuple<Boolean, String> exportResult = reportAdjustFormsExport.export();
        if(exportResult.item1) {
            DownloadPermissionHelper.controlExportPermission(exportResult.item2, this.getView());
            this.getView().download(exportResult.item2);
        } else {
            showErrMessage(Collections.singletonList(exportResult.item2));
        }
    }

    /**
     * 获取导出表头信息
     * @return PlanChangeHeader
     */
    private PlanChangeHeader getExportHeader() {
        // The three fixed amounts always come first, so user-chosen references can only add
        // columns after them.
        List<PlanChangeReferIndex> referIndexs = new ArrayList<>();
        // 必选参考项：当前计划金额、调整金额、调整后金额
        referIndexs.add(PlanChangeReferIndex.CURRENTPLANAMT);
        referIndexs.add(PlanChangeReferIndex.ADJUSTAMT);
        referIndexs.add(PlanChangeReferIndex.AFTERADJUSTAMT);
        // 追加用户勾选的调整参考项
        Object  adjustRefer = this.getModel().getValue("adjustreference");
        if(EmptyUtil.isNoEmpty(adjustRefer)) {
            // The reference field holds comma-separated codes, e.g. a value "x,y" adds two items
            // after the three fixed ones; blank parts are skipped.
            String[] refers = adjustRefer.toString().split(",");
            for (String refer : refers) {
                if(EmptyUtil.isNoEmpty(refer.trim())) {
                    referIndexs.add(PlanChangeReferIndex.findRefer(refer));
                }
            }
        }
        PlanChangeHeader changeHeader= new PlanChangeHeader();
        changeHeader.setReferIndexS(referIndexs);
        // The switch value is copied as is, so a null value reaches the header as null.
        Boolean showAdjustSubjects = (Boolean)this.getModel().getValue("showadjustsubjects");
        changeHeader.setShowAdjustSubjects(showAdjustSubjects);
        return changeHeader;
    }

    /**
     * 页面数据绑定完成之后
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 1. 初始化卡片数据及表头参数
        boolean initAdjustParamInfoResult = this.initAdjustParamInfo();
        //如果加载数据失败，则后面逻辑不执行
        if(!initAdjustParamInfoResult){
            return;
        }
        // 2. 加载主附表数据，需在 rowAndColVisible 之前执行
        Long adjustId = Optional.ofNullable(getModel().getDataEntity().getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
        // With an empty card entry, getReportId falls back to the first original report id;
        // otherwise it uses the selected card's report.
        Long reportId = this.getReportId();
        // Loads the adjustment data of this bill and report into the page cache for this page id.
        // Visibility and meta hiding later read what this load leaves there.
        this.getOrCreateReportController().load(adjustId, reportId, this.getView().getPageId());
        // 3. 设置附表卡片的默认选中项
        this.selectDefaultCard(true, new int[0]);

        // 4. 根据原始报表主键带出计划调整单字段
        String originalReportIds = (String) getModel().getValue("originalreportids");
        // originalreportids is a comma list of long ids, e.g. "11,12" queries two reports. Their
        // bill numbers are joined with ";" into reportplanadjustbill.
        if(StringUtils.isNotBlank(originalReportIds)) {
            Object[] originalReportIdArr= Arrays.stream(originalReportIds.split(",")).map(Long::valueOf).toArray();
            DynamicObjectCollection originalReportDyColl = QueryServiceHelper.query("fpm_report", String.join(",", "id", "billno"), new QFilter[]{new QFilter("id", "in", originalReportIdArr)});
            getModel().setValue("reportplanadjustbill", originalReportDyColl.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.joining(";")));
        }
        // Must run after the load, because rowAndColVisible returns early when the page cache
        // holds no serialized data manager.
        this.lockAdjustRollPeriodSwitchIfNeed();
        this.rowAndColVisible();
        this.hideRowByMeta();
        // 过滤面板默认不展示
        this.getView().setVisible(Boolean.FALSE, new String[]{"filterflex"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every control registered through addClickListeners arrives here, including keys that no
        // case handles.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            // Both refresh controls only recompute hidden rows and columns from the cached data;
            // they do not reload the report.
            case "refreshreport":
            case "refreshimg":
                rowAndColVisible();
                hideRowByMeta();
                break;
            case "openfilter":
                // 收起过滤或展开过滤
                Label label = getView().getControl("openfilter");
                // The cached label text drives the toggle. An empty value or the expand text shows
                // the panel and switches the label to the collapse text; any other value hides the
                // panel and switches the label back to the expand text.
                String openFilter = (String) getView().getPageCache().get("open_filter");
                String open = ResManager.loadKDString("展开过滤", "ReportPlanSumPlugin_4", "tmc-fpm-formplugin", new Object[0]);
                String close = ResManager.loadKDString("收起过滤", "ReportPlanSumPlugin_5", "tmc-fpm-formplugin", new Object[0]);
                if (EmptyUtil.isEmpty(openFilter) || open.equals(openFilter)) {
                    openFilter = close;
                    getView().setVisible(Boolean.TRUE, new String[]{"filterflex"});
                } else {
                    openFilter = open;
                    getView().setVisible(Boolean.FALSE, new String[]{"filterflex"});
                }
                label.setText(openFilter);
                getView().getPageCache().put("open_filter", openFilter);
                break;
        }
    }

    private void saveAndRefresh(boolean refreshReport) {
        // 暂存状态下将单据头数据转换为调整记录并保存
        if (this.checkRequire()) {
            this.convertHeadAndDoSave();
        }
        // With refreshReport false, switchParamLoadChangeReport returns at once, so only the
        // header save takes effect.
        this.switchParamLoadChangeReport("", refreshReport);
    }

    /**
     * True only when billstatus equals the STAGE number. It gates every header save done through
     * convertHeadAndDoSave in this class.
     */
    private boolean checkRequire() {
        String status = (String) this.getModel().getDataEntity().get("billstatus");
        if (!Objects.equals(status, BillStatus.STAGE.getNumber())) {
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read, so multi-row changes are treated by
        // their first row.
        Object newValue = changeData[0].getNewValue();
        changeData[0].getOldValue();
        switch (changeKey) {
            case "adjustreference":
                // A null value becomes an empty string, which splits into a set holding one empty
                // code.
                String newVal = (String) Optional.ofNullable(newValue).map(o -> o.toString()).orElseGet(() -> "");
                Set<String> newSets = Arrays.stream(newVal.split(",")).collect(Collectors.toSet());
                // 勾选调整后可用额时，同时带出锁定金额和实占总额
                if (EmptyUtil.isNoEmpty(newSets) && newSets.contains(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue())) {
                    // Choosing the adjusted-available item also adds the lock and real amount
                    // items. The set is rejoined from a hash set, so the stored code order may
                    // differ from what the user picked.
                    newSets.add(PlanChangeReferIndex.LOCKAMT.getValue());
                    newSets.add(PlanChangeReferIndex.REALAMT.getValue());
                    getModel().setValue("adjustreference", newSets.stream().collect(Collectors.joining(",")));
                }
                // Reference changes only affect display, so the bill is not marked as changed.
                this.getModel().setDataChanged(false);
                break;
            case "showadjustsubjects":
                // showAdjustSubject may revert the switch or recompute visibility itself. It
                // returns true only when the visibility work below is still needed.
                if (showAdjustSubject(e)) {
                    this.rowAndColVisible();
                    this.hideRowByMeta();
                }
                break;
            case "adjustrollperiod":
                // Toggling roll-period adjustment saves the header in the saveable status, so the
                // change record carries the new flag, then reloads the report with it.
                this.saveAndRefresh(true);

                this.rowAndColVisible();
                this.hideRowByMeta();
                break;
            // Changing a page member or detail period saves the header and reloads the report for
            // the new selection. The dirty flag is then cleared because these fields only choose
            // what is shown.
            case "custompagemember1":
            case "custompagemember2":
            case "detailperiod":
                this.saveAndRefresh(true);

                this.rowAndColVisible();
                this.hideRowByMeta();
                this.getModel().setDataChanged(false);
                break;
            // Display-only and filter fields are excluded from dirty tracking, so changing them
            // never prompts to save.
            case "reportplanadjustbill":
            case "amountunit":
            case "cardreportname":
            case "cardreportnumber":
            case "cardreportid":
            case "filter_col_01":
            case "filter_col_02":
            case "filter_row_01":
            case "filter_row_02":
                this.getModel().setDataChanged(false);
                break;
        }

    }


    /**
     * 新建数据
     *
     * @param e
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // Without show parameters, the platform's default new data is kept.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (Objects.isNull(formShowParameter)) {
            return;
        }
        // The report_id custom parameter is used as the id of a stored fpm_reportplan_adjust
        // record. That whole record replaces the new data, so the form shows the stored bill.
        Long recordId = (Long) formShowParameter.getCustomParam("report_id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(recordId, "fpm_reportplan_adjust");
        String originalReportIds = dynamicObject.getString("originalreportids");
        if(StringUtils.isNotBlank(originalReportIds)) {
            Object[] originalReportIdArr= Arrays.stream(originalReportIds.split(",")).map(Long::valueOf).toArray();
            DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_report", String.join(",", "id", "billno"), new QFilter[]{new QFilter("id", "in", originalReportIdArr)});
            // Bill numbers are written only when at least one listed report still exists;
            // otherwise reportplanadjustbill keeps its stored value.
            if(dynamicObjects.length > 0) {
                dynamicObject.set("reportplanadjustbill", Arrays.stream(dynamicObjects).map(dy -> dy.getString("billno")).collect(Collectors.joining(";")));
            }
        }
        e.setDataEntity(dynamicObject);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only forms opened with param_from_link_search_child set to true rebuild their cards and
        // header here; other new forms do this in afterBindData.
        if(Objects.equals(this.getView().getFormShowParameter().getCustomParam("param_from_link_search_child"), true)) {
            this.initAdjustParamInfo();
        }
    }

    /**
     * 计划报表选择完毕，回显报表下相关的页面维度信息
     *
     * @param reportCalcVals 报表页面维度下拉框
     * @param isChange       true -> 报表选择 发生变更
     */
    public void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate) {
        // Org page dimensions are skipped and the rest are numbered from 1 in template order. For
        // example, page dimensions [ORG, A, B] map custompagemember1 to A and custompagemember2 to
        // B.
        Map<String, TemplateDim> mapper = new HashMap<>(16);
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        int count = 1;
        for (int i = 0; i < pageDimList.size(); i++) {
            TemplateDim templateDim = pageDimList.get(i);
            if (templateDim.getDimType() == DimensionType.ORG) {
                continue;
            }
            String pageDimSign = String.format("custompagemember%s", count++);
            mapper.put(pageDimSign, templateDim);
        }
        // Both member controls start hidden and become visible only when a calc value falls within
        // their dimension's scope.
        getView().setVisible(false, "custompagemember1", "custompagemember2");
        for (ReportCalcVal reportCalcVal : reportCalcVals) {
            // Each calc value is taken as a member id and tried against every mapped scope. The
            // first scope that contains it receives the value, and the loop stops.
            Long id = Long.valueOf(reportCalcVal.getValue().toString());
            Set<Entry<String, TemplateDim>> entrys = mapper.entrySet();
            for (Entry<String, TemplateDim> entry : entrys) {
                String sign = entry.getKey();
                List<Long> ids = entry.getValue().getMemberScope();
                DynamicObject reportorg = (DynamicObject) this.getModel().getValue("reportorg");
                if (ids.contains(id)) {
                    // 与报表组织相同的成员不显示
                    boolean bool = id.compareTo(Long.valueOf(reportorg.getPkValue().toString())) == 0;
                    // A member equal to the report org is still set on the control, but the
                    // control stays hidden.
                    this.getView().setVisible(!bool, new String[]{sign});
                    BasedataEdit control = getControl(sign);
                    control.setCaption(new LocaleString(entry.getValue().getDimensionName()));
                    // When the report changed, the value is set without a property-changed event.
                    // This avoids the save and reload that propertyChanged runs for
                    // custompagemember fields, whereas plain setValue would trigger them.
                    if (isChange) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), sign, id);
                    } else {
                        this.getView().getModel().setValue(sign, id);
                    }
                    this.getModel().setDataChanged(false);
                    break;
                }
            }
        }
        // Cached for registerListener, which rebuilds the page-member F7 filters from this mapping
        // and system id on later requests.
        this.getView().getPageCache().put("page_dim_mapping_cache", FpmSerializeUtil.serialize(mapper));
        getView().getPageCache().put("system_id_cache", reportTemplate.getSystemId().toString());
    }

    /**
     * 获取参考项
     *
     * @return PlanChangeHeader
     */
    public PlanChangeHeader getReferIndex() {
        // All reference amounts are always requested from the controller, whatever the user chose.
        // loadAdjustReferHideCols later hides the columns that were not chosen.
        List<PlanChangeReferIndex> referIndexs = new ArrayList<>();
        referIndexs.add(PlanChangeReferIndex.CURRENTPLANAMT);
        referIndexs.add(PlanChangeReferIndex.ADJUSTAMT);
        referIndexs.add(PlanChangeReferIndex.AFTERADJUSTAMT);
        referIndexs.add(PlanChangeReferIndex.PLANAMT);
        referIndexs.add(PlanChangeReferIndex.LOCKAMT);
        referIndexs.add(PlanChangeReferIndex.REALAMT);
        referIndexs.add(PlanChangeReferIndex.AVAILABLEAMT);
        referIndexs.add(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT);
        PlanChangeHeader changeHeader = new PlanChangeHeader();
        changeHeader.setReferIndexS(referIndexs);
        // 明细期间信息
        DynamicObjectCollection detailPeriods = (DynamicObjectCollection) this.getModel().getDataEntity().get("detailperiod");
        if (EmptyUtil.isNoEmpty(detailPeriods)) {
            // Each detail-period row is a multi-select entry whose fbasedataid.id is the period
            // id. Null rows are dropped before mapping.
            List<Long> detailPeriodIds = (List<Long>) detailPeriods.stream().filter(Objects::nonNull)
                    .map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
            changeHeader.setDetailPeriods(detailPeriodIds);
        }
        Boolean showAdjustSubjects = (Boolean) this.getModel().getValue("showadjustsubjects");
        changeHeader.setShowAdjustSubjects(showAdjustSubjects);
        return changeHeader;
    }

    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    public void refreshBook(Book book) {
        // A null book means the controller found nothing to show, so an error is shown and the
        // grid is left untouched.
        if (null == book) {
            String msg = ResManager.loadKDString("当前计划调节表无数据，无法加载预览。", "ReportPlanAdjustPlugin_0", "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(msg));
            return;
        }
        // 标记出来调整、调整后可用、调整后金额 所在col
        this.markFlagOfCol(book);
        // 上次缓存的最大行列
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxrow_cache", Integer.class)).map(o -> o).orElseGet(() -> 0);
        // The previous max row and column, or 0 when none are cached, are expanded into index
        // lists and passed with the book to the initialization command chain.
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxcol_cache", Integer.class)).map(o -> o).orElseGet(() -> 0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(this.getSpreadCommandInvoker(), book);
        spreadCommand.execCommand();
        // 根据调整科目背景色判断是否存在调整项
        List<Cell> cacheCells = book.getSheet().getCellList();
        // The sheet counts as having adjusted subjects when any data-dimension amount cell carries
        // the fixed adjustment background colour. showAdjustSubject reads this flag to allow or
        // refuse the switch.
        boolean existAdjustSubjects = cacheCells.stream().filter(Objects::nonNull)
                .filter(cell -> cell.getCellDimType() == CellDimTypeEnum.DATADIMS)
                .filter(cell -> cell.getCellType() == CellTypeEnum.AMOUNT)
                .anyMatch(cell -> Objects.equals(cell.getStyleInfo().getBkc(), "#DFE6FA"));
        FpmPageCacheHelper.setCacheData(getView(), "exist_adjust_subject_cache", existAdjustSubjects);
        // 缓存当前表格的最大行列
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxrow_cache", book.getSheet().getRows().stream().max(Integer::compareTo).get());
        // Requires at least one row and one column index in the sheet. These maxima become the
        // baseline for the next refreshBook and for cellValueUpdate.
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxcol_cache", book.getSheet().getCols().stream().max(Integer::compareTo).get());
    }

    public void updateCell(List<Cell> cells) {
        // Sends the given cells to the spread through UpdateCellInfoGenerator. The constructor
        // flags differ from setSpreadF7Item's call only in the last argument.
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, true).generatorChain(this.getSpreadCommandInvoker(), cells);
        spreadCommand.execCommand();
    }

    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        super.cellValueUpdate(events);
        // Cell types and values are judged from the cached data source, not from the event, so the
        // client cannot change a cell's type by sending a value.
        CellDataSource cellDataSource = this.getCellDataSource();
        // 去掉超出数据源范围的单元格事件
        events.removeIf(cellEvent -> !cellDataSource.checkBounds(cellEvent.getCell().getRow(), cellEvent.getCell().getCol()));
        // F7、下拉、多类型控件单元格走复制逻辑
        List<Cell> copyDataBaseCellSources = events.stream().filter(Objects::nonNull)
                .filter(o -> {
                    // A cached F7, drop-down or multi-type cell sends its edit to copy with the
                    // raw new value. Events whose cell is missing from the source are excluded
                    // from copying.
                    Cell srcCell = cellDataSource.getCell(o.getCell().getRow(), o.getCell().getCol());
                    if (EmptyUtil.isEmpty(srcCell)) {
                        return false;
                    }
                    CellTypeEnum srcType = srcCell.getCellType();
                    return srcType == CellTypeEnum.F7WIDGET
                            || CellTypeEnum.DOWNBOXWIDGET == srcType
                            || CellTypeEnum.MUTITYPEWIDGET == srcType;
                }).map(o -> new Cell(o.getCell().getRow(), o.getCell().getCol(), o.getNewValue()))
                .collect(Collectors.toList());
        String copySuccessMsg = "";
        if (EmptyUtil.isNoEmpty(copyDataBaseCellSources)) {
            // Widget cells are handed to the controller as one batch, and a success text is
            // prepared in case nothing else changes.
            this.getOrCreateReportController().copy(copyDataBaseCellSources);
            String operateName = ResManager.loadKDString("更新单元格", "ReportPlanPlugin_27", "tmc-fpm-formplugin", new Object[0]);
            copySuccessMsg = String.format(ResManager.loadKDString("%1$s成功。", "ReportPlanPlugin_28", "tmc-fpm-formplugin", new Object[0]), operateName);
        }
        // Unboxed directly, so both max keys must already be cached; refreshBook stores them after
        // each load.
        int maxRow = (Integer) FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxrow_cache", Integer.class);
        int maxCol = (Integer) FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxcol_cache", Integer.class);
        List<CellUpdateResult> cellUpdateResults = new ArrayList<>(events.size());
        for (CellValueEvent event : events) {
            // Cells absent from the data source only widen the stored bounds. For example, an edit
            // at row 40 with a cached max row of 35 stores 40.
            Cell originCell = cellDataSource.getCell(event.getCell().getRow(), event.getCell().getCol());
            if (EmptyUtil.isEmpty(originCell)) {
                // 数据源中不存在的单元格，只记录最大行列
                maxRow = event.getCell().getRow() < maxRow ? maxRow : event.getCell().getRow();
                maxCol = event.getCell().getCol() < maxCol ? maxCol : event.getCell().getCol();
                continue;
            }
            // Widget cells were already handled by copy above. Summary cells are derived values,
            // so they are not updated from here either.
            CellTypeEnum cellType = originCell.getCellType();
            // 控件类单元格和汇总单元格不在此更新
            if (cellType == CellTypeEnum.F7WIDGET || CellTypeEnum.DOWNBOXWIDGET == cellType || CellTypeEnum.MUTITYPEWIDGET == cellType || originCell.isSummary()) {
                continue;
            }
            try {
                // Each update result carries either an error message or the cell to pass on to the
                // controller.
                CellUpdateResult updateCellInfo = CellValueUpdateFactory.createCellValueUpdateInstance(event, originCell).update();
                cellUpdateResults.add(updateCellInfo);
            } catch (Exception e) {
                // Any failure aborts the whole batch as a business exception with the same
                // message. Nothing reaches the controller and the bounds are not stored.
                throw new KDBizException(e.getMessage());
            }
        }
        // 展示校验失败的信息
        List<String> failureMsgs = cellUpdateResults.stream().filter(Objects::nonNull).filter(o -> EmptyUtil.isNoEmpty(o.getErrMsg()))
                .map(CellUpdateResult::getErrMsg).collect(Collectors.toList());
        // Only results with a non-empty error message are shown, through showErrMessage.
        this.showErrMessage(failureMsgs);
        // Cells from every non-null result, including those that also reported an error, are
        // collected for the controller.
        List<Cell> updateCells = cellUpdateResults.stream().filter(Objects::nonNull).map(CellUpdateResult::getCell)
                .collect(Collectors.toList());
        // When value updates exist, the success text prepared for pasted widgets is not shown.
        if (EmptyUtil.isNoEmpty(updateCells)) {
            this.getOrCreateReportController().update(updateCells);
        } else if (EmptyUtil.isNoEmpty(copySuccessMsg)) {
            // 纯粹的粘贴成功时候提示
            this.showSuccessMessage(copySuccessMsg);
        }
        // 无论是否发生变化，最大行列需要更新
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxrow_cache", maxRow);
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxcol_cache", maxCol);
    }

    /**
     * 页面释放时释放报表控制器
     *
     * @param e
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Called even if no controller was created yet, in which case one is built just to be
        // released.
        this.getOrCreateReportController().release();
    }

    /**
     * 表单关闭时子表回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        // F7 list closed. Only the first selected primary key is used, and an empty selection
        // leaves the cell unchanged.
        if ("spreadjs_f7winclose_callback".equals(key)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            if (returnData == null || returnData.size() == 0) {
                return;
            }
            // The list's primary keys must be Long values, because the value is cast directly.
            Long id = (Long) returnData.getPrimaryKeyValues()[0];
            // The target position comes from cell_pagecache, which spreadF7Click writes when it
            // opens the list.
            Cell currCell = FpmSerializeUtil.deserialize(this.getPageCache().get("cell_pagecache"), Cell.class);
            CacheCell cell = this.getCellDataSource().getCell(currCell.getRow(), currCell.getCol());
            // The cell's widget value names the entity that is queried for the selected record's
            // name.
            DynamicObject selectDataDy = QueryServiceHelper.queryOne(cell.getWidgetValue().toString(), "id,name", new QFilter("id", "=", id).toArray());
            // The cached cell gets the name as its display value and the id as both its new and
            // current value before it is sent to the controller.
            cell.setDisplayValue(selectDataDy.getString("name"));
            cell.setNewValue(id);
            cell.setValue(id);
            this.getOrCreateReportController().update(Collections.singletonList(cell));
        }

        // The rule-check notify form has closed. Its return map must hold dataVerifyResult as a
        // JSON array of notify records.
        if("dataverify".equals(key)) {
            Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
            if(CollectionUtils.isEmpty(returnData)) {
                return;
            }
            String dataVerifyResult = returnData.get("dataVerifyResult").toString();
            List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);
            if(CollectionUtils.isEmpty(notifyDTOList)) {
                return;
            }
            // Notices that did not come from a commit never lead to a submit.
            boolean commit = notifyDTOList.stream().anyMatch(ReportVerifyRuleNotifyDTO::getFromCommit);
            if(!commit) {
                return;
            }
            // Any notice whose check effect is DISABLE blocks the submit. Otherwise the header is
            // saved and submit is invoked directly.
            boolean anyMatch = notifyDTOList.stream().anyMatch(item -> ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(item.getCheckEffect().getCode()));
            if(!anyMatch) {
                this.convertHeadAndDoSave();
                OperationResult submitOpResult = this.getView().invokeOperation("submit");
                // After a successful submit, the cards are rebuilt with the first card selected;
                // after a failure, the current card is kept. Report data is not reloaded in either
                // case.
                if(submitOpResult.isSuccess()) {
                    this.updateCardView(false, true);
                } else {
                    this.updateCardView(false, false);
                }
            }
        }
    }

    /**
     * 删除明细时触发的事件
     *
     * @param event 需要删除的行信息
     */
    @Override
    public void deleteRows(AskExecuteEvent event) {
        super.deleteRows(event);
        // Row indexes arrive zero-based and are shown one-based, e.g. [0,3] appears as "1,4".
        List<Integer> rows = (List<Integer>) event.getParams();
        String rowsStr = rows.stream().map(o -> String.format("%s", o + 1))
                .collect(Collectors.joining(","));
        // The whole event is cached so that confirmCallBack can replay it to the controller when
        // the user answers yes.
        this.getView().getPageCache().put("deleteRows", FpmSerializeUtil.serialize(event));
        this.getView().showConfirm("", String.format(ResManager.loadKDString("表头行不能删除，确定删除%s行吗？", "ReportPlanPlugin_7", "tmc-fpm-formplugin", new Object[0]), rowsStr), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("deleteRows", this));
    }

    /**
     * 确认框关闭后按用户选择执行操作
     *
     * @param event 操作确认框接口信息，包含选择结果
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Yes on the delete confirm hands the cached row event to the controller; any other answer
        // leaves the cached event unused.
        if ("deleteRows".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            AskExecuteEvent askEvent = FpmSerializeUtil.deserialize(this.getView().getPageCache().get("deleteRows"), AskExecuteEvent.class);
            this.getOrCreateReportController().deleteRows(askEvent);
        }
        // Yes on the submit confirm starts dataverifysubmit, whose pre-operation step runs checks,
        // save and submit.
        if(Objects.equals(callBackId, "submit") && MessageBoxResult.Yes.equals(result)) {
            this.getView().invokeOperation("dataverifysubmit");
        }
        // Yes on audit sets confirmAudit to 1, which beforeDoOperation resets during the audit.
        // The cards are then rebuilt with the first card selected, without reloading the report.
        if(Objects.equals(callBackId, "audit") && MessageBoxResult.Yes.equals(result)) {
            this.getView().getPageCache().put("confirmAudit", "1");
            this.getView().invokeOperation("audit");
            this.updateCardView(false, true);
        }
        // 提示调整后可用金额校验结果时，点击确定继续提交
        if (Objects.equals(callBackId, "submit_after_checked_available_amt")&& MessageBoxResult.Yes.equals(result)) {
            submitAndRefresh();
        }
    }

    private void updateCardView(boolean isRefreshReport, boolean resetSelectedCard) {
        // Only a null id string skips the rebuild; an empty string yields an empty id list and
        // query.
        Optional<String> originReportIdsOP = Optional.ofNullable((String)this.getModel().getDataEntity().getString("originalreportids"));
        if(!originReportIdsOP.isPresent()) {
            return;
        }
        String reportIds = originReportIdsOP.get();
        // Every comma part must parse as a long, e.g. "11,12" gives [11, 12].
        List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ? Collections.emptyList() : (List) Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report", String.join(",", ReportProp.loadAdjustBillReportCardProps()), new QFilter[]{new QFilter("id", "in", originalReportIdList)});
        // resetSelectedCard decides whether the first card is forced or the current selection is
        // kept.
        this.initCardEntryEntityAndGetDefaultReport(reportDyColl, resetSelectedCard);
        // The report reloads only when isRefreshReport is true; the submit paths pass false.
        this.switchParamLoadChangeReport("", isRefreshReport);
    }


    public void spreadF7Click(int row, int col) {
        // Clicks outside cached cells do nothing.
        Cell cell = getCellDataSource().getCell(row, col);
        if (cell == null) {
            return;
        }
        // The widget value is the entity key of the base data to list. With no key, no list is
        // opened.
        String billSign = Optional.ofNullable(cell.getWidgetValue()).map(o -> o.toString()).orElseGet(() -> null);
        if(EmptyUtil.isEmpty(billSign)) {
            return;
        }
        // The list's close returns to closedCallBack under spreadjs_f7winclose_callback, which
        // fills the chosen record back into the cell.
        ListShowParameter spreadJSF7ListForm = ShowFormHelper.createShowListForm(billSign, false);
        CloseCallBack callBack = new CloseCallBack(this, "spreadjs_f7winclose_callback");
        spreadJSF7ListForm.setCloseCallBack(callBack);
        List<QFilter> filters = spreadJSF7ListForm.getListFilterParameter().getQFilters();
        // 设置基础资料筛选条件
        List<QFilter> f7Filters = ((PlanChangeManageController) this.getOrCreateReportController()).getF7Filter(row, col, null);
        // Bank category and business partner are exempt. Any other entity must expose both a name
        // and a number property; otherwise the always-false filter 1 != 1 is added and the list
        // opens empty.
        if (!Arrays.asList(DetailDimType.BANK_CATE.getExtVal(), DetailDimType.BUSINESS_PARTNER.getExtVal()).contains(billSign)) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(billSign);
            String nameProperty = basedataEntityType.getNameProperty();
            String numberProperty = basedataEntityType.getNumberProperty();
            if(StringUtils.isEmpty(nameProperty) || StringUtils.isEmpty(numberProperty)) {
                f7Filters.add(new QFilter("1", "!=", 1));
            }
        }
        // The controller's filters for this cell are added to the list's own filters, not used in
        // their place.
        filters.addAll(f7Filters);
        this.getView().showForm(spreadJSF7ListForm);
        // 缓存当前单元格位置，回调时据此回填
        Cell finalCell = new Cell();
        finalCell.setRow(row);
        finalCell.setCol(col);
        // Written after showForm, but it is read only when the list closes, so the callback still
        // finds the position.
        this.getPageCache().put("cell_pagecache", FpmSerializeUtil.serialize(finalCell));
    }

    /**
     * 基础数据控件下拉事件，用于即时显示下拉
     *
     * @param args 下拉事件参数
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Lookups on cells missing from the cache send nothing back.
        Cell cell = getCellDataSource().getCell(args.getR(), args.getC());
        if (cell == null) {
            return;
        }
        CellTypeEnum cellType = cell.getCellType();
        // Stays null for cell types other than F7, drop-down and multi-type, so the client then
        // receives null data.
        List<Object> params = null;
        if (cellType == CellTypeEnum.F7WIDGET) {
            Object billSign = cell.getWidgetValue();
            if (billSign == null || billSign.toString().isEmpty()) {
                return;
            }
            // F7 cells query base data matching the typed text, at most 20 rows.
            params = queryBaseDataInfo(billSign, args);
        } else if (cellType == CellTypeEnum.DOWNBOXWIDGET || cellType == CellTypeEnum.MUTITYPEWIDGET) {
            // 其他类型下拉类型 ：下拉框/多项类型
            Map<String, Object> comboxValues = (Map<String, Object>) cell.getWidgetValue();
            // Drop-down and multi-type widgets store a map of key to value. Each entry becomes
            // [value, value, key], the same three-slot layout used for base-data rows.
            Set<Entry<String, Object>> entries = comboxValues.entrySet();
            params = new ArrayList<>(comboxValues.size());
            for (Entry<String, Object> entry : entries) {
                List<Object> param = new ArrayList<>();
                param.add(entry.getValue());
                param.add(entry.getValue());
                param.add(entry.getKey());
                params.add(param);
            }
        }
        // Row and column go back with the data, so the client can show the list at the cell that
        // asked for it.
        Map<String, Object> f7Params = new HashMap<>();
        f7Params.put("data", params);
        f7Params.put("r", args.getR());
        f7Params.put("c", args.getC());
        IClientViewProxy iClientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        iClientViewProxy.invokeControlMethod(this.getSpreadKey(), "setLookupData", new Object[]{f7Params});
    }

    /**
     * 查询基础资料下拉数据，每项为 [id, 编码, 名称]，最多20条
     *
     * @param billSign 基础资料标识
     * @param args     下拉事件参数
     * @return 下拉数据
     */
    private List<Object> queryBaseDataInfo(Object billSign, LookUpDataArgs args) {
        // Each row is a three-element list of id, number and name; an empty list means no matches
        // or unusable metadata.
        List<Object> result = new ArrayList<>(20);
        String nameProperty = "name";
        String numberProperty = "number";
        // Bank category and business partner keep the fixed name and number properties. Other
        // entities take them from their metadata.
        if (!Arrays.asList(DetailDimType.BANK_CATE.getExtVal(), DetailDimType.BUSINESS_PARTNER.getExtVal()).contains(billSign)) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(billSign.toString());
            nameProperty = basedataEntityType.getNameProperty();
            numberProperty = basedataEntityType.getNumberProperty();
        }
        // An entity lacking either property yields an empty list instead of a query.
        if (StringUtils.isEmpty(nameProperty) || StringUtils.isEmpty(numberProperty)) {
            return result;
        }
        // The typed text, trimmed, goes to the controller, which builds the search filters for
        // this cell.
        List<QFilter> f7Filters = ((PlanChangeManageController) this.getOrCreateReportController()).getF7Filter(args.getR(), args.getC(), args.getValue().trim());
        // fpm_member results are ordered by sortcode; other entities use no order.
        String orderBy = Objects.equals("fpm_member", billSign) ? "sortcode" : "";
        DynamicObjectCollection elements = QueryServiceHelper.query(billSign.toString(), String.join(",", "id", nameProperty, numberProperty), f7Filters.toArray(new QFilter[0]), orderBy, 20);
        for (DynamicObject element : elements) {
            List<Object> param = new ArrayList<>(3);
            param.add(element.getString("id"));
            param.add(element.getString(numberProperty));
            param.add(element.getString(nameProperty));
            result.add(param);
        }
        return result;
    }

    /**
     * F7选择后回填单元格
     *
     * @param arg F7回填的项
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // When both name and number are empty, nothing is filled back.
        if (EmptyUtil.isEmpty(arg.getName()) && EmptyUtil.isEmpty(arg.getNumber())) {
            return;
        }
        Cell cell = new Cell();
        cell.setRowAndCol(arg.getR(), arg.getC());
        cell.setDisplayValue(arg.getName());
        // id 为 0 时使用编码作为值
        Object value = arg.getId();
        // An id of 0 means the item has no base-data id, so its number is stored instead; e.g. id
        // 0 with number X stores X. The id must parse as a long.
        value = !Long.valueOf(value.toString()).equals(0L) ? value : arg.getNumber();
        cell.setNewValue(value);
        cell.setValue(value);
        // The controller is updated before the spread is redrawn, so the refresh shows the stored
        // value.
        this.getOrCreateReportController().update(Collections.singletonList(cell));
        // 刷新单元格信息
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, false).generatorChain(getSpreadCommandInvoker(), Collections.singletonList(cell));
        spreadCommand.execCommand();
    }


    /**
     * 获取或创建计划调整控制器
     *
     * @return IPlanChangeManageController
     */
    protected IPlanChangeManageController getOrCreateReportController() {
        if (null == planChangeManageController) {
            planChangeManageController = new PlanChangeManageController(this, this);
        }
        return planChangeManageController;
    }

    /**
     * 初始化附表卡片数据、表头参数、调整参考项及工具栏和右键菜单
     *
     * @return 是否加载到原始报表
     */
    private boolean initAdjustParamInfo() {
        DynamicObject defaultReportDy = null;
        // Only a null value is treated as absent here; an empty string is handled in the next
        // step.
        Optional<String> originReportIdsOP = Optional.ofNullable((String)this.getModel().getDataEntity().getString("originalreportids"));
        DynamicObjectCollection reportDyColl = null;
        if(originReportIdsOP.isPresent()) {
            String reportIds = originReportIdsOP.get();
            // An empty string gives an empty list; otherwise every comma part must parse as a
            // long.
            List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ? Collections.emptyList() : (List) Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            reportDyColl = QueryServiceHelper.query("fpm_report", String.join(",", ReportProp.loadAdjustBillReportCardProps()), new QFilter[]{new QFilter("id", "in", originalReportIdList)});

        }
        // Both missing ids and ids with no matching report end here with an error. afterBindData
        // then stops before loading.
        if (reportDyColl == null || reportDyColl.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("没有默认的主表", "ReportPlanAdjustPlugin_3", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }
        // resetSelectedCard true forces the first card, which is the main report after sorting.
        defaultReportDy = this.initCardEntryEntityAndGetDefaultReport(reportDyColl, true);
        // 报表类型存在明细报表类型时才显示明细期间
        getView().setVisible(false,new String[]{"detailperiod"});
        // reporttype and its orgreporttype must be non-null. A blank orgreporttype keeps the
        // detail-period field hidden.
        DynamicObject reportType = (DynamicObject) this.getModel().getValue("reporttype");
        String detailReportType = reportType.getString("orgreporttype");
        if(EmptyUtil.isNoEmpty(detailReportType.trim())){
            getView().setVisible(true,new String[]{"detailperiod"});
        }
        // The amount unit, rate table name and rate date are copied from the main report without
        // marking the bill changed. The amount unit field is locked.
        String amount = defaultReportDy.getString("template.amountunit");
        this.getView().setEnable(false, "amountunit");
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "amountunit", amount);
        // 表头参数取自默认报表
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "exratetable", defaultReportDy.getString("exratetable.name"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "exchangeratedate", defaultReportDy.getDate("exchangeratedate"));
        ComboEdit referIndex = getView().getControl("adjustreference");
        List<ComboItem> referIndexItems = new ArrayList<>(16);
        // The status read here filters the reference choices and also drives the adjusted-subjects
        // switch below.
        String status = (String) getModel().getDataEntity().get("billstatus");
        for (PlanChangeReferIndex refer : PlanChangeReferIndex.getIsChoiceReferIndex()) {
            // 审核状态下只保留“指标预算”
            if (BillStatusEnum.AUDIT.getValue().equals(status) && refer != PlanChangeReferIndex.PLANAMT) {
                continue;
            }
            ComboItem comboItem = new ComboItem(new LocaleString(refer.getName()), refer.getValue());
            referIndexItems.add(comboItem);
        }
        referIndex.setComboItems(referIndexItems);
        String templateType = defaultReportDy.getString("template.templatetype");
        // The status is passed as both values with switchCard false. A submitted bill therefore
        // has its switch set to true on bind.
        controlShowAdjustSubjectsFieldVisible(status, status, false);
        // Detail templates get the delete-rows item in addition to the standard toolbar and
        // context menu.
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            // 明细表增加右键菜单中的 “删除行”
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
        }
        ISpreadCommand spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems).generatorChain(this.getSpreadCommandInvoker());
        spreadCommand.execCommand();
        return true;
    }


    /**
     * 将计划调整单的报表设置到卡片中显示，可以设置是否重置卡片的选中项
     * @param reportDyColl 需要展示卡片的报表集合
     * @param resetSelectedCard 是否需要重置默认选中卡片
     * @return 默认报表（主计划表）
     */
    private DynamicObject initCardEntryEntityAndGetDefaultReport(DynamicObjectCollection reportDyColl, boolean resetSelectedCard) {
        CardEntry cardEntry = (CardEntry) this.getControl("card_entryentity");
        // The current selection is read before the entry is cleared, so it can be restored after
        // the rebuild.
        int[] currCardEntrySelectRows = cardEntry.getSelectRows();
        Long  reportId =0L;
        int index =0;
        // The report id inside the data manager from the last load marks which card to preselect
        // when nothing is selected.
        String managerJson = (String)this.getView().getPageCache().get("adjustbill_reportdata_manager_cache");
        if (!StringUtils.isEmpty(managerJson)) {
            IReportDataManagerV2 managerV2 =  FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
            reportId = managerV2.getReportId();
        }
        DynamicObjectCollection cardEntryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("card_entryentity");
        // Rebuilds the entry from scratch, so its card order always follows the sort below.
        cardEntryEntity.clear();
        // 主计划表排在首位
        List<DynamicObject> reportList = reportDyColl.stream()
                .sorted(Comparator.comparing(ReportPlanAdjustPlugin.this::getReportScore)).collect(Collectors.toList());
        // The dirty flag is saved here and restored after the loop, so rebuilding cards never
        // marks the bill as changed.
        boolean dataChanged = this.getModel().getDataChanged();
        for (int i = 0; i < reportList.size(); i++) {
            DynamicObject report = reportList.get(i);
            DynamicObject dynamicObject = cardEntryEntity.addNew();
            dynamicObject.set("cardreportname", report.getString("name"));
            dynamicObject.set("cardreportnumber", report.getString("billno"));
            dynamicObject.set("cardreportid", report.getString("id"));
            // index ends at the sorted position of the cached report; it stays 0 when that report
            // is not among the cards.
            if (NumberUtils.equals(reportId,Long.valueOf(report.getLong("id")))) {
                index = i;
            }
        }
        this.getModel().setDataChanged(dataChanged);
        // 排序后的首个报表作为默认报表
        DynamicObject defaultReportDy = reportList.get(0);
        // The cached report's index is used only when nothing is selected, and it matters only
        // when resetSelectedCard is false.
        if (currCardEntrySelectRows.length == 0) {
            currCardEntrySelectRows = new int[]{index};
        }
        // reportList must be non-empty, because its first element becomes the default report
        // returned to the caller.
        selectDefaultCard(resetSelectedCard,currCardEntrySelectRows);
        return defaultReportDy;
    }

    /**
     * 根据参数选中卡片：需要重置或无选中行时选中首张卡片，否则选中之前选中的卡片
     * @param resetSelectedCard 是否重置默认选中
     * @param currCardEntrySelectRows 当前已选中的下标
     */
    private void selectDefaultCard(boolean resetSelectedCard, int[] currCardEntrySelectRows) {
        logger.info("每次选择时参数-resetSelectedCard[{}]-currCardEntrySelectRows[{}]", resetSelectedCard, Arrays.stream(currCardEntrySelectRows).mapToObj(Integer::valueOf).map(String::valueOf).collect((Collectors.joining( "#"))));
        // The rebuilt entry is pushed to the client before any row is selected, so the selection
        // applies to the new cards.
        this.getView().updateView("card_entryentity");
        CardEntry cardEntry = (CardEntry) this.getControl("card_entryentity");
        // Keeps the first previously selected card; otherwise the first card is selected and
        // INIT_REPORT_FIRST is marked.
        if(!resetSelectedCard && currCardEntrySelectRows.length != 0) {
            int curCardIdx = currCardEntrySelectRows[0];
            cardEntry.selectRows(curCardIdx, true);
        } else {
            // 标记首次加载，并定位到首张卡片
            getPageCache().put("INIT_REPORT_FIRST", "Y");
            cardEntry.selectRows(Integer.valueOf(0), true);
        }
    }

    /**
     * 获取卡片的排序分值，主计划表分值最低排在首个，其他报表在后
     *
     * @param report 卡片对应的报表
     * @return 排序分数
     */
    private int getReportScore(DynamicObject report) {
        // Compared as strings, so mainreportid must read as the same text as the report's id to
        // score 0. Equal scores keep query order because the sort is stable.
        if (Objects.equals(report.getString("id"), getModel().getDataEntity().getString("mainreportid"))) {
            return 0;
        }
        return 1;
    }


    /**
     * 按当前选中的报表重新加载调整数据
     * @param option "reportname":报表名称发生变化; ""：不是报表名称变化，按页面维度加载。
     * @param sameReportIdNeedRefresh 是否需要刷新
     */
    public void switchParamLoadChangeReport(String option, boolean sameReportIdNeedRefresh) {
        // An unsaved bill uses adjust id 0.
        Long adjustId = (Long) Optional.ofNullable(getModel().getValue("id")).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
        // false means the caller does not want a reload, so nothing further happens.
        if(!sameReportIdNeedRefresh) {
            return;
        }
        Long reportId = this.getReportId();
        // An empty id means there is no card and no original report, so nothing is loaded.
        if (EmptyUtil.isEmpty(reportId)) {
            return;
        }
        if (option.equals("reportname")) {
            // 切换报表时先释放原有缓存再重新加载
            this.getOrCreateReportController().release();
            // Option reportname reloads the whole report without page members, after the release
            // above.
            this.getOrCreateReportController().load(adjustId, reportId, this.getView().getPageId());
        } else {
            // Any other option reloads the same report scoped to the org and the chosen page
            // members from getPageDimMemberIds.
            this.getOrCreateReportController().load(adjustId, reportId, this.getPageDimMemberIds(), this.getView().getPageId());
        }
    }

    /**
     * 获取所有卡片的报表ID
     * @return 报表ID
     */
    private List<Long> getAllReportIds() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("card_entryentity");
        if(CollectionUtils.isEmpty(entryEntity)) {
            return Collections.emptyList();
        }
        // Ids of 0 are dropped and duplicates removed while keeping card order, so each report is
        // exported once.
        return (List<Long>) entryEntity.stream().map(dynamicObject -> dynamicObject.getLong("cardreportid"))
                .filter(id -> !NumberUtils.equalsZero(id))
                .distinct().collect(Collectors.toList());
    }

    /**
     * 获取计划表卡片选中行中的id字段
     *
     * @return 报表主键
     */
    private Long getReportId() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("card_entryentity");
        // The fallbacks run in order. With no cards, the first original id is used, e.g. "11,12"
        // gives 11, and a blank list gives 0. With no selection, or a selected card with id 0, the
        // first card's report is used.
        if (CollectionUtils.isEmpty(entryEntity)) {
            String ids = (String) getModel().getDataEntity().getString("originalreportids");
            if (StringUtils.isEmpty(ids)) {
                return 0L;
            }
            return Long.parseLong(ids.split(",")[0]);
        }
        CardEntry cardEntry = (CardEntry) getControl("card_entryentity");
        int[] selectRows = cardEntry.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return ((DynamicObject) entryEntity.get(0)).getLong("cardreportid");
        }
        Long reportId = ((DynamicObject) entryEntity.get(selectRows[0])).getLong("cardreportid");
        if (NumberUtils.equalsZero(reportId)) {
            return ((DynamicObject) entryEntity.get(0)).getLong("cardreportid");
        }
        return reportId;
    }



    /**
     * 获取页面维度选择的成员id，顺序为 报表组织、页面维度1、页面维度2
     *
     * @return 选择的页面维度信息
     */
    private List<Long> getPageDimMemberIds() {
        List<Long> pageDimS = new ArrayList<>(2);
        // The org is always first. Members 1 and 2 follow only when set, so the list holds one to
        // three ids; e.g. only member 2 set gives [org, member2].
        Long reportOrgId = this.getView().getModel().getDataEntity(true).getLong("reportorg.id");
        pageDimS.add(reportOrgId);
        Long pageMember1 =Optional.ofNullable(getModel().getDataEntity().getDynamicObject("custompagemember1"))
                .map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> null);
        if (EmptyUtil.isNoEmpty(pageMember1)) {
            pageDimS.add(pageMember1);
        }
        Long pageMember2 =Optional.ofNullable(getModel().getDataEntity().getDynamicObject("custompagemember2"))
                .map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> null);
        if (EmptyUtil.isNoEmpty(pageMember2)) {
            pageDimS.add(pageMember2);
        }
        return pageDimS;
    }

    /**
     * 将主附表头部的参数转换成为实体类对象传递至后端服务进行参数保存操作
     */
    private void convertHeadAndDoSave() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        PlanChangeRecord planChangeRecord = new PlanChangeRecord();
        // The primary key is cast to Long, so the bill must have a long key; an unsaved bill
        // yields null.
        planChangeRecord.setId((Long) dataEntity.getPkValue());
        planChangeRecord.setAdjustType((AdjustType) ITypeEnum.getByNumber(dataEntity.getString("adjusttype"), AdjustType.class));
        // The creator is the current user, not the bill's stored creator.
        planChangeRecord.setCreatorId(String.valueOf(RequestContext.get().getCurrUserId()));
        planChangeRecord.setApplyDate(dataEntity.getDate("applydate"));
        // originalreportids must be non-null and every comma part a long.
        planChangeRecord.setOriginalReportIdList(Arrays.stream(dataEntity.getString("originalreportids").split(",")).map(Long::valueOf).collect(Collectors.toList()));
        planChangeRecord.setAdjustReason(dataEntity.getString("adjustreason"));
        planChangeRecord.setAmountUnit(AmountUnit.getByNumber(dataEntity.getString("amountunit")));
        planChangeRecord.setAdjustRollPeriod(dataEntity.getBoolean("adjustrollperiod"));
        // The record is handed to the controller, which performs the save.
        this.getOrCreateReportController().save(planChangeRecord);
    }


    /**
     * 进入到上游单据
     */
    private void trackUp() {
        // Opens the main report's plan view through ReportShowHelper with the flag set to false.
        Object reportId = this.getModel().getValue("mainreportid");
        ReportShowHelper.showReportPlanView(this.getView(), reportId, false);
    }


    /**
     * 初始化工具栏和右键菜单，明细表增加“删除行”菜单
     *
     * @param report 卡片对应的报表
     */
    private void initSpreadJSComponent(DynamicObject report) {
        // Same rule as the end of initAdjustParamInfo. Here the report's template object must be
        // loaded so that its template type can be read.
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        DynamicObject templateDy = report.getDynamicObject("template");
        String templateType = templateDy.getString("templatetype");
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
        }
        ISpreadCommand spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems).generatorChain(this.getSpreadCommandInvoker());
        spreadCommand.execCommand();
    }

    private Map<String, Set<Integer>> markFlagOfCol(Book book) {
        Map<String, Set<Integer>> markMap = null;
        // With a book, the column sets are computed and cached; with no book, the cached map is
        // returned instead.
        if (EmptyUtil.isNoEmpty(book)) {
            markMap = new HashMap<>(16);
            // Only column-header cells are scanned, and each must have a non-null display value
            // for the comparisons below.
            List<Cell> colDimsLst = book.getSheet().getCellList().stream().filter(Objects::nonNull)
                    .filter(cell -> cell.getCellDimType() == CellDimTypeEnum.COLDIMS).collect(Collectors.toList());
            // Headers are matched by their trimmed display text against each item's name. The
            // result maps the item's value to the columns where it appears, e.g. two adjust amount
            // headers at columns 4 and 9 give {4, 9}.
            Set<Integer> adjustAmtCols = colDimsLst.stream().filter(cell -> cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.ADJUSTAMT.getName()))
                    .map(Cell::getCol).collect(Collectors.toSet());
            markMap.put(PlanChangeReferIndex.ADJUSTAMT.getValue(), adjustAmtCols);
            Set<Integer> adjustedAvaAmtCols = colDimsLst.stream().filter(cell -> cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getName()))
                    .map(Cell::getCol).collect(Collectors.toSet());
            markMap.put(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue(), adjustedAvaAmtCols);
            Set<Integer> afterAdjAmtCols = colDimsLst.stream().filter(cell -> cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.AFTERADJUSTAMT.getName()))
                    .map(Cell::getCol).collect(Collectors.toSet());
            markMap.put(PlanChangeReferIndex.AFTERADJUSTAMT.getValue(), afterAdjAmtCols);
            this.getView().getPageCache().put("cellColMarkInfo", FpmSerializeUtil.serialize(markMap));
        } else {
            markMap = FpmSerializeUtil.deserialize(this.getView().getPageCache().get("cellColMarkInfo"), Map.class);
        }
        return markMap;
    }

    private void filterControlInit() {
        // Every filter field starts hidden; only those backing a filter dimension of the cached
        // template are shown below.
        ReportPlanAdjustProp.FILTER_PROP_LIST.forEach(prop -> getView().setVisible(Boolean.FALSE, new String[]{prop}));
        // Reads the data manager that the last load cached. On a first request there is none yet,
        // and all filters stay hidden.
        String managerJson = (String) this.getView().getPageCache().get("adjustbill_reportdata_manager_cache");
        IReportDataManagerV2 reportDataManager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
        if (EmptyUtil.isEmpty(reportDataManager)) {
            return;
        }
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        if (EmptyUtil.isEmpty(reportTemplate)) {
            return;
        }
        Long systemId = reportTemplate.getSystemId();
        if (EmptyUtil.isEmpty(reportTemplate.getAllTemplateDim())) {
            return;
        }
        // VI dimensions are excluded and the rest are sorted by level. The control key is built
        // from location and level, e.g. a column dimension at level 2 uses filter_col_02.
        List<TemplateDim> filterDimList = reportTemplate.getAllTemplateDim().stream()
                .filter(TemplateDim::isFilterDim)
                .filter(item -> !item.isViDim())
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        for (TemplateDim templateDim : filterDimList) {
            String controlKey;
            if (templateDim.getLocation() == DimLocation.COL) {
                controlKey = String.format("filter_col_0%s", templateDim.getLevel());
            } else {
                // Only column and row dimensions have filter fields; dimensions in other locations
                // are skipped.
                if (templateDim.getLocation() != DimLocation.ROW) {
                    continue;
                }
                controlKey = String.format("filter_row_0%s", templateDim.getLevel());
            }
            getView().setVisible(Boolean.TRUE, new String[]{controlKey});
            BasedataEdit filterDim = getControl(controlKey);
            filterDim.setCaption(new LocaleString(templateDim.getDimensionName() + "："));
            // The listener captures systemId, templateDim and reportDataManager from this request.
            filterDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter filter = new QFilter("bodysystem", "=", systemId);
                filter.and("dimtype", "=", templateDim.getDimType().getNumber());
                filter.and("dimension", "=", templateDim.getDimensionId());
                // Period dimensions list members from ReportHelper for the bill's report type.
                // Other dimensions use the template's member scope.
                if (templateDim.getDimType() == DimensionType.PERIOD) {
                    Long periodTypeId = (Long) getModel().getDataEntity().getLong("reporttype.id");
                    List<Long> currentPeriodChildList = ReportHelper.getPeriodFilterMemberIdList(reportDataManager.getSystem(), templateDim, periodTypeId);
                    filter.and("id", "in", currentPeriodChildList);
                } else {
                    filter.and("id", "in", templateDim.getMemberScope());
                }
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin", new Object[0]), templateDim.getDimensionName()));
            });
        }

    }

    private void rowAndColVisible() {
        // Without a cached data manager nothing has been loaded, so nothing is hidden or shown.
        String managerJson = (String) this.getView().getPageCache().get("adjustbill_reportdata_manager_cache");
        IReportDataManagerV2 reportDataManager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
        if (EmptyUtil.isEmpty(reportDataManager)) {
            return;
        }
        FundPlanSystem system = reportDataManager.getSystem();
        // The cell meta supplies the header trees and row ranges that both visibility branches
        // work from.
        CacheCellMeta meta = this.getCellDataSource().getMeta();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        // 1. 定列定行
        if (reportTemplate.getTemplateType().isFixed()) {
            // Fixed-layout templates hide columns by reference items and column filters, and rows
            // by row filters and unadjusted subjects.
            fixReportRowAndColVisible(meta, reportTemplate, system);
        }
        // 2. 明细表
        if (reportTemplate.getTemplateType().isDetail()) {
            // Detail templates hide columns by reference items, and rows by totals, filters,
            // locked roll periods and unadjusted subjects.
            detailReportRowAndColVisible(meta, reportTemplate, system, reportDataManager);
        }
    }

    /**
     * 显示验证结果提示框
     *
     * @param customShowParameter
     */
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        // An adjusted-available-amount result becomes a yes/no confirm, and yes continues to
        // submitAndRefresh.
        if(Objects.equals("check_adjusted_available_amt", customShowParameter.get("verify_type"))) {
            String notifyMsg = customShowParameter.get("notify_msg");
            this.getView().showConfirm("", notifyMsg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("submit_after_checked_available_amt", this));
            return;
        }
        // Any other result opens the rule-check notify form as a modal. Closing it returns to
        // closedCallBack under dataverify, where submission may continue.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        // 关闭通知后在回调中继续处理
        parameter.setCloseCallBack(new CloseCallBack(this, "dataverify"));
        this.getView().showForm(parameter);
    }

    /**
     * 处理 data verify 中的 notify 结果，校验结果弹框展示
     *
     * @param args  参数
     */
    private void handleDataVerifyNotify(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // A non-empty message is treated as the whole outcome and shown as success, so no form
        // opens.
        if (!StringUtils.isEmpty(operationResult.getMessage())) {
            showSuccessMessage(operationResult.getMessage());
            return;
        }
        // Without interaction data there is nothing to show.
        InteractionContext interactionContext = operationResult.getInteractionContext();
        if (null == interactionContext) {
            return;
        }
        Map<String, String> customShowParameter = interactionContext.getCustShowParameter();
        if (CollectionUtils.isEmpty(customShowParameter)) {
            return;
        }
        // fromCommit is forced to false. This form has no close callback, so closing it never
        // leads to a submit.
        customShowParameter.put("fromCommit", String.valueOf(Boolean.FALSE));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        this.getView().showForm(parameter);
    }

    protected IReportVerifyController getReportVerifyController() {
        // The controller is bound to the card selected at first use; it is reused after later card
        // switches.
        if (null == this.verifyController) {
            Long reportId = this.getCurrentReportId();
            if (EmptyUtil.isNoEmpty(reportId)) {
                this.verifyController = new ReportVerifyControllerImpl(this, reportId);
            } else {
                this.verifyController = new ReportVerifyControllerImpl(this);
            }
        }
        return this.verifyController;
    }

    private Long getCurrentReportId() {
        CardEntry cardEntry = this.getControl("card_entryentity");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("card_entryentity");
        // Requires at least one selected card; only the first selected index is used.
        DynamicObject dynamicObject = (DynamicObject) entryEntity.get(cardEntry.getSelectRows()[0]);
        Long reportId = dynamicObject.getLong("cardreportid");
        return reportId;
    }

    private List<ReportRuleCheckDTO> initRuleCheckDTO(IReportVerifyController verifyController, boolean commit) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String managerJson = (String) this.getView().getPageCache().get("adjustbill_reportdata_manager_cache");
        // Builds the check list from this bill and the cached data manager JSON. The fourth
        // argument is always false; commit comes from the caller.
        return ReportRuleCheckHelper.initRuleCheckDTOForAdjustPlan(Collections.singletonList(dataEntity),
                verifyController, managerJson, Boolean.FALSE,commit);
    }

    protected CellDataSource getCellDataSource() {
        // Created on first use over an FpmPageCacheService for this page id, and kept for the
        // plugin instance.
        if (cellDataSource == null) {
            this.cellDataSource = new CellDataSource(new FpmPageCacheService(this.getPageId()));
        }
        return cellDataSource;
    }

    /**
     * 获取界面编码(View.getPageId)
     *
     * @return 界面编码(View.getPageId)
     */
    @Override
    public String getPageId() {
        return this.getView().getPageId();
    }

    /**
     * 根据单据状态控制 “显示调整科目” 字段的显示和取值
     *
     * @param preBillStatus 之前的单据状态
     * @param billStatus    当前的单据状态
     * @param switchCard    是否为卡片切换情况下的应用
     */
    private void controlShowAdjustSubjectsFieldVisible(String preBillStatus, String billStatus, boolean switchCard) {
        // The switch is made visible first, so only the audited case below ends hidden.
        getView().setVisible(Boolean.TRUE, new String[]{"showadjustsubjects"});
        // Transitions: SAVE to SAVE leaves the value alone, SAVE to SUBMIT sets true, SUBMIT to
        // SAVE sets false, SUBMIT to SUBMIT on a card switch leaves it alone, and other moves from
        // SUBMIT set true. True values are set without a property-changed event, so
        // showAdjustSubject does not run.
        if (Objects.equals(BillStatusEnum.SAVE.getValue(), preBillStatus)) {
            if(Objects.equals(BillStatusEnum.SAVE.getValue(), billStatus)) {
                return;
            }
            if (Objects.equals(BillStatusEnum.SUBMIT.getValue(), billStatus)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "showadjustsubjects", Boolean.TRUE);
                return;
            }
        }
        if (Objects.equals(BillStatusEnum.SUBMIT.getValue(), preBillStatus)) {
            if (Objects.equals(BillStatusEnum.SAVE.getValue(), billStatus)) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "showadjustsubjects", Boolean.FALSE);
                return;
            }
            // 切换卡片时保持当前取值
            if (Objects.equals(BillStatusEnum.SUBMIT.getValue(), billStatus) && switchCard) {
                return;
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "showadjustsubjects", Boolean.TRUE);
            return;
        }
        // An audited bill hides the switch and sets it to true, so only adjusted subjects are
        // shown.
        if (Objects.equals(BillStatusEnum.AUDIT.getValue(), billStatus)) {
            getView().setVisible(Boolean.FALSE, new String[]{"showadjustsubjects"});
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "showadjustsubjects", Boolean.TRUE);
            return;
        }
        // Any other combination shows the switch and turns it off.
        getView().setVisible(Boolean.TRUE, new String[]{"showadjustsubjects"});
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "showadjustsubjects", Boolean.FALSE);
    }

    private List<Integer> getRollPeriodRow4DetailTemp(IReportDataManagerV2 reportDataManager,
                                           ReportTemplate reportTemplate) {
        // Only DETAIL templates with a period column dimension can produce roll-period rows; all
        // others return an empty list.
        if(reportTemplate.getTemplateType() != TemplateType.DETAIL) {
            return Collections.emptyList();
        }
        Optional<TemplateDim> periodTplDimOpt = reportTemplate.getColDimList().stream().filter(item -> item.getDimType().isPeriodDim()).findAny();
        if(!periodTplDimOpt.isPresent()) {
            return Collections.emptyList();
        }
        TemplateDim periodTplDim = periodTplDimOpt.get();
        TemplateDim mustInputTplDim;
        // When the period dimension is expanded across columns, a visible, non-VI, non-period,
        // non-detail column dimension that the system marks must-input is used instead. Otherwise
        // the period dimension itself is the column tested.
        if(periodTplDim.isExpand()) {
            FundPlanSystem fundPlanSystem = reportDataManager.getSystem();
            // On duplicate dimension ids, the first entry is kept.
            Map<Long, Dimension> systemDimMap = fundPlanSystem.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
            Optional<TemplateDim> mustInputTplDimOpt = reportTemplate.getColDimList().stream()
                    .filter(TemplateDim::isVisible).filter(tplDim -> !tplDim.isViDim())
                    .filter(tplDim -> !tplDim.getDimType().isPeriodDim())
                    .filter(tplDim -> !tplDim.isDetailDim())
                    .filter(tplDim -> systemDimMap.get(tplDim.getDimensionId()).isMustInput())
                    .findAny();
            if(!mustInputTplDimOpt.isPresent()) {
                return Collections.emptyList();
            }
            mustInputTplDim = mustInputTplDimOpt.get();
        } else {
            mustInputTplDim = periodTplDim;
        }
        Long mustInputDimId = mustInputTplDim.getDimensionId();
        CacheCellMeta meta = this.getCellDataSource().getMeta();
        List<ReportCalcVal> colDimList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // The chosen dimension must appear in the column tree, because getAsInt is called on the
        // match.
        int mustInputDimCol = colDimList.stream().filter(calcVal -> Objects.equals(mustInputDimId, calcVal.getDimensionId())).mapToInt(ReportCalcVal::getCol).findAny().getAsInt();
        CellDataSource cellDataSource = this.getCellDataSource();
        // 锁定且无值的行需要隐藏
        List<Integer> rollPeriodHideRows = IntStream.rangeClosed(meta.getRowOffSet(), meta.getMaxRow())
                .filter(row -> {
                    // Rows run from the row offset to the max row, both inclusive.
                    Cell periodCell = cellDataSource.getCell(row, mustInputDimCol);
                    if(Objects.isNull(periodCell)) {
                        return false;
                    }
                    // The cell's style mark is turned into style info to read its locked flag.
                    AuxiliaryCellStyleInfo auxiliaryCellStyleInfo = this.auxiliaryCellStyleConvert.toAuxiliaryCellStyle(periodCell.getCellStyleMark());
                    CellStyleInfo cellStyleInfo = auxiliaryCellStyleInfo.generateStyle();
                    // A row is returned only when its cell is locked and its value is null, e.g. a
                    // locked period cell without a value.
                    if(cellStyleInfo.isL() && Objects.isNull(periodCell.getValue())) { return true;}
                    return false;
                })
                .mapToObj(Integer::valueOf)
                .collect(Collectors.toList());
        return rollPeriodHideRows;
    }

    private boolean showAdjustSubject(PropertyChangedArgs e) {
        // The flag comes from refreshBook; null counts as no adjusted subjects.
        Boolean existAdjustSubject = (Boolean) FpmPageCacheHelper.getCacheData(getView(), "exist_adjust_subject_cache", Boolean.class);
        Boolean oldValue = (Boolean) e.getChangeSet()[0].getOldValue();
        // A null old value counts as unchecked, so the first toggle compares against false.
        oldValue = Objects.isNull(oldValue) ? Boolean.FALSE : oldValue;
        Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
        // Turning the switch off while no adjusted subject exists recomputes visibility here and
        // returns false, so the caller skips hideRowByMeta. newValue is unboxed and must not be
        // null.
        if (!newValue
            // 由勾选变为取消且不存在调整项时，重新计算行列隐藏
                && oldValue
                && (Objects.isNull(existAdjustSubject) || !existAdjustSubject)) {
            this.rowAndColVisible();
            return  false;
        }
        // Turning it on without adjusted subjects resets the value to false and shows an error, so
        // nothing changes on screen.
        if (newValue
                && (!Objects.nonNull(existAdjustSubject) || !existAdjustSubject)) {
            // 不存在调整项时不允许勾选
            getModel().setValue("showadjustsubjects", Boolean.FALSE);
            this.showErrMessage(Collections.singletonList(ResManager.loadKDString("无调整项，无法显示。请先保存调整项后再查看。", "ReportPlanAdjustPlugin_6", "tmc-fpm-formplugin", new Object[0])));
            return false;
        }
        return true;
    }
    /**
     * 计算 明细表 过滤维度隐藏行的情况
     *
     * @param reportTemplate  报表模板
     * @return                隐藏行的行索引
     */
    private List<Integer> listDetailReportHideRowByFilterDim(ReportTemplate reportTemplate, FundPlanSystem system) {
        // Only detail templates are filtered by rows here.
        if(!reportTemplate.getTemplateType().isDetail()) {
            return new ArrayList<>(0);
        }
        // 过滤维度 和它所对应的 过滤维度成员
        List<TemplateDim> filterDimList = reportTemplate.getColDimList().stream()
                .filter(tplDim -> !tplDim.isViDim())
                .filter(TemplateDim::isFilterDim).sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        // Filter dimensions sorted by level are paired in order with the filter column properties,
        // e.g. the second filter dimension reads the second property.
        int j = 0;
        Map<String, Set<Long>> prop2MemberIdMap  = new HashMap<>(8, 1.0f);
        Map<String, Long> prop2DimIdMap = new HashMap<>(8, 1.0f);
        // Stops at the shorter of the two lists. Properties without selected members are not
        // recorded, so they never hide a row.
        for(int i = 0; i < filterDimList.size() && j < ReportPlanAdjustProp.FILTER_COL_PROP_LIST.size(); i++, j++) {
            String filterColProp = (String) ReportPlanProp.FILTER_COL_PROP_LIST.get(j);
            DynamicObjectCollection filterColMemberDyColl = getModel().getDataEntity(true).getDynamicObjectCollection(filterColProp);
            Set<Long> filterColMemberIdSet = filterColMemberDyColl.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toSet());
            if(!CollectionUtils.isEmpty(filterColMemberIdSet)) {
                prop2MemberIdMap.put(filterColProp, filterColMemberIdSet);
                prop2DimIdMap.put(filterColProp, filterDimList.get(i).getDimensionId());
            }
        }
        // 没有设置过滤维度就直接返回即可
        if(MapUtils.isEmpty(prop2MemberIdMap) && MapUtils.isEmpty(prop2DimIdMap)) {
            return new ArrayList<>(0);
        }
        // Whether the report type has detail periods shifts where data rows begin.
        boolean hasDetailPeriod = hasDetailPeriodByPageCache(system);
        // Data rows start after the total rows plus the template's data start row, plus one, and
        // span getMaxLineCount rows. For example, 1 total row, start row 3 and 10 lines give rows
        // 5 to 14.
        int dataStartRow = reportTemplate.getTotalRow() + reportTemplate.getDataStartRow(hasDetailPeriod) + 1;
        int dataMaxRow = dataStartRow + reportTemplate.getMaxLineCount() - 1;
        Set<Long> filterColDimIdSet = prop2DimIdMap.values().stream().collect(Collectors.toSet());
        CacheCellMeta meta = this.getCellDataSource().getMeta();
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // 过滤维度对应的列维度节点
        Map<Long, List<ReportCalcVal>> dimId2ColNodeMap = currColDimValList.stream()
                .filter(item -> filterColDimIdSet.contains(item.getDimensionId()))
                .filter(item -> item.getValue() != null)
                .collect(Collectors.groupingBy(ReportCalcVal::getDimensionId));
        // Expanded dimensions carry their member in the header node, not in each row's cells.
        Set<Long> expandDimIdSet = reportTemplate.getColDimList().stream()
                .filter(TemplateDim::isExpand)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());
        List<Integer> needHideRowList = new ArrayList<>(10);
        // Sized to dataMaxRow plus one so that every data row index has a slot; 1 marks an empty
        // row.
        int[] emptyRowArr = new int[dataMaxRow + 1];
        int lastNonEmptyRow = - 1;
        for(int row = dataStartRow; row <= dataMaxRow; row++) {
            // Empty rows are only marked here; the step after the loop decides whether they are
            // hidden.
            if(isEmptyRowIfDetailReport(row, currColDimValList)) {
                emptyRowArr[row] = 1;
                continue;
            }
            lastNonEmptyRow = row;
            // 任一过滤维度在该行都没有匹配到过滤成员时隐藏该行
            boolean isHideRow = false;
            // A row hides as soon as one filter dimension finds none of its selected members in
            // that row, so all active filters must match for the row to stay.
            for(Entry<String, Long> prop2DimIdEntry : prop2DimIdMap.entrySet()) {
                if(isHideRow) {
                    break;
                }
                boolean memberAnyMatch = false;
                Long dimId = prop2DimIdEntry.getValue();
                List<ReportCalcVal> colNodeList = dimId2ColNodeMap.get(dimId);
                Set<Long> filterMemberIdSet = prop2MemberIdMap.get(prop2DimIdEntry.getKey());
                for(ReportCalcVal colNode : colNodeList) {
                    Object cellVal;
                    // For expanded dimensions, the header node's value is compared; otherwise the
                    // cell in this row under the node's column is compared. For example, a
                    // selection of {5} matches a row whose cell holds 5.
                    if(expandDimIdSet.contains(colNode.getDimensionId())) {
                        cellVal = colNode.getValue();
                    } else {
                        int col = colNode.getCol();
                        CacheCell currDimValCell = this.getCellDataSource().getCell(row, col);
                        cellVal = Objects.nonNull(currDimValCell) ? currDimValCell.getValue() : null;
                    }
                    memberAnyMatch = Objects.nonNull(cellVal) && filterMemberIdSet.contains(cellVal);
                    if(memberAnyMatch) {
                        break;
                    }
                }
                isHideRow |= !memberAnyMatch;
            }
            if(isHideRow) {
                needHideRowList.add(row);
            }
        }
        // 最后一个非空行之前的空行也隐藏
        if(lastNonEmptyRow >= 0) {
            // Marks exist only for data rows, so this hides empty data rows above the last
            // non-empty one, while empty rows after it stay visible.
            IntStream.range(0, lastNonEmptyRow).filter(emptyRow -> emptyRowArr[emptyRow] == 1).forEach(emptyRow -> needHideRowList.add(emptyRow));
        }
        return needHideRowList;
    }

    /**
     * 判断明细表中该行是否为空行，按照列维度信息判断该行的数据段即可。
     *
     * @param row 需要判断的行
     * @param colDimValLeafList 列维度树信息
     * @return true 空行  false 非空行
     */
    private boolean isEmptyRowIfDetailReport(int row, List<ReportCalcVal> colDimValLeafList) {
        for(ReportCalcVal colNode : colDimValLeafList) {
            int col = colNode.getCol();
            CacheCell currDimValCell = this.getCellDataSource().getCell(row, col);
            // A row is empty only when every column node's column is missing a cell or holds an
            // empty value in that row.
            if(Objects.nonNull(currDimValCell) && EmptyUtil.isNoEmpty(currDimValCell.getValue())) {
                // 数据段有数据 就是非空行
                return false;
            }
        }
        // 空行
        return true;
    }

    /**
     * 提交前执行数据校验，校验不通过则不提交
     *
     * @param args 事件参数
     */
    private void beforeDataVerifySubmitOp(BeforeDoOperationEventArgs args) {
        // The order of steps is fixed. Rule checks with commit true run first and may cancel. Then
        // the header is saved without a reload. Then the bill's adjusted available amounts are
        // checked, which may cancel. Only after all of this does submit run.
        IReportVerifyController verifyController = this.getReportVerifyController();
        List<ReportRuleCheckDTO> dataVerifyRuleFilter = this.initRuleCheckDTO(verifyController, Boolean.TRUE);
        // Stops at the first check that cancels, so later checks do not run after a block.
        if (!CollectionUtils.isEmpty(dataVerifyRuleFilter)) {
            for(ReportRuleCheckDTO checkDTO : dataVerifyRuleFilter) {
                verifyController.ruleCheck(checkDTO, args);
                // 提交时中断逻辑
                if(args.isCancel()) {
                    break;
                }
            }
        }
        if(args.isCancel()) {
            return;
        }
        // The header is saved before the amount check, so the check sees the current adjustments.
        saveAndRefresh(false);
        // The key is cast to Long, so the bill must have a long primary key.
        Long pk = (Long)this.getModel().getDataEntity().getPkValue();
        List<Long> pkList = new ArrayList<>(1);
        pkList.add(pk);
        this.getOrCreateReportController().checkAdjustedAvailableAmt(pkList, args);
        if (args.isCancel()) {
            return;
        }
        // Reached only when nothing cancelled; the cancelled operation's own submit never runs.
        submitAndRefresh();
    }

    /**
     * 提交并且刷新
     */
    private void submitAndRefresh() {
        // Success rebuilds the cards with the first one selected; failure keeps the current card.
        // Report data is not reloaded.
        OperationResult submitOpResult = this.getView().invokeOperation("submit");
        if(submitOpResult.isSuccess()) {
            this.updateCardView(false, true);
        } else {
            this.updateCardView(false, false);
        }
    }

    /**
     * 暂存状态下，报表类型不滚动或滚动期数不大于1时锁定调整滚动期间开关
     */
    private void lockAdjustRollPeriodSwitchIfNeed() {
        DynamicObject dataEntity = getModel().getDataEntity();
        String billStatus = dataEntity.getString("billstatus");
        // Only bills in the SAVE status are checked; other statuses leave the switch as it is.
        if(!Objects.equals(BillStatusEnum.SAVE.getValue(), billStatus)) {
            return;
        }
        Long reportTypeId = dataEntity.getLong("reporttype.id");
        Long systemId = dataEntity.getLong("bodysys.id");
        String isRollProp = "applyrereportentry.isroll";
        String rollNumberProp = "applyrereportentry.rollnumber";
        // Finds the system's entry row for the bill's report type. At least one row must come
        // back, because the first is read directly.
        QFilter qFilter = new QFilter("id", "=", systemId)
                .and("applyrereportentry.rerporttype", "=", reportTypeId);
        DynamicObjectCollection reportTypeDyColl = QueryServiceHelper.query("fpm_bodysysmanage", isRollProp + "," + rollNumberProp, qFilter.toArray());
        DynamicObject reportTypeDy = reportTypeDyColl.get(0);
        boolean isRoll = reportTypeDy.getBoolean(isRollProp);
        int rollNumber = reportTypeDy.getInt(rollNumberProp);
        // For example, isroll true with rollnumber 3 leaves the switch enabled, while rollnumber 1
        // or isroll false locks it. Nothing here enables it again.
        if(!isRoll || rollNumber <= 1) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"adjustrollperiod"});
        }
    }

    /**
     * 根据调整参考项计算需要隐藏的列
     * @param reportTemplate       报表模板
     * @param fundPlanSystem       资金计划体系
     * @param colDimValList        列维度值
     * @return                     隐藏列的列索引
     */
    private List<Integer> loadAdjustReferHideCols(ReportTemplate reportTemplate, FundPlanSystem fundPlanSystem, List<ReportCalcVal> colDimValList) {
        // Adjust-type member numbers are mapped to ids, keeping the first on duplicate numbers.
        Dimension adjustDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);
        Map<String, Long> adjustDimMemberMap = adjustDim.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getNumber, DimMember::getId, (a, b) -> a));
        // Holds the member ids of the columns to keep visible: the three fixed amounts plus the
        // user's chosen references.
        Set<Long> referIndexSet = new HashSet<>(8, 1.0f);
        referIndexSet.add(adjustDimMemberMap.get(PlanChangeReferIndex.CURRENTPLANAMT.getValue()));
        referIndexSet.add(adjustDimMemberMap.get(PlanChangeReferIndex.ADJUSTAMT.getValue()));
        referIndexSet.add(adjustDimMemberMap.get(PlanChangeReferIndex.AFTERADJUSTAMT.getValue()));
        // 追加用户勾选的调整参考项
        Object adjustRefer = getModel().getValue("adjustreference");
        if (EmptyUtil.isNoEmpty(adjustRefer)) {
            String[] refers = adjustRefer.toString().split(",");
            for (String refer : refers) {
                if(EmptyUtil.isNoEmpty(refer.trim())) {
                    // Codes are trimmed before lookup; an unknown code adds null to the set.
                    referIndexSet.add(adjustDimMemberMap.get(refer.trim()));
                }
            }
        }
        // The template must contain an adjust data type dimension, because get is called on the
        // search result.
        TemplateDim adjustTypeDim = reportTemplate.getAllTemplateDim().stream()
                .filter(item -> item.getDimType() == DimensionType.ADJUSTDATATYPE)
                .findFirst().get();
        // Every column node of that dimension whose member is not kept is hidden.
        List<ReportCalcVal> needHideList = colDimValList.stream()
                .filter(item -> Objects.equals(item.getDimensionId(), adjustTypeDim.getDimensionId()))
                .filter(item -> !referIndexSet.contains(item.getValue()))
                .collect(Collectors.toList());
        LinkedList<Integer> needHideColList = new LinkedList<>();
        // A node's whole span is hidden, e.g. a node at column 7 spanning 3 hides 7, 8 and 9.
        for(ReportCalcVal reportCalcVal : needHideList) {
            needHideColList.add(reportCalcVal.getCol());
            for(int i = 1; i < reportCalcVal.getColSpan(); i++) {
                needHideColList.add(reportCalcVal.getCol() + i);
            }
        }
        return needHideColList;
    }


    /**
     * 判断当前报表类型是否包含明细期间
     * @param system 资金计划体系
     * @return 是否包含明细期间
     */
    private boolean hasDetailPeriodByPageCache(FundPlanSystem system) {
        Long periodTypeId = getModel().getDataEntity().getLong("reporttype.id");
        //体系的期间类型
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(periodTypeId);
        // Returns true when the period type that the system holds for the bill's report type has a
        // detail period type; that period type must exist.
        return reportPeriodType.getDetailPeriodType() != null;
    }


    /**
     * 定列定行报表的行列隐藏：
     * 1) 列: 调整参考项之外的列，以及不在列过滤成员中的列
     * 2) 行: 不在行过滤成员中的行，以及只显示调整科目时无调整数据的行
     *
     * @param meta                    基础数据单元格
     * @param reportTemplate          报表模板
     * @param fundPlanSystem          资金计划体系
     */
    private void fixReportRowAndColVisible(CacheCellMeta meta, ReportTemplate reportTemplate, FundPlanSystem fundPlanSystem) {
        if(!reportTemplate.getTemplateType().isFixed()) {
            return;
        }
        // The full column header tree is used, so nodes at every header level are considered.
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // Columns hidden by reference items come first; filter-hidden columns are appended below,
        // and duplicates are allowed.
        List<Integer> needHideColList = loadAdjustReferHideCols(reportTemplate, fundPlanSystem, currColDimValList);
        // 列维度
        List<TemplateDim> filterColDimList = reportTemplate.getColDimList().stream()
                .filter(item -> !item.isViDim())
                .filter(TemplateDim::isFilterDim)
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());

        if(EmptyUtil.isNoEmpty(filterColDimList)) {
            List<Predicate<ReportCalcVal>> hideColPredicateListByFilterCol = new ArrayList<>(filterColDimList.size());
            // Each column filter dimension yields one predicate; a dimension with no chosen
            // members gets one that never hides.
            for(TemplateDim currFilterTplDim : filterColDimList) {
                String controlKey = String.format("filter_col_0%s", currFilterTplDim.getLevel());
                DynamicObjectCollection currFilterMemberDyColl = getModel().getDataEntity(true).getDynamicObjectCollection(controlKey);
                Predicate<ReportCalcVal> currHideColPredicateByFilterCol = (calcVal) -> false;
                if(!CollectionUtils.isEmpty(currFilterMemberDyColl)) {
                    Set<Long> currFilterMemberIdSet = currFilterMemberDyColl.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toSet());
                    if(!CollectionUtils.isEmpty(currFilterMemberIdSet)) {
                        Long currFilterDimId = currFilterTplDim.getDimensionId();
                        // Hiding is limited to the header rows where this dimension appears, from
                        // its minimum to its maximum row.
                        int currFilterColDimMaxRow = currColDimValList.stream().filter(item -> Objects.equals(currFilterDimId, item.getDimensionId()))
                                .mapToInt(ReportCalcVal::getRow)
                                .max()
                                .orElse(0);
                        int currFilterColDimMinRow = currColDimValList.stream().filter(item -> Objects.equals(currFilterDimId, item.getDimensionId()))
                                .mapToInt(ReportCalcVal::getRow)
                                .min()
                                .orElse(0);

                        if(currFilterTplDim.getDimType() == DimensionType.PERIOD) {
                            // 存在明细期间时，把所选期间的上级期间一并加入
                            boolean hasDetailPeriod = hasDetailPeriodByPageCache(fundPlanSystem);
                            if(hasDetailPeriod) {
                                currFilterMemberDyColl.stream()
                                        .map(item -> item.getDynamicObject("fbasedataid"))
                                        .map(item -> item.getDynamicObject("parent"))
                                        .filter(Objects::nonNull)
                                        .map(item -> item.getLong("id")).filter(item -> item > 0L)
                                        .forEach(currFilterMemberIdSet::add);
                            }
                        }
                        // Hides a node of this dimension whose member is not chosen, e.g. a choice
                        // of {5} hides a node holding 6.
                        currHideColPredicateByFilterCol = calcVal -> currFilterDimId.equals(calcVal.getDimensionId())
                                && (!currFilterMemberIdSet.contains(calcVal.getValue()))
                                && (currFilterColDimMinRow <= calcVal.getRow())
                                && (currFilterColDimMaxRow >= calcVal.getRow());
                    }
                }
                hideColPredicateListByFilterCol.add(currHideColPredicateByFilterCol);
            }
            // Reference cells and nodes without a value are never hidden by filters; a node hides
            // if any predicate matches it.
            List<ReportCalcVal> needHideList = currColDimValList.stream()
                    .filter(item -> !item.isReferenceCell())
                    .filter(item -> item.getValue() != null)
                    // 基于过滤组件的隐藏逻辑
                    .filter(item -> {
                        for(Predicate predicate: hideColPredicateListByFilterCol) {
                            if(predicate.test(item)) {
                                return true;
                            }
                        }
                        return false;
                    }).collect(Collectors.toList());
            // Each hidden node's whole column span is added, collected in a set so that
            // overlapping spans count once.
            Set<Integer> needHideColSet = new HashSet<>(16);
            for(ReportCalcVal reportCalcVal : needHideList) {
                needHideColSet.add(reportCalcVal.getCol());
                for(int i = 1; i < reportCalcVal.getColSpan(); i++) {
                    needHideColSet.add(reportCalcVal.getCol() + i);
                }
            }
            needHideColList.addAll(needHideColSet);
        }

        List<Integer> needHideRowList = new LinkedList<>();

        // Row dimensions sorted by level, excluding VI ones. The first and second entries are read
        // below when their filters have members.
        List<TemplateDim> rowDimList = reportTemplate.getRowDimList().stream()
                .filter(item -> !item.isViDim())
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        // Row filters use two fixed fields: filter_row_01 for the first row dimension by level and
        // filter_row_02 for the second.
        DynamicObjectCollection firstRowIdList = getModel().getDataEntity(true).getDynamicObjectCollection("filter_row_01");
        DynamicObjectCollection secondRowIdList = getModel().getDataEntity(true).getDynamicObjectCollection("filter_row_02");

        if(!CollectionUtils.isEmpty(firstRowIdList) || !CollectionUtils.isEmpty(secondRowIdList)) {
            List<ReportCalcVal> currRowDimValList = meta.getRowDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());

            List<Long> firstRowDimIdList = firstRowIdList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            List<Long> secondRowDimIdList = secondRowIdList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            // A row node hides when it belongs to the first or second row dimension and its member
            // is outside that dimension's non-empty selection.
            List<ReportCalcVal> needHideList = currRowDimValList.stream()
                    .filter(item -> item.getValue() != null)
                    .filter(item -> {
                        return (!CollectionUtils.isEmpty(firstRowDimIdList)
                                && !firstRowDimIdList.contains(item.getValue())
                                && rowDimList.get(0).getDimensionId().equals(item.getDimensionId()))
                                || (!CollectionUtils.isEmpty(secondRowDimIdList)
                                && !secondRowDimIdList.contains(item.getValue())
                                && rowDimList.get(1).getDimensionId().equals(item.getDimensionId()));
                    })
                    .collect(Collectors.toList());
            // Each hidden node's whole row span is added, deduplicated through the set.
            Set<Integer> needHidRowSet = new HashSet<>(16);
            for(ReportCalcVal reportCalcVal : needHideList) {
                needHidRowSet.add(reportCalcVal.getRow());
                for(int i = 1; i < reportCalcVal.getRowSpan(); i++) {
                    needHidRowSet.add(reportCalcVal.getRow() + i);
                }
            }
            needHideRowList.addAll(needHidRowSet);
        }
        // 只显示调整科目时隐藏无调整数据的行
        List<Integer> unadjustedSubjectRows = this.listReportUnAdjustedSubjectRow(meta, fundPlanSystem);
        // Unadjusted rows are added only while the switch is on; the method returns an empty list
        // otherwise.
        needHideRowList.addAll(unadjustedSubjectRows);

        // Applies the result through the single path that first restores the previously hidden
        // rows and columns.
        this.setRowAndColVisible(needHideRowList, needHideColList);
    }

    private void setRowAndColVisible(List<Integer> needHideRowList, List<Integer> needHideColList) {
        // 先恢复上次隐藏的行列
        String hideColsStr = getPageCache().get("HIDECOLS");
        // Rows and columns hidden last time are shown again first, so a change of filters can
        // bring them back.
        String hideRowsStr = getPageCache().get("HIDEROWS");
        // Uses the ORM StringUtils for these blank checks, unlike the dataentity StringUtils used
        // elsewhere in this class.
        if(!kd.bos.orm.util.StringUtils.isEmpty(hideColsStr) || !kd.bos.orm.util.StringUtils.isEmpty(hideRowsStr)) {
            List<Integer> colS = new ArrayList<>(16);
            if(!kd.bos.orm.util.StringUtils.isEmpty(hideColsStr)) {
                colS = JSONArray.parseArray(hideColsStr, Integer.class);
            }
            List<Integer> rowS = new ArrayList<>(16);
            if(!kd.bos.orm.util.StringUtils.isEmpty(hideRowsStr)) {
                rowS = JSONArray.parseArray(hideRowsStr, Integer.class);
            }
            // true means show; the same command chain with false hides.
            ISpreadCommand showSpreadCommand = new RowAndColVisibleCmdChain(getSpreadCommandInvoker(), rowS, colS, true);
            showSpreadCommand.execCommand();
        }
        // When both new lists are empty, nothing is hidden and the previous cache is left as it
        // is.
        if(!CollectionUtils.isEmpty(needHideRowList) || !CollectionUtils.isEmpty(needHideColList)) {
            // 隐藏本次计算出的行列，并缓存以便下次恢复
            ISpreadCommand hideSpreadCommand = new RowAndColVisibleCmdChain(getSpreadCommandInvoker(), needHideRowList, needHideColList, false);
            hideSpreadCommand.execCommand();
            // Stored as JSON arrays so the next call can parse and show them again.
            this.getPageCache().put("HIDECOLS", JSON.toJSONString(needHideColList));
            this.getPageCache().put("HIDEROWS", JSON.toJSONString(needHideRowList));
        }
    }

    /**
     * 明细表行列隐藏：
     *   列: 调整参考项之外的列
     *   行: 汇总行、过滤维度不匹配的行、滚动期间锁定的空行、只显示调整科目时无调整数据的行
     *
     * @param meta             基础数据单元格
     * @param reportTemplate   报表模板
     * @param fundPlanSystem   资金计划体系
     * @param reportDataManager 报表数据管理器
     */
    private void detailReportRowAndColVisible(CacheCellMeta meta, ReportTemplate reportTemplate,
                                              FundPlanSystem fundPlanSystem,
                                              IReportDataManagerV2 reportDataManager) {
        if(!reportTemplate.getTemplateType().isDetail()) {
            return;
        }
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());

        // Columns are hidden by reference items only; detail templates get no column filtering
        // here.
        List<Integer> needHideColList = loadAdjustReferHideCols(reportTemplate, fundPlanSystem, currColDimValList);

        // The row lists are concatenated and may repeat rows; everything goes to one hide command.
        List<Integer> needHideRowList = new LinkedList<>();
        // 汇总行
        List<Integer> detailReportHideTotalRows = listDetailReportHideTotalRow(meta, reportTemplate);
        // Total rows and the gap rows between headers and data are hidden first.
        needHideRowList.addAll(detailReportHideTotalRows);
        // 过滤维度
        List<Integer> detailReportHideRowsByFilterDim = listDetailReportHideRowByFilterDim(reportTemplate, fundPlanSystem);
        needHideRowList.addAll(detailReportHideRowsByFilterDim);

        // 滚动期间
        List<Integer> rollPeriodHideRows = getRollPeriodRow4DetailTemp(reportDataManager, reportTemplate);
        // Adds the rows whose must-input cell is locked and has no value.
        needHideRowList.addAll(rollPeriodHideRows);

        // Rows without adjustments are added only while the switch is on.
        List<Integer> unadjustedSubjectRows = this.listReportUnAdjustedSubjectRow(meta, fundPlanSystem);
        needHideRowList.addAll(unadjustedSubjectRows);


        this.setRowAndColVisible(needHideRowList, needHideColList);
    }

    private List<Integer> listDetailReportHideTotalRow(CacheCellMeta meta, ReportTemplate reportTemplate) {
        // Built from the whole column header tree; it must be non-empty for the gap step below.
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
        List<Integer> needHideRowList = new LinkedList<>();
        // 隐藏列维度下方的总计行
        if(reportTemplate.getTotalRow() > 0) {
            // Total rows sit directly below the lowest header row. For example, headers ending at
            // row 3 with 2 total rows hide rows 4 and 5.
            int currRow = currColDimValList.stream()
                    .max(Comparator.comparing(ReportCalcVal::getRow))
                    .map(ReportCalcVal::getRow).orElse(0);
            for(int i = 1; i <= reportTemplate.getTotalRow(); i++) {
                needHideRowList.add(++currRow);
            }
        }
        // DETAIL templates also hide the rows after the last header end row, up to but not
        // including the row offset. For example, end row 3 and offset 7 hide 4, 5 and 6,
        // overlapping the total rows.
        if(reportTemplate.getTemplateType() == TemplateType.DETAIL) {
            // 隐藏列维度结束行到数据起始行之间的行
            int colDimMaxRow = currColDimValList.stream().mapToInt(ReportCalcVal::getEndRow)
                    .max()
                    .getAsInt();
            IntStream.range(colDimMaxRow + 1, meta.getRowOffSet())
                    .forEach(totalRow -> {
                        needHideRowList.add(totalRow);
                    });
        }
        return needHideRowList;
    }

    /**
     * 勾选只显示调整科目时，找出调整金额列都没有值的行
     *
     * @param meta                    基础数据单元格
     * @param fundPlanSystem          资金计划体系
     * @return 无调整数据的行索引
     */
    private List<Integer> listReportUnAdjustedSubjectRow(CacheCellMeta meta, FundPlanSystem fundPlanSystem) {
        DynamicObject dataEntity = getModel().getDataEntity();
        // Reads the stored switch value, so callers must set the switch before recomputing
        // visibility.
        boolean showAdjustSubjects = dataEntity.getBoolean("showadjustsubjects");

        // Without the switch, system or meta, no rows are hidden.
        if (!(showAdjustSubjects && Objects.nonNull(fundPlanSystem) && Objects.nonNull(meta))) {
            return new ArrayList<>(0);
        }
        Dimension adjustDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);
        Map<String, Long> adjustDimMemberMap = adjustDim.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getNumber, DimMember::getId, (a, b) -> a));
        // Only the adjust amount member counts as an adjustment; other reference items are
        // ignored.
        Set<Long> referIndexSet = new HashSet<>(1, 1.0f);
        referIndexSet.add(adjustDimMemberMap.get(PlanChangeReferIndex.ADJUSTAMT.getValue()));
        List<ReportCalcVal> colDimValList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
        // Nodes of the adjust data type dimension whose value is the adjust amount id; each
        // contributes its whole column span.
        List<ReportCalcVal> adjustAmtCaclValLIst = colDimValList.stream()
                .filter(item -> Objects.equals(item.getDimensionId(), adjustDim.getId()))
                .filter(item -> referIndexSet.contains(item.getValue())).collect(Collectors.toList());
        HashSet<Integer> adjustAmtColSet = new HashSet<>(8);
        for(ReportCalcVal reportCalcVal : adjustAmtCaclValLIst) {
            adjustAmtColSet.add(reportCalcVal.getCol());
            for(int i = 1; i < reportCalcVal.getColSpan(); i++) {
                adjustAmtColSet.add(reportCalcVal.getCol() + i);
            }
        }
        LinkedList<Integer> unadjustedSubjectRows = new LinkedList<>();
        // 找出无调整数据行
        CellDataSource cellDataSource = this.getCellDataSource();
        // Any row from the offset to the max row with no value in every adjust column is returned,
        // even if it has data elsewhere. For example, rows 5 to 7 where only row 6 has an adjust
        // amount return 5 and 7.
        for(int i = meta.getRowOffSet(); i <= meta.getMaxRow(); i++) {
            boolean adjusted = false;
            for(int colIndex : adjustAmtColSet) {
                CacheCell cell = cellDataSource.getCell(i, colIndex);
                if(cell != null && EmptyUtil.isNoEmpty(cell.getValue())) {
                    adjusted = true;
                    break;
                }
            }
            if(!adjusted) {
                unadjustedSubjectRows.add(i);
            }
        }
        return unadjustedSubjectRows;
    }

    private void hideRowByMeta() {
        // Hides the rows the cell meta itself marks as hidden; a missing meta or empty set does
        // nothing.
        CacheCellMeta meta = this.getCellDataSource().getMeta();
        if (meta == null || CollectionUtils.isEmpty(meta.getHideRowSet())) {
            return;
        }
        // These rows are not written to HIDEROWS, so setRowAndColVisible never shows them again.
        // Each call site runs this after rowAndColVisible, so rows reshown there are hidden again.
        RowAndColVisibleCmdChain rowAndColVisibleCmdChain = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), new ArrayList<>(meta.getHideRowSet()), null, false);
        rowAndColVisibleCmdChain.execCommand();
    }
}
