/*
 * Drives a plan summary report page whose results are drawn in a spreadsheet control, with a
 * filter panel above it. On creation and whenever the plan system changes, initBodySystem fills
 * the dimension type, report type, the latest started period and the report currency from that
 * system. The filter's search callback turns the filter values into an AnalysisHeader and hands it
 * to a lazily created controller, which loads a MULTI analysis report. refreshBook draws a Book
 * and stores the sheet size and the rows whose data cells are all empty in the page cache. The
 * show and hide empty-row operations and pageRelease later read or remove those cache entries.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.SummaryFormsExportImpl;
import kd.tmc.fpm.business.utils.DownloadPermissionHelper;
import kd.tmc.fpm.common.enums.AppTypeEnum;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.PlanVersionEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.utils.system.DefaultModelHelper;

/**
 * 汇总表
 */
public class ReportPlanSummaryPlugin extends AbstractSpreadPlugin implements SearchListener, IAnalysisReportManageView {
    /**
     * Stays null until getOrCreateReportController first runs, then holds one controller for the
     * life of this plugin, built with this plugin as its view.
     */
    private IAnalysisReportManageController controller;

    /**
     * Key of the spreadsheet control that the inherited invoker and command chains act on.
     */
    protected String getSpreadKey() {
        return "spreadap";
    }

    /**
     * Replaces the whole spreadsheet content with the given JSON through the command invoker.
     */
    public void rebuildSpreadJs(String json) {
       getSpreadCommandInvoker().rebuildSpread(json);
    }

    /**
     * Removes the sheet sizes that refreshBook cached, because refreshBook reads them back as the
     * previous render's size.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        FpmPageCacheHelper.removeCache(this.getView(), "maxcol");
        FpmPageCacheHelper.removeCache(this.getView(), "maxrow");
    }

    /**
     * The lookup filters are registered once here, before the user can open any lookup.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.initF7();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Each operation key gets its own branch, and keys that match none of them are ignored.
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if ("exportexcel".equals(opKey)) {
            AnalysisHeader header = new AnalysisHeader();
            // Passing null makes getAnalysisHeader read the page's cached query parameter, so the
            // export uses the last searched filter rather than unsearched edits, although the
            // amount unit still comes from the model.
            boolean success=getAnalysisHeader(null, header);
            // getAnalysisHeader has already shown the missing-fields message, so the export just
            // stops.
            if(!success){
                return;
            }
            AbsReportFormsExportExcel exportExcel = new SummaryFormsExportImpl(header);
            Tuple<Boolean, String> exportResult = exportExcel.export();
            // item1 is the success flag; item2 holds the download target on success and the error
            // text on failure.
            if (exportResult.item1) {
                // 权限控制
                DownloadPermissionHelper.controlExportPermission(exportResult.item2, this.getView());
                getView().download(exportResult.item2);
            } else {
                this.showErrMessage(Collections.singletonList(exportResult.item2));
            }
        } else if ("refresh".equals(opKey)) {
            // search() on the filter calls back search(SearchEvent), because registerListener
            // added this plugin as a listener.
            ReportFilter control = this.getControl("reportfilterap");
            control.search();
        }else if("print".equals(opKey)){
            SpreadCommandInvoker invoker = this.getSpreadCommandInvoker();
            invoker.print();
        }else if("showemptyrow".equals(opKey)){
            // Uses the empty-row list that refreshBook cached for the last rendered book.
            controlEmptyRow(true,this.getSpreadCommandInvoker(),this.getEmptyValRows());
        }else if("hideemptyrow".equals(opKey)){
            controlEmptyRow(false,this.getSpreadCommandInvoker(),this.getEmptyValRows());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Paste-all and clear-contents are hidden from the context menu before the toolbar and
        // right-click generator runs.
        List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
        hideItems.add(ContextMenuItemsEnum.PASTEALL);
        hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
        (new InitialToolbarAndRightKeyItemGenerator((String) null, hideItems)).generatorChain(this.getSpreadCommandInvoker()).execCommand();
        // The default system is looked up by this page's app id and the form key, and with none
        // found the filter fields stay empty.
        Long systemId = DefaultModelHelper.getAnalysisReportDefaultSystemId(this.getView().getFormShowParameter().getAppId(), "fpm_plansummary");
        if (EmptyUtil.isNoEmpty(systemId)) {
            this.initBodySystem(systemId);
        }
        // Runs after initBodySystem, so the custom member fields match the system that was just
        // set, or are hidden when no system was found.
        this.handleCustomDimension();
    }

    /**
     * Loads the system and, when it exists, prefills the filter fields in this order: system,
     * dimension type, report type, period, report currency. A missing system leaves the model
     * untouched.
     */
    private void initBodySystem(Object bodysysId) {
        DynamicObject bodysystem = BusinessDataServiceHelper.loadSingle(bodysysId, "fpm_bodysysmanage");
        if(bodysystem==null){
            return;
        }
        this.getModel().setValue("bodysystem", bodysystem.getPkValue());
        // Period, currency, subjects and metric dimensions are left out of the query, so the
        // dimension type combo offers only the system's other dimensions.
        DynamicObjectCollection dimtypes = QueryServiceHelper.query("fpm_dimension", "id,number,name", new QFilter[]{(new QFilter("bodysystem", "=", bodysystem.getPkValue())).and("number", "not in", new Object[]{DimensionType.PERIOD.getNumber(), DimensionType.CURRENCY.getNumber(), DimensionType.SUBJECTS.getNumber(),DimensionType.METRIC.getNumber()})}, "id");
        List<ComboItem> comboItems = new ArrayList(0);
        // Both fields are hidden first and shown again only when the system has that dimension, so
        // visibility left over from a previous system cannot remain.
        this.getView().setVisible(false, new String[]{"company", "settlementmethod"});

        for (DynamicObject dimtype : dimtypes) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(dimtype.getString("number"));
            comboItem.setCaption(new LocaleString(dimtype.getString("name")));
            comboItems.add(comboItem);
            if (DimensionType.COMPANY.getNumber().equals(comboItem.getValue())) {
                this.getView().setVisible(true, new String[]{"company"});
            } else if (DimensionType.SETTLEMENT_TYPE.getNumber().equals(comboItem.getValue())) {
                this.getView().setVisible(true, new String[]{"settlementmethod"});
            }
        }

        ((ComboEdit) this.getControl("dimtype")).setComboItems(comboItems);
        // The first dimension in id order becomes the default, and an empty list leaves dimtype
        // unchanged.
        if (comboItems.size() > 0) {
            this.getModel().setValue("dimtype", ((ComboItem) comboItems.get(0)).getValue());
        }

        // Only the first entry whose status is enable supplies the report type, and when there is
        // none the period is not prefilled either.
        Optional<DynamicObject> rerporttype = bodysystem.getDynamicObjectCollection("applyrereportentry").stream().filter((item) -> {
            return "enable".equals(item.getString("rereporttypestatus"));
        }).map((item) -> {
            return item.getDynamicObject("rerporttype");
        }).findFirst();
        if (rerporttype.isPresent()) {
            this.getModel().setValue("reporttype", ((DynamicObject) rerporttype.get()).getPkValue());
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            filter.and("reporttype", "=", ((DynamicObject) rerporttype.get()).getPkValue());
            filter.and("periodtype", "=", ((DynamicObject) rerporttype.get()).getString("orgreportcycle"));
            // Only periods that have already started qualify, and sorting by longnumber descending
            // puts the latest first, which then goes into the multi-value period field as a
            // one-element array.
            filter.and("startdate", "<=", new Date());
            DynamicObjectCollection periodMems = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{filter}, "longnumber desc");
            if (periodMems != null && periodMems.size() > 0) {
                this.getModel().setValue("period", new Long[]{((DynamicObject) periodMems.get(0)).getLong("id")});
            }
        }
        //币种
        DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member", "id", new QFilter[]{
                new QFilter("sourceid", "=", bodysystem.getDynamicObject("currency").getPkValue()),
                new QFilter("dimtype", "=", DimensionType.CURRENCY.getNumber()),
                new QFilter("bodysystem", "=", bodysystem.getPkValue())
        });
        this.getModel().setValue("reportcurrency", Optional.ofNullable(targetCurrency).map(o -> o.getLong("id")).orElseGet(() -> null));

    }

    /**
     * Every lookup reads the model when it opens, not when it is registered. A lookup that needs a
     * missing prerequisite throws KDBizException with a localized prompt, which stops the list
     * from opening.
     */
    private void initF7() {
        IDataModel model = this.getModel();
        BasedataEdit bodysystemEdit = (BasedataEdit) this.getControl("bodysystem");
        bodysystemEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The system list is limited to the systems that the authority filter for this app and
            // form key allows.
            QFilter systemAuthFilter = ModelHelper.getSystemAuthWithCheckManagerFilter(this.getView().getFormShowParameter().getAppId(), "fpm_plansummary");
            showParameter.getListFilterParameter().setFilter(systemAuthFilter);
            showParameter.setShowTitle(false);
        });

        BasedataEdit reportTypeEdit = (BasedataEdit) this.getControl("reporttype");
        reportTypeEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系。", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            } else {
                // Report types are limited to all the report types in the system's
                // applyrereportentry, whatever their status, whereas initBodySystem takes only
                // enabled ones.
                List<Object> rerporttypeids = (List) bodysystem.getDynamicObjectCollection("applyrereportentry").stream().map((v) -> {
                    return v.getDynamicObject("rerporttype").getPkValue();
                }).collect(Collectors.toList());
                QFilter filter = new QFilter("id", "in", rerporttypeids);
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
            }
        });

        BasedataEdit periodEdit = (BasedataEdit) this.getControl("period");
        periodEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject reporttype = (DynamicObject) model.getValue("reporttype");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系。", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            } else if (reporttype == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择编报类型。", "ReportPlanSummaryPlugin_1", "tmc-fpm-formplugin", new Object[0]));
            } else {
                QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
                filter.and("reporttype", "=", reporttype.getPkValue());
                filter.and("appid", "=", AppTypeEnum.FPM.getCode());
                // A month-week cycle also accepts year-week periods: with orgreportcycle equal to
                // the MONTH_WEEK number the filter becomes periodtype in {MONTH_WEEK, YEAR_WEEK},
                // and with any other cycle it is that cycle alone.
                if (PeriodType.MONTH_WEEK.getNumber().equals(reporttype.getString("orgreportcycle"))) {
                    filter.and("periodtype", "in", new Object[]{PeriodType.MONTH_WEEK.getNumber(), PeriodType.YEAR_WEEK.getNumber()});
                } else {
                    filter.and("periodtype", "in", new Object[]{reporttype.getString("orgreportcycle")});
                }

                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
            }
        });
        BasedataEdit orgEdit = (BasedataEdit) this.getControl("org");
        orgEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系。", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            // The org list must match both the chosen system and the org authority filter for this
            // app.
            filter.and(ModelHelper.getOrgAuthWithCheckManagerFilter(this.getView().getFormShowParameter().getAppId(), "fpm_plansummary"));
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        BasedataEdit subjectsEdit = (BasedataEdit) this.getControl("subjects");
        subjectsEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String flow = (String) model.getValue("flow");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系。", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            } else {
                QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
                // NONLIMIT widens the list, so a flow of NONLIMIT gives [NONLIMIT, INFLOW,
                // OUTFLOW] while a flow of INFLOW gives [INFLOW] alone.
                List<String> flows = new ArrayList(3);
                flows.add(flow);
                if (FlowEnum.NONLIMIT.getValue().equals(flow)) {
                    flows.add(FlowEnum.INFLOW.getValue());
                    flows.add(FlowEnum.OUTFLOW.getValue());
                }

                filter.and("flow", "in", flows);
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
            }
        });
        BasedataEdit currencyEdit = this.getControl("currency");
        // The currency, report currency, company and settlement method lookups below all filter
        // only by the chosen system.
        currencyEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系。", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            } else {
                QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
            }
        });
        BasedataEdit reportCurrencyEdit = (BasedataEdit) this.getControl("reportcurrency");
        reportCurrencyEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系。", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            } else {
                QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
            }
        });
        BasedataEdit companyEdit = (BasedataEdit) this.getControl("company");
        companyEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系。", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            } else {
                QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
            }
        });
        BasedataEdit settlementmethodEdit = (BasedataEdit) this.getControl("settlementmethod");
        settlementmethodEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系。", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            } else {
                QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());

                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
            }
        });
    }

    /**
     * Registers this plugin with the report filter so that its search reaches search(SearchEvent),
     * and sets up the custom member fields for whatever system the model holds at this point.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportFilter custFilterCont = this.getControl("reportfilterap");
        custFilterCont.addSearchListener(this);
        this.handleCustomDimension();
    }

    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    /**
     * Only the first entry of the change set is examined, and a branch runs only when the old and
     * new values are not the same reference.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        Object oldValue = changedata.getOldValue();
        if (oldValue != newValue) {
            if ("bodysystem".equals(propName)) {
                // Clearing the system leaves all dependent fields as they are.
                if (newValue == null) {
                    return;
                }

                // Dependent fields are cleared before initBodySystem refills them, so values from
                // the old system never survive. Flow goes back to NONLIMIT, plan version to the
                // new version and the detail-report flag to false.
                this.getModel().setValue("reporttype", (Object) null);
                this.getModel().setValue("period", (Object) null);
                this.getModel().setValue("org", (Object) null);
                this.getModel().setValue("flow", FlowEnum.NONLIMIT.getValue());
                this.getModel().setValue("subjects", (Object) null);
                this.getModel().setValue("currency", (Object) null);
                this.getModel().setValue("company", (Object) null);
                this.getModel().setValue("settlementmethod", (Object) null);
                this.getModel().setValue("containdetailreporttype", false);
                this.getModel().setValue("plannversion", PlanVersionEnum.NEW_VERSION.getValue());

                DynamicObject bodysystem = (DynamicObject) newValue;
                this.initBodySystem(bodysystem.getPkValue());

                // Custom members are cleared before handleCustomDimension rebinds the three slots,
                // because the slots may now stand for different dimensions.
                this.getModel().setValue("custommember1",null);
                this.getModel().setValue("custommember2",null);
                this.getModel().setValue("custommember3",null);
                handleCustomDimension();

                // The cast assumes the system's primary key is a Long.
                DefaultModelHelper.save((Long) bodysystem.getPkValue(), getView().getFormShowParameter().getAppId());
            } else {
                FlowEnum[] flows;
                // The flow choices depend on the dimension type: subjects gives [BALANCE, INFLOW,
                // OUTFLOW, NONLIMIT] and any other type gives [INFLOW, OUTFLOW, NONLIMIT].
                if ("dimtype".equals(propName)) {
                    flows = new FlowEnum[]{FlowEnum.INFLOW, FlowEnum.OUTFLOW, FlowEnum.NONLIMIT};
                    if (DimensionType.SUBJECTS.getNumber().equals(newValue)) {
                        flows = new FlowEnum[]{FlowEnum.BALANCE, FlowEnum.INFLOW, FlowEnum.OUTFLOW, FlowEnum.NONLIMIT};
                    }

                    List<ComboItem> comboItems = new ArrayList(3);
                    for (FlowEnum dimtype : flows) {
                        ComboItem comboItem = new ComboItem();
                        comboItem.setValue(dimtype.getValue());
                        comboItem.setCaption(new LocaleString(dimtype.getName()));
                        comboItems.add(comboItem);
                    }

                    ((ComboEdit) this.getControl("flow")).setComboItems(comboItems);
                    // Resetting to NONLIMIT keeps the selected flow inside the list just rebuilt.
                    this.getModel().setValue("flow", FlowEnum.NONLIMIT.getValue());
                } else if ("reporttype".equals(propName)) {
                    // Selects the latest already-started, enabled period of this app for the
                    // report type's cycle, and clears the period when none matches.
                    DynamicObject reporttype = (DynamicObject) newValue;
                    DynamicObject bodysystem = (DynamicObject) this.getModel().getValue("bodysystem");
                    if (bodysystem == null) {
                        throw new KDBizException(ResManager.loadKDString("请先选择资金计划体系。", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
                    }

                    if (reporttype == null) {
                        return;
                    }

                    QFilter filter = (new QFilter("bodysystem", "=", bodysystem.getPkValue())).and("reporttype", "=", reporttype.getPkValue());
                    filter.and("periodtype", "=", reporttype.getString("orgreportcycle"));
                    filter.and("startdate", "<=", new Date());
                    filter.and("enable", "=", true);
                    filter.and("appid", "=", AppTypeEnum.FPM.getCode());
                    DynamicObjectCollection periodMems = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{filter}, "longnumber desc");
                    if (periodMems != null && periodMems.size() > 0) {
                        this.getModel().setValue("period", new Long[]{((DynamicObject) periodMems.get(0)).getLong("id")});
                    } else {
                        this.getModel().setValue("period", (Object) null);
                    }
                } else if ("flow".equals(propName)) {
                    // For any flow other than NONLIMIT, only the chosen subjects whose base data
                    // has that flow are kept. For example, subjects with flows inflow and outflow
                    // and a new flow of inflow keep just the first, and an empty result is stored
                    // as null to clear the field.
                    if (!FlowEnum.NONLIMIT.getValue().equals(newValue)) {
                        DynamicObjectCollection subjectList = new DynamicObjectCollection();

                        for (DynamicObject subject : (DynamicObjectCollection) this.getModel().getValue("subjects")) {
                            if (subject.getString("fbasedataid.flow").equals(newValue)) {
                                subjectList.add(subject);
                            }
                        }

                        if (subjectList.size() < 1) {
                            subjectList = null;
                        }

                        this.getModel().setValue("subjects", subjectList);
                    }
                } else if ("amountunit".equals(propName)) {
                    ReportFilter control=this.getControl("reportfilterap");
                    control.addSearchListener(this);
                    control.search();
                }
            }

        }
    }

    /**
     * The parameter comes from the search event, and the search stops when getAnalysisHeader
     * reports missing required fields.
     */
    public void search(SearchEvent evt) {
        ReportQueryParam reportQueryParam = evt.getRepotParam();
        AnalysisHeader tAnalysisHeader = new AnalysisHeader();
        boolean success=this.getAnalysisHeader(reportQueryParam, tAnalysisHeader);
        if(!success){
            return;
        }

        getOrCreateReportController().loadAnalysisReport(AnalysisReportType.MULTI, tAnalysisHeader);
        //同步表头
        this.getModel().setValue("amountunit",tAnalysisHeader.getAmountUnit().getNumber());
        this.getModel().setValue("exratetable",tAnalysisHeader.getExchangeRateTableId());
        this.getModel().setValue("exchangeratedate",tAnalysisHeader.getExchangeRateDate());
        // The result panel and the export and print buttons become visible only after a search has
        // passed validation.
        this.getView().setVisible(true,new String[]{"flexpanelap","exportexcel"});
        this.getView().setVisible(true,new String[]{"print"});
    }

    /**
     * 获取控制器，
     */
    protected IAnalysisReportManageController getOrCreateReportController() {
        if (null == controller) {
            controller = new AnalysisReportManageController(this);
        }
        return controller;
    }

    /**
     * 汇总表刷新模板
     *
     * @param book
     */
    public void refreshBook(Book book) {
        // A null book leaves the spreadsheet and the cached sizes and empty rows unchanged.
        if(null==book){
            this.getView().showTipNotification(ResManager.loadKDString("当前无定制模板数据，无法预览。", "TemplateManageBasePlugin_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        //初始化（获取模板的宽高,合并工作表,生成需要的sheet的行列下标)
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class)).orElse(0);
        int maxCol =Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class)).orElse(0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols =  Sheet.generateIntegerNumByScope(maxCol);
        SpreadCommandInvoker invoker = this.getSpreadCommandInvoker();
        ISpreadCommand spreadCommand = (new ReportInitializationGenerator(maxRows, maxCols)).generatorChain(invoker, book);
        // The lock on Sheet1 is appended as the tail command, so it runs after every
        // initialization command.
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
        spreadCommand.execCommand();
        //获取数据单元格全为空值的行号
        Map<Integer, List<Cell>> rowCellMap = book.getSheet().getCellList().stream().filter(o -> o.getCellDimType()== CellDimTypeEnum.DATADIMS).collect(Collectors.groupingBy(Cell::getRow));
        List<Integer> rows =rowCellMap.entrySet().stream().filter(o->o.getValue().stream().noneMatch(cell-> EmptyUtil.isNoEmpty((Object) cell.getValue()))).map(Map.Entry::getKey).collect(Collectors.toList());
        FpmPageCacheHelper.setCacheData(this.getView(),"emptyRows",rows);
        //记录刷新模板后表的宽高
        FpmPageCacheHelper.setCacheData(this.getView(), "maxrow",book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(this.getView(), "maxcol",book.getSheet().getCols().stream().max(Integer::compareTo).get());
    }

    public void refreshAnalysisBook(Book book) {

    }

    /**
     * Several messages appear together in one message box under a summary line, joined by
     * newlines, so ["a", "b"] shows "a\nb". A single message becomes an error notification, and
     * null or empty input shows nothing.
     */
    public void showErrMessage(List<String> errMessageList) {
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。", "ReportPlanPlugin_1", "tmc-fpm-formplugin", new Object[0]), (String) errMessageList.stream().reduce((a, b) -> {
                    return a + '\n' + b;
                }).orElseGet(() -> {
                    return "";
                }), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                this.getView().showErrorNotification((String) errMessageList.get(0));
            }

        }
    }

    /**
     * A null message shows nothing.
     */
    public void showSuccessMessage(String successMessage) {
        if (null != successMessage) {
            this.getView().showSuccessNotification(successMessage);
        }

    }

    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    public void initAnalysisTpl(ReportTemplate template) {

    }

    /**
     * Fills the given header in place and returns true. When any required filter is missing it
     * shows the localized fill-required message and returns false, leaving the header unfilled.
     */
    private boolean getAnalysisHeader(ReportQueryParam reportQueryParam, AnalysisHeader tAnalysisHeader) {
        if (Objects.isNull(reportQueryParam)) {
            // A null parameter is replaced by the query parameter that the report cache holds for
            // this page id, which is how the export path gets the last searched filter.
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
        }
        List<FilterItemInfo> tFilterItems = reportQueryParam.getFilter().getFilterItems();
        // Items with null values are dropped, so a missing key and an empty value read alike
        // below, and when a property name appears twice the first value wins.
        Map<String, Object> tFilterItemMap = (Map) tFilterItems.stream().filter((v) -> {
            return v.getValue() != null;
        }).collect(Collectors.toMap(FilterItemInfo::getPropName, (o) -> {
            return o.getValue();
        }, (a, b) -> {
            return a;
        }));
        DynamicObject bodysystem = (DynamicObject) tFilterItemMap.get("bodysystem");
        String dimtype = (String) tFilterItemMap.get("dimtype");
        DynamicObject reporttype = (DynamicObject) tFilterItemMap.get("reporttype");
        DynamicObjectCollection period = (DynamicObjectCollection) tFilterItemMap.get("period");
        DynamicObject reportcurrency = (DynamicObject) tFilterItemMap.get("reportcurrency");
        String plannversion = (String) tFilterItemMap.get("plannversion");
        DynamicObjectCollection org = (DynamicObjectCollection) tFilterItemMap.get("org");
        // System, dimension type, report type, period, report currency, plan version and org are
        // all required.
        if (bodysystem != null && dimtype != null && reporttype != null && period != null && reportcurrency != null && plannversion != null && org != null) {
            tAnalysisHeader.setBodySystemId(bodysystem.getLong("id"));
            List<Long> periodIds = (List) period.stream().map((v) -> {
                return v.getLong("id");
            }).collect(Collectors.toList());
            tAnalysisHeader.setPeriodId(periodIds);
            // The amount unit is taken from the model, not from the filter parameter.
            String amountunit = (String) this.getModel().getValue("amountunit");
            tAnalysisHeader.setAmountUnit(AmountUnit.getByNumber(amountunit));
            String flow = (String) tFilterItemMap.get("flow");
            boolean containdetailreporttype = (Boolean) tFilterItemMap.get("containdetailreporttype");
            boolean displaycurrency = (Boolean) tFilterItemMap.get("displaycurrency");
            DynamicObjectCollection subjects = (DynamicObjectCollection) tFilterItemMap.get("subjects");
            DynamicObjectCollection currency = (DynamicObjectCollection) tFilterItemMap.get("currency");
            DynamicObjectCollection company = (DynamicObjectCollection) tFilterItemMap.get("company");
            DynamicObjectCollection settlementmethod = (DynamicObjectCollection) tFilterItemMap.get("settlementmethod");
            // When no internal offset state is given, the before-offset state is used.
            String state = null != tFilterItemMap.get("internaloffsetstate") ? tFilterItemMap.get("internaloffsetstate").toString() : InternalOffsetStateType.BEFOREOFFSET.getNumber();
            tAnalysisHeader.setInternalOffsetState(state);
            tAnalysisHeader.setDimType(dimtype);
            tAnalysisHeader.setFlow(flow);
            tAnalysisHeader.setPlannversion(plannversion);
            tAnalysisHeader.setReportTypeId(reporttype.getLong("id"));
            tAnalysisHeader.setReportCurrency(reportcurrency.getLong("id"));
            tAnalysisHeader.setContainDetailReportType(containdetailreporttype);
            tAnalysisHeader.setDisplaycurrency(displaycurrency);
            List orgIds;
            if (Objects.nonNull(org)) {
                orgIds = (List) org.stream().map((v) -> {
                    return v.getLong("id");
                }).collect(Collectors.toList());
                tAnalysisHeader.setOrg(orgIds);
            } else {
                String appId = this.getView().getFormShowParameter().getAppId();
                orgIds = ModelHelper.getOrgAuthScopeWithCheckManager(appId, "fpm_report");
                if (!CollectionUtils.isEmpty(orgIds)) {
                    tAnalysisHeader.setOrg(orgIds);
                }
            }

            // One list variable is reused for subjects, currency, company and settlement method,
            // and each optional filter is set on the header only when it was supplied.
            List subjectsIds;
            if (Objects.nonNull(subjects)) {
                subjectsIds = (List) subjects.stream().map((v) -> {
                    return v.getLong("id");
                }).collect(Collectors.toList());
                tAnalysisHeader.setSubjects(subjectsIds);
            }

            if (Objects.nonNull(currency)) {
                subjectsIds = (List) currency.stream().map((v) -> {
                    return v.getLong("id");
                }).collect(Collectors.toList());
                tAnalysisHeader.setCurrency(subjectsIds);
            }

            if (Objects.nonNull(company)) {
                subjectsIds = (List) company.stream().map((v) -> {
                    return v.getLong("id");
                }).collect(Collectors.toList());
                tAnalysisHeader.setCompany(subjectsIds);
            }

            if (Objects.nonNull(settlementmethod)) {
                subjectsIds = (List) settlementmethod.stream().map((v) -> {
                    return v.getLong("id");
                }).collect(Collectors.toList());
                tAnalysisHeader.setSettlementMethod(subjectsIds);
            }

            fillCustomMap(tAnalysisHeader, tFilterItemMap, bodysystem);

        } else {
            this.showErrMessage(Collections.singletonList(ResManager.loadKDString("请填写必录项。", "ReportPlanSummaryPlugin_2", "tmc-fpm-formplugin", new Object[0])));
            return false;
        }
        return true;
    }

    /**
     * Builds a map from custom dimension number to member ids. Every enabled member of each custom
     * dimension goes in first, then the dimensions the user narrowed are overwritten. If dimension
     * C1 has members 11, 12 and 13 and the user picked 12, C1 maps to [12] while an unpicked C2
     * keeps all its members. The header is left without custom dimensions when no custom filter is
     * set, the system has no custom dimensions, or no enabled members exist.
     */
    private void fillCustomMap(AnalysisHeader tAnalysisHeader, Map<String, Object> tFilterItemMap, DynamicObject bodysystem) {
        Object custom1 = tFilterItemMap.get("custommember1");
        Object custom2 = tFilterItemMap.get("custommember2");
        Object custom3 = tFilterItemMap.get("custommember3");
        if (Objects.isNull(custom1) && Objects.isNull(custom2) && Objects.isNull(custom3)) {
            return;
        }
        String selectProp = "id,number,basedata,memberfrom,relbasedata";
        Map<Object, DynamicObject> customDimensionCacheMap = BusinessDataServiceHelper.loadFromCache("fpm_dimension", selectProp, new QFilter[]{new QFilter("bodysystem", "=", bodysystem.getPkValue()), new QFilter("basedata", "=", DimsionEnums.CUSTOM.getNumber())});
        if (EmptyUtil.isEmpty(customDimensionCacheMap)) {
            return;
        }
        // Keys are converted to Long so that they line up with the Long keys that memberMap gets
        // from getLong.
        Set<Long> dimIds = (Set<Long>) customDimensionCacheMap.keySet().stream().map((i) -> {
            return Long.valueOf(i.toString());
        }).collect(Collectors.toSet());
        QFilter memberQuery = (new QFilter("bodysystem", "=", bodysystem.getPkValue())).and("dimension", "in", dimIds).and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> memberCacheMap = BusinessDataServiceHelper.loadFromCache("fpm_member", "id,dimension", new QFilter[]{memberQuery});
        if (EmptyUtil.isEmpty(memberCacheMap)) {
            return;
        }
        Map<String, List<Long>> customMember = new HashMap(8);
        Map<Object, List<DynamicObject>> memberMap = (Map) memberCacheMap.values().stream().collect(Collectors.groupingBy((i) -> {
            return i.getLong("dimension.id");
        }));
        dimIds.forEach((id) -> {
            DynamicObject dim = (DynamicObject) customDimensionCacheMap.get(id);
            List<DynamicObject> members = (List) memberMap.get(id);
            // A dimension with no enabled members gets no entry in the map.
            if (!CollectionUtils.isEmpty(members)) {
                List<Long> memIds = (List) members.stream().map((i) -> {
                    return i.getLong("id");
                }).collect(Collectors.toList());
                customMember.put(dim.getString("number"), memIds);
            }

        });
        // Each slot is applied after the defaults, so the user's picks replace the full member
        // list of their dimension.
        this.handleCustomHeader(customMember, (DynamicObjectCollection) tFilterItemMap.get("custommember1"));
        this.handleCustomHeader(customMember, (DynamicObjectCollection) tFilterItemMap.get("custommember2"));
        this.handleCustomHeader(customMember, (DynamicObjectCollection) tFilterItemMap.get("custommember3"));
        tAnalysisHeader.setCustomDimension(customMember);
    }

    /**
     * The dimension number is read from the first selected member, which relies on every member in
     * one slot belonging to the same dimension, as the slot's lookup filter ensures. Null or empty
     * input leaves the map unchanged.
     */
    private void handleCustomHeader(Map<String, List<Long>> customMember, DynamicObjectCollection custom) {
        if (!CollectionUtils.isEmpty(custom)) {
            DynamicObject dimension = (DynamicObject) ((DynamicObject) custom.get(0)).get("dimension");
            List<Long> memberIds = (List) custom.stream().map((o1) -> {
                return o1.getLong("id");
            }).collect(Collectors.toList());
            customMember.put(dimension.getString("number"), memberIds);
        }
    }

    /**
     * Shows all three custom fields, then hides them all when there is no system or the system has
     * no custom dimensions. Otherwise each custom dimension, in map order, takes the next slot
     * from custommember1 onward and gets its caption and a lookup filter. For example, two
     * dimensions configure slots 1 and 2, and slot 3 is hidden and cleared.
     */
    private void handleCustomDimension() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"custommember1", "custommember2", "custommember3"});
        DynamicObject bodysystem = (DynamicObject) this.getModel().getValue("bodysystem");
        if (bodysystem == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"custommember1", "custommember2", "custommember3"});
        } else {
            String selectProp = "id,number,name,basedata,memberfrom,relbasedata";
            Map<Object, DynamicObject> customDimensionCacheMap = BusinessDataServiceHelper.loadFromCache("fpm_dimension", selectProp, new QFilter[]{new QFilter("bodysystem", "=", bodysystem.getPkValue()), new QFilter("basedata", "=", DimsionEnums.CUSTOM.getNumber())});
            if (EmptyUtil.isEmpty(customDimensionCacheMap)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"custommember1", "custommember2", "custommember3"});
            } else {
                Collection<DynamicObject> customDimension = customDimensionCacheMap.values();
                int index = 1;

                for (DynamicObject dimension : customDimension) {
                    String customName = "custommember" + index;
                    String name = dimension.getString("name");
                    String dimType = dimension.getString("basedata");
                    Object dimId = dimension.getPkValue();
                    BasedataEdit mulBasedataEdit = (BasedataEdit) this.getControl(customName);
                    mulBasedataEdit.setCaption(new LocaleString(name));
                    // The lookup filter uses the dimension id, type and system captured for this
                    // slot when the listener is added, and it shows only enabled members.
                    mulBasedataEdit.addBeforeF7SelectListener((item) -> {
                        ListShowParameter showParameter = (ListShowParameter) item.getFormShowParameter();
                        QFilter qFilter = (new QFilter("dimension", "=", dimId)).and("dimtype", "=", dimType).and("bodysystem", "=", bodysystem.getPkValue()).and("enable", "=", "1");
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    });
                    ++index;
                }

                // Slots that no dimension used are hidden and their values cleared, so stale
                // members cannot reach fillCustomMap.
                for (int i = index; i < 4; ++i) {
                    String customName = "custommember" + i;
                    this.getView().setVisible(Boolean.FALSE, new String[]{customName});
                    this.getModel().setValue(customName, (Object) null);
                }

            }
        }
    }
    /**
     * Reads the row list that refreshBook cached for the current book.
     */
    private List<Integer> getEmptyValRows() {
        return FpmPageCacheHelper.getCacheDatas(this.getView(), "emptyRows", Integer.class);
    }


}
