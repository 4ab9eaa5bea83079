/*
 * Drives a report-filter form that opens from a parent analysis view and draws a multidimensional
 * fund-plan analysis into a spreadsheet control. When the form is created, custom parameters from
 * the parent fill the filter fields. Each dimension's default depends on where the parent's report
 * template places it (page, row or column), and the filter then searches on its own. Each search
 * validates the filter items against the single-member rules, turns them into an AnalysisHeader
 * and passes that to the analysis controller, which calls back refreshBook to render the sheet.
 * The fund plan system and template come from a ReportSearchCache that is built once from the
 * parent page cache and then kept in this page's cache, so every hook reads the same snapshot. F7
 * listeners limit the member pickers and undo multi-selections wherever a dimension's template
 * location allows only one member.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.export.IReportFormsExport;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanSearchAnalyseFormsExportImpl;
import kd.tmc.fpm.business.utils.DownloadPermissionHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.property.ReportPlanSearchAnalyseProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.formplugin.domain.report.ReportSearchCache;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * 
 * 方案内查询分析模板  plugin
 **/
public class ReportPlanSearchAnalysePlugin  extends AbstractSpreadPlugin implements SearchListener, IAnalysisReportManageView {
    
    private static Log logger = LogFactory.getLog(ReportPlanSearchAnalysePlugin.class);
    
    /**
     * Created lazily by getOrCreateReportController with this plugin as its view, so the
     * controller's callbacks, such as refreshBook and showErrMessage, land back on this instance.
     */
    private IAnalysisReportManageController controller;
    
    /**
     * Created lazily by getCellDS over a page cache service keyed by this page id. It supplies the
     * rows with no values that the hide and show empty row operations act on.
     */
    private CellDataSource cellDS;
    
    /**
     * Returns the key of the spreadsheet control this plugin draws into.
     */
    protected String getSpreadKey() {
        return "spreadap";
    }

    /**
     * Passes the serialized spread JSON unchanged to the command invoker, which rebuilds the whole
     * sheet from it.
     */
    public void rebuildSpreadJs(String json) {
        getSpreadCommandInvoker().rebuildSpread(json);
    }

    /**
     * The controller is created at most once per plugin instance; later calls reuse it, so any
     * state it holds carries over between searches.
     */
    protected IAnalysisReportManageController getOrCreateReportController() {
        if(null == this.controller) {
            this.controller = new AnalysisReportManageController(this);
        }
        return this.controller;
    }
    
    @Override
    public void initialize() {
        super.initialize();

        // Registering as a search listener routes every filter search, including the automatic one
        // fired at the end of afterCreateNewData, into search().
        ReportFilter reportFilter = (ReportFilter) this.getControl("reportfilterap");
        reportFilter.addSearchListener(this);
        // 关键字段
        ReportPlanSearchAnalyseProp.F7_SIGN_LIST.forEach(key -> ((BasedataEdit) this.getControl(key)).addBeforeF7SelectListener(getBeforeF7SelectListener()));
        // Every key in F7_SIGN_LIST gets the same shared before and after listeners; both switch
        // on the field key, so a key without a case there gets an empty filter and no multi-select
        // check.
        ReportPlanSearchAnalyseProp.F7_SIGN_LIST.forEach(key -> ((BasedataEdit) this.getControl(key)).addAfterF7SelectListener(getAfterF7SelectListener()));

        // With no parent cache entry and no copy in this page's cache there is no system or
        // template to work from, so the custom dimension setup is skipped.
        ReportSearchCache searchCache = getReportDataManagerV2();
        if(Objects.isNull(searchCache)){
            return;
        }
        // 初始化添加可见性
        presetCustomDimensionVisible(searchCache.getSystem(), searchCache,false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Without a parent page or custom parameters there is nothing to seed, and the form stays
        // empty with no automatic search.
        if (Objects.isNull(formShowParameter.getParentPageId()) || Objects.isNull(formShowParameter.getCustomParams())
                || formShowParameter.getCustomParams().size() < 1){
            return;
        }

        //查询类型
        String parentViewType = (String)formShowParameter.getCustomParam("parenttype");
        // parenttype is written to the model first because getReportDataManagerV2 reads it from
        // the model to build its cache key.
        this.getModel().setValue("parenttype",parentViewType);
        this.getModel().setValue("bodysystem", formShowParameter.getCustomParam("bodysystem"));
        this.getModel().setValue("reporttype", formShowParameter.getCustomParam("reporttype"));
        // The period parameter must be a collection; it is copied into a list so that it can be
        // written to the multi-select field as an array.
        List<Object> periodIds = new ArrayList<>((Collection<?>) formShowParameter.getCustomParam("period"));
        this.getModel().setValue("period", periodIds.toArray());

        DynamicObject reportType = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("reporttype");
        String detailReportType = reportType.getString("orgreporttype");
        // The detail flag is editable only when the chosen report type has a non-blank
        // orgreporttype. Because of the trim, a value of only spaces counts as empty.
        boolean containDetail = EmptyUtil.isNoEmpty(detailReportType.trim());
        this.getView().setEnable(containDetail,"containdetailreporttype");
        // 是否含明细类型
        boolean containDetailType = (boolean) formShowParameter.getCustomParam("containdetailreporttype");
        this.getModel().setValue("containdetailreporttype",containDetailType);
        //　金额单位
        String amountUnit = (String) formShowParameter.getCustomParam("amountunit");
        this.getModel().setValue("amountunit",amountUnit);

        // The exchange rate table and date are copied only when the parent passed them; otherwise
        // the fields keep their defaults.
        Optional.ofNullable(formShowParameter.getCustomParam("exratetable")).ifPresent(id-> this.getModel().setValue("exratetable",id));
        Optional.ofNullable(formShowParameter.getCustomParam("exchangeratedate")).ifPresent(exchangeRateDate-> this.getModel().setValue("exchangeratedate",exchangeRateDate));

        // 默认查询组织
        this.getModel().setValue("dimtype",DimsionEnums.ORG.getNumber());

        // This lookup must come after parenttype is set. dimtype must already hold the org number
        // because handleDimensionByLocation compares it when a dimension sits in the template's
        // columns.
        ReportSearchCache searchCache = getReportDataManagerV2();
        if(Objects.isNull(searchCache)){
            return;
        }
        // Org, subjects and period defaults each come from where the template places that main
        // dimension.
        FundPlanSystem system = searchCache.getSystem();
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        handleDimensionByLocation("org",orgDim,searchCache);
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        handleDimensionByLocation("subjects",subjectDim,searchCache);
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        handleDimensionByLocation("period",periodDim,searchCache);
        // The map is keyed by dimension id, and its values are the member ids the parent had
        // selected for its page dimensions.
        Map<Long,List<Long>> selectedPageDimList = (Map<Long, List<Long>>) formShowParameter.getCustomParam("filterDimMemberIds");

        // 汇报币种
        this.getModel().setValue("reportcurrency",formShowParameter.getCustomParam("reportcurrency"));
        // 币种
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        // A missing map entry yields null, so currency is set only when the parent had currency
        // members selected on its page.
        List<Long> currencyIds = selectedPageDimList.get(currencyDim.getId());
        if(!CollectionUtils.isEmpty(currencyIds)) {
            this.getModel().setValue("currency", currencyIds.toArray());
        }
        // 分析指标
        List<Long> metricIds = (List<Long>) formShowParameter.getCustomParam("metric");
        // The metric parameter holds member ids and also limits the metric picker in the before-F7
        // listener.
        if(!CollectionUtils.isEmpty(metricIds)) {
            this.getModel().setValue("metric", metricIds.toArray());
        }
        // 内部抵消状态默认选中
        String innerOffsetStatus = (String) formShowParameter.getCustomParam("internaloffsetstate");
        if(EmptyUtil.isNotEmpty(innerOffsetStatus)) {
            this.getModel().setValue("internaloffsetstate", innerOffsetStatus);
        }
        // 方案状态默认选中
        String planStatus = (String) formShowParameter.getCustomParam("planstatus");
        if(EmptyUtil.isNotEmpty(planStatus)) {
            this.getModel().setValue("planstatus", planStatus);
        }

        // 单据状态默认选中
        String billStatus = (String) formShowParameter.getCustomParam("billstatus");
        if(EmptyUtil.isNotEmpty(billStatus)) {
            this.getModel().setValue("billstatus", billStatus);
        }

        // 右键菜单按钮、工具条初始化
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
        hideItems.add(ContextMenuItemsEnum.PASTEALL);
        hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
        ISpreadCommand spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems, hideItems).generatorChain(this.getSpreadCommandInvoker());
        spreadCommand.execCommand();
        ReportTemplate reportTemplate = searchCache.getTemplate();


        // The currency field is shown only when the template puts the currency dimension on the
        // page; in rows, columns or nowhere it is hidden.
        DimLocation currencyLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate, currencyDim.getId());
        this.getView().setVisible(currencyLocation != null && currencyLocation.inPage(), "currency");

        // The dimtype choices start with the org, subject and currency dimensions.
        // presetSearchDimTypeVisible then appends more choices depending on the analysis type and
        // sets the list on the combo.
        List<ComboItem> comboItems = initSearchDimType(system);
        presetSearchDimTypeVisible(formShowParameter,system,reportTemplate,comboItems);
        // initValue is true here, so the company, settlement and custom dimension fields are also
        // filled from the parent's selections.
        presetCustomDimensionVisible(system,searchCache,true);
        ReportFilter control = (ReportFilter) this.getControl("reportfilterap");
        // Triggers the first search right away, which arrives in search() like a user-started one.
        control.search();
 
    }

    /**
     * Extends the dimtype choices by analysis type, then always writes the list to the combo.
     * Synthesis analysis adds company, settlement and custom dimensions only when the template
     * places them off the page, for example company in rows is added while settlement on the page
     * is not. Execute analysis adds all of them whatever their location. Other types keep only the
     * org, subject and currency choices.
     */
    private void presetSearchDimTypeVisible(FormShowParameter formShowParameter, FundPlanSystem system, ReportTemplate reportTemplate, List<ComboItem> comboItems) {
        String analyseType =  (String)formShowParameter.getCustomParam("parenttype");
        AnalysisReportType analysisReportType=AnalysisReportType.getByNumber(analyseType);
        if(analysisReportType != null && analysisReportType.isSynthesisAnalysis()){

            Dimension companyDim = system.getMainDimensionByDimType(DimensionType.COMPANY);
            if (companyDim != null) {
                DimLocation companyDimLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate, companyDim.getId());
                if (companyDimLocation != null && !companyDimLocation.inPage()) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(companyDim.getNumber());
                    comboItem.setCaption(new LocaleString(companyDim.getName()));
                    comboItems.add(comboItem);
                }
            }
            Dimension settleDim = system.getMainDimensionByDimType(DimensionType.SETTLEMENT_TYPE);
            if (settleDim != null) {
                DimLocation settleDimLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate, settleDim.getId());
                if (settleDimLocation != null && !settleDimLocation.inPage()) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(settleDim.getNumber());
                    comboItem.setCaption(new LocaleString(settleDim.getName()));
                    comboItems.add(comboItem);
                }
            }
            List<Dimension> customDimensions = system.getCustomDimensionByDimType();
            if (!CollectionUtils.isEmpty(customDimensions)) {
                customDimensions.forEach(i -> {
                    DimLocation dimLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate, i.getId());
                    if (dimLocation != null && !dimLocation.inPage()) {
                        ComboItem comboItem = new ComboItem();
                        comboItem.setValue(i.getNumber());
                        comboItem.setCaption(new LocaleString(i.getName()));
                        comboItems.add(comboItem);
                    }
                });
            }
        }
        // Here the template location is not checked: every existing company, settlement and custom
        // dimension becomes a choice.
        if(analysisReportType != null &&  analysisReportType.isExecuteAnalysis()){
            // 执行跟踪分析
            Dimension companyDim = system.getMainDimensionByDimType(DimensionType.COMPANY);
            if (companyDim != null) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(companyDim.getNumber());
                comboItem.setCaption(new LocaleString(companyDim.getName()));
                comboItems.add(comboItem);
            }
            Dimension settleDim = system.getMainDimensionByDimType(DimensionType.SETTLEMENT_TYPE);
            if (settleDim != null) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(settleDim.getNumber());
                comboItem.setCaption(new LocaleString(settleDim.getName()));
                comboItems.add(comboItem);
            }
            List<Dimension> customDimensions = system.getCustomDimensionByDimType();
            if (!CollectionUtils.isEmpty(customDimensions)) {
                customDimensions.forEach(i -> {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(i.getNumber());
                    comboItem.setCaption(new LocaleString(i.getName()));
                    comboItems.add(comboItem);
                });
            }
        }
        ((ComboEdit)this.getControl("dimtype")).setComboItems(comboItems);
    }

    /**
     * Keeps the order of system.getDimList and picks out the org, subject and currency dimensions.
     * The list returned can still be changed, because more items are appended to it afterwards.
     */
    private List<ComboItem> initSearchDimType(FundPlanSystem system) {
        List<Dimension> dimList = system.getDimList();
        List<ComboItem> comboItems = new ArrayList<>(dimList.size());
        for(Dimension dimension : dimList){
            boolean isSearchDimType = dimension.getDimType().isOrgDim() || dimension.getDimType().isSubjectDim() ||  dimension.getDimType().isCurrencyDim();
            if(isSearchDimType){
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(dimension.getNumber());
                comboItem.setCaption(new LocaleString(dimension.getName()));
                comboItems.add(comboItem);
            }
        }
        return  comboItems;
    }

    /**
     * Writes a default value into the filter field named by column. If the template has the
     * dimension on the page, the parent's page selection narrows the template's member scope. In
     * rows, the members are gathered from the parent's selected row cells. In columns, they come
     * from the selected column cells, or a single top member is used when this dimension is the
     * current dimtype. A dimension found in none of these leaves the field as it is.
     */
    public void handleDimensionByLocation(String column,Dimension dimension, ReportSearchCache searchCache){

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // filterDimMemberIds maps a dimension id to member ids. The row and column lists hold maps
        // whose JSON values deserialize to ReportCalcVal, each carrying a dimension id and a
        // member value.
        Map<Long,List<Long>> selectedPageDimList = (Map<Long, List<Long>>) formShowParameter.getCustomParam("filterDimMemberIds");
        List<Map<String, JSONObject>> selectedRowDimList =  (List<Map<String, JSONObject>>)formShowParameter.getCustomParam("selectedRowDimList");
        List<Map<String, JSONObject>> selectedColDimList = (List<Map<String, JSONObject>>) formShowParameter.getCustomParam("selectedColDimList");
        Long dimensionId = dimension.getId();
        // Indexes every member by id so that the template's member scopes, which are lists of ids,
        // can be resolved. Collectors.toMap throws if two members share an id.
        Map<Long,DimMember> dimMemberMap = dimension.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId,Function.identity()));

        ReportTemplate reportTemplate = searchCache.getTemplate();
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        // Only the first page entry for this dimension is used, and a page placement takes
        // priority over any row or column entry.
        List<TemplateDim> pageDim = pageDimList.stream().filter(i -> NumberUtils.equals(dimensionId,i.getDimensionId())).collect(Collectors.toList());

        if(!CollectionUtils.isEmpty(pageDim)){
            // When the parent passed nothing for this dimension, the set is empty. For
            // single-value dimensions that means the scope below is not narrowed.
            List<Long> dimValList = selectedPageDimList.getOrDefault(dimensionId,new ArrayList<>(1));
            Set<Long> dimValSet = new HashSet<>(dimValList);
            TemplateDim templateDim = pageDim.get(0);

            List<DimMember> memberScopeList = templateDim.getMemberScope().stream().map(dimMemberMap::get).collect(Collectors.toList());

            // 自定义维度、公司、结算方式 放置页面，那么可多选
            boolean optionalDim = dimension.getDimType().isCustomDim() || dimension.getDimType().isSettlementType() || dimension.getDimType().isCompany();
            // Company, settlement and custom dimensions allow several members. If the parent
            // selected none of them, the field stays empty instead of being filled with the whole
            // scope.
            if(optionalDim ){
                if(CollectionUtils.isEmpty(dimValSet)){
                    return;
                }
            }

            if(optionalDim ){
                // Keeps the scope members, in template order, that the parent selected. The
                // empty-set test cannot pass here because empty sets returned above.
                List<Long> filterScope = memberScopeList.stream().filter(i -> CollectionUtils.isEmpty(dimValSet) || dimValSet.contains(i.getId())).map(DimMember::getId).collect(Collectors.toList());
                this.getModel().setValue(column,filterScope.toArray());
            } else {
                // Single-value dimensions get the member with the lowest level number in the
                // narrowed scope. For example, with scope levels 2, 3, 3 and no selection, the
                // level-2 member is written; with an empty result nothing is written.
                memberScopeList.stream().filter(i -> CollectionUtils.isEmpty(dimValSet) || dimValSet.contains(i.getId())).min(Comparator.comparing(DimMember::getLevel)).ifPresent(member -> {
                    this.getModel().setValue(column, new Object[]{member.getId()});
                });
            }

            return;
        }

        List<TemplateDim> rowDimList = reportTemplate.getRowDimList();
        List<TemplateDim> rowDim = rowDimList.stream().filter(i -> NumberUtils.equals(dimensionId,i.getDimensionId())).collect(Collectors.toList());
        boolean dimInRow = !CollectionUtils.isEmpty(rowDim);
        if(dimInRow){
            // Flattens every selected row cell, deserializes each value to ReportCalcVal and keeps
            // those for this dimension. Each value is cast to Long and collected into a set, so a
            // member repeated across cells is written once.
            Set<Long> dimValSet = selectedRowDimList.stream().map(Map::values).flatMap(Collection::stream).map(jsonObject -> (ReportCalcVal)jsonObject.toJavaObject(ReportCalcVal.class)).filter(obj -> dimensionId.compareTo(obj.getDimensionId())==0).map(obj -> (Long)obj.getValue()).collect(Collectors.toSet());
            this.getModel().setValue(column,dimValSet.toArray());
            return;
        }
        List<TemplateDim> colDimList = reportTemplate.getColDimList();
        List<TemplateDim> colDim = colDimList.stream().filter(i -> NumberUtils.equals(dimensionId,i.getDimensionId())).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(colDim)){
            Set<Long> dimValSet = selectedColDimList.stream().map(Map::values).flatMap(Collection::stream).map(jsonObject -> (ReportCalcVal)jsonObject.toJavaObject(ReportCalcVal.class)).filter(obj -> dimensionId.compareTo(obj.getDimensionId())==0).map(obj -> (Long)obj.getValue()).collect(Collectors.toSet());
            String searchDimType = (String) this.getModel().getValue("dimtype");
            // A match with the current dimtype is the reason afterCreateNewData sets dimtype to
            // org before filling org, subjects and period.
            boolean equalSearchDimType =  EmptyUtil.equals( dimension.getNumber(),searchDimType);
            if(equalSearchDimType){
                // 按最小级次查询
                TemplateDim templateDim = colDim.get(0);
                List<DimMember> memberScopeList = templateDim.getMemberScope().stream().map(dimMemberMap::get).collect(Collectors.toList());
                List<DimMember> filterScope = memberScopeList.stream().filter(i -> CollectionUtils.isEmpty(dimValSet) || dimValSet.contains(i.getId())).collect(Collectors.toList());
                // Gives the lowest level number in the narrowed scope, or 0 when the scope is
                // empty.
                Integer minLevel = filterScope.stream().map(DimMember::getLevel).min(Comparator.comparing(i->i)).orElse(0);
                // Members are sorted by sort code before grouping, so each level's list is in
                // sort-code order. For example, A (level 1, sort 2), B (level 1, sort 1) and C
                // (level 2) give minLevel 1 and the list [B, A], so B is written.
                Map<Integer, List<DimMember>> selectLevelMemberMap = filterScope.stream().sorted(Comparator.comparing(DimMember::getSortCode)).collect(Collectors.groupingBy(DimMember::getLevel));
                List<DimMember> dimMembers = selectLevelMemberMap.get(minLevel);
                this.getModel().setValue(column,new Object[]{dimMembers.get(0).getId()});
            } else {
                // When this dimension is not the one being searched by, all of its members from
                // the parent's selected columns become the field value.
                this.getModel().setValue(column,dimValSet.toArray());
            }

        }
    }

    /**
     * Company and settlement fields are shown only when the system has the dimension and the
     * template places it somewhere, and they are filled only when initValue is true. Custom
     * dimensions are mapped in system order to the slots custommember1 to custommember3. A slot
     * gets the dimension's caption, a member filter and a multi-select check, and its dimension id
     * is stored in the page cache.
     */
    private void presetCustomDimensionVisible(FundPlanSystem system,ReportSearchCache searchCache,boolean initValue) {

        ReportTemplate reportTemplate = searchCache.getTemplate();
        Dimension companyDim = system.getMainDimensionByDimType(DimensionType.COMPANY);
        if (companyDim != null) {
            DimLocation companyDimLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate, companyDim.getId());
            if(Objects.isNull(companyDimLocation)){
                this.getView().setVisible(Boolean.FALSE, "company");
            } else {
                this.getView().setVisible(true, "company");
                if(initValue){
                    handleDimensionByLocation("company",companyDim,searchCache);
                }
            }
        } else {
            this.getView().setVisible(false, "company");
        }
        Dimension settleDim = system.getMainDimensionByDimType(DimensionType.SETTLEMENT_TYPE);
        if (settleDim != null) {
            DimLocation settleDimLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate, settleDim.getId());
            if(Objects.isNull(settleDimLocation)){
                this.getView().setVisible(Boolean.FALSE, "settlementmethod");
            } else {
                this.getView().setVisible(true, "settlementmethod");
                if(initValue){
                    handleDimensionByLocation("settlementmethod",settleDim,searchCache);
                }
            }
        } else {
            this.getView().setVisible(false, "settlementmethod");
        }

        List<Dimension> customDimensions = system.getCustomDimensionByDimType();
        if(CollectionUtils.isEmpty(customDimensions)){
            // With no custom dimensions in the system all three slots are hidden; otherwise all
            // are shown first and unused ones are hidden below.
            this.getView().setVisible(Boolean.FALSE,"custommember1","custommember2","custommember3");
        } else {
            this.getView().setVisible(Boolean.TRUE,"custommember1","custommember2","custommember3");
            // The slot index moves on only after a dimension with a template location has been
            // wired up, so dimensions that are absent from the template use no slot number.
            int index = 1;
            for(Dimension dimension:customDimensions){
                String customName = "custommember"+index;
                // 根据范围判断是否可见
                DimLocation customLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate,dimension.getId());
                if(Objects.isNull(customLocation)){
                    this.getView().setVisible(Boolean.FALSE,customName);
                    continue;
                }
                this.getView().setVisible(Boolean.TRUE,customName);
                BasedataEdit basedataEdit = (BasedataEdit)this.getControl(customName);
                basedataEdit.setCaption(new LocaleString(dimension.getName()));
                // The picker for this slot lists only enabled members of this dimension within
                // this system. The lambda captures the dimension and system of this pass through
                // the loop.
                basedataEdit.addBeforeF7SelectListener(item->{
                    ListShowParameter showParameter = (ListShowParameter) item.getFormShowParameter();
                    QFilter qFilter = new QFilter("dimension","=",dimension.getId())
                            .and("dimtype","=",dimension.getDimType().getNumber())
                            .and("bodysystem","=",system.getId())
                            .and("enable","=","1");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                });
                // Counts the picked rows, or, when none were picked, the distinct comma-separated
                // tokens of the typed text; for example "a,b,a" counts as 2. Only a count above
                // one can be rejected.
                basedataEdit.addAfterF7SelectListener(item->{
                    // 获取基础字段的key，如custommember1
                    String baseDataType = ((Control)item.getSource()).getKey();
                    int selectRows = item.getListSelectedRowCollection().size();
                    String inputText = item.getInputText();
                    if (EmptyUtil.isEmpty(selectRows) && EmptyUtil.isNoEmpty(inputText)) {
                        selectRows = Math.toIntExact(Arrays.stream(inputText.split(",")).distinct().count());
                    }
                    if (selectRows <= 1) {
                        return;
                    }

                    // The previous value comes from the report query parameter cached for this
                    // page, that is, the value as of the last search, not the last edit.
                    ReportQueryParam reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());



                    Map<String, Object> filterItemMap = getFilterMap(reportQueryParam);

                    // Several members are rejected only when the custom dimension sits in the
                    // template rows. The tip names the dimension and the old value is restored
                    // without a change event.
                    if(customLocation.inRow()){
                        Object oldValue = filterItemMap.get(baseDataType);
                        DynamicObject targetObj;
                        // The stored filter value can be a collection or a single object. Its
                        // first element supplies the dimension id used to fetch the name for the
                        // tip.
                        if(oldValue instanceof  DynamicObjectCollection){
                            DynamicObjectCollection coll = (DynamicObjectCollection)oldValue;
                            targetObj = coll.isEmpty() ? null : coll.get(0);
                        } else {
                            targetObj = (DynamicObject)oldValue;
                        }
                        Dimension customDim = Objects.isNull(targetObj) ? dimension : system.getMainDimensionByDimensionId(targetObj.getLong("dimension.id"));
                        String tips = ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。","ReportPlanSearchAnalysePlugin_2","tmc-fpm-formplugin",new Object[0]);
                        this.getView().showTipNotification(String.format(tips,customDim.getName()));
                        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),baseDataType, oldValue);
                    }

                });

                // 缓存自定义维度值
                this.getPageCache().put(customName,dimension.getId().toString());
                if(initValue){
                    handleDimensionByLocation(customName,dimension,searchCache);
                }
                index++;
            }
            // Hides the slots after the last one used, up to custommember3.
            for(int i=index ;i<4 ;i++){
                String customName = "custommember"+i;
                this.getView().setVisible(Boolean.FALSE,customName);
            }

        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String analyseType =  (String) formShowParameter.getCustomParam("parenttype");
        AnalysisReportType analysisReportType=AnalysisReportType.getByNumber(analyseType);
        // The distinct-currency switch is hidden for synthesis analysis, and shown for any other
        // type.
        if (analysisReportType != null && analysisReportType.isSynthesisAnalysis()) {
            this.getView().setVisible(false,"distinctcurrency");
        }
    }

    public void refreshBook(Book book) {
        
        // The controller passes null when there is no template data; a tip is shown and the sheet
        // is left untouched.
        if (null == book) {
            this.getView().showTipNotification(ResManager.loadKDString("当前无定制模板数据，无法预览。", "TemplateManageBasePlugin_0",
                "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        
        // Reads the row and column extents stored by the previous render, or 0 on the first one.
        // The initialization command is given the range derived from them.
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class)).orElse(0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        
        SpreadCommandInvoker invoker = this.getSpreadCommandInvoker();
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(
            maxRows,
            maxCols)
            .generatorChain(invoker, book);
        // The lock command is appended at the tail so that it runs after the initialization
        // commands have built Sheet1.
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
        spreadCommand.execCommand();
        
        // Stores the largest row and column of this book for the next refresh; pageRelease removes
        // both keys.
        FpmPageCacheHelper.setCacheData(this.getView(), "maxrow",
            book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(this.getView(), "maxcol",
            book.getSheet().getCols().stream().max(Integer::compareTo).get());
        
    }

    public void refreshAnalysisBook(Book book) {

    }

    public IPageCache getCache() {
        // Returns the parent view's page cache rather than this page's, so this form must have
        // been opened from a parent view.
        return this.getView().getParentView().getPageCache();
    }

    public void initAnalysisTpl(ReportTemplate reportTemplate) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change in the set is looked at, which is enough for single-field edits.
        ChangeData changedata = e.getChangeSet()[0];
        Object oldValue = changedata.getOldValue();
        Object newValue = changedata.getNewValue();
        switch (propName){
            case "metric":
                // A metric change is checked against the base-metric rule and may be rolled back.
                tipSelectedInvalidMetricIfNeed((DynamicObjectCollection)newValue,oldValue);
                break;
            case "dimtype":
                ReportFilter reportFilter = (ReportFilter) this.getControl("reportfilterap");
                // Changing dimtype searches again at once, because the header and the
                // column-dimension defaults depend on it.
                reportFilter.search();
                break;
            default:
                break;
        }
    }

    public void search(SearchEvent searchEvent) {
        ReportQueryParam reportQueryParam = searchEvent.getRepotParam();
        // 检查查询参数
        AnalysisHeader tAnalysisHeader = new AnalysisHeader();
        // The header is filled in place. When validation fails, the print and hide-empty-row
        // actions are hidden and the controller is not called.
        boolean success = getAnalysisHeader(reportQueryParam,tAnalysisHeader);
        if (!success) {
            this.getView().setVisible(Boolean.FALSE, "hideemptyrow","print");
            return;
        } 
        // The controller loads the report as LINK_SEARCH_ANALYSE and draws it through refreshBook;
        // only then is the sheet panel shown.
        this.getOrCreateReportController().loadAnalysisReport(AnalysisReportType.LINK_SEARCH_ANALYSE, tAnalysisHeader);
        this.getView().setVisible(true, "flexpanelap");
        this.getView().setVisible(Boolean.TRUE, "hideemptyrow","print");
    }

    /**
     * 页面关闭时移除缓存
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // These are the extent keys that refreshBook writes, cleared so that a later page does not
        // start from stale sizes.
        FpmPageCacheHelper.removeCache(this.getView(), "maxcol");
        FpmPageCacheHelper.removeCache(this.getView(), "maxrow");
    }
    
    /**
     * 展示错误信息
     * @param errMessageList
     */
    public void showErrMessage(List<String> errMessageList) {
        // A null or empty list shows nothing. Several messages are joined with newlines into one
        // message dialog, and a single message becomes an error notification.
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                this.getView().showMessage(
                    ResManager.loadKDString("有多条错误消息需要确认。", "ReportPlanPlugin_1", "tmc-fpm-formplugin", new Object[0]),
                    (String)errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElse(""),
                    MessageTypes.Default);
            } else if(errMessageList.size() == 1){
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }
    
    /**
     * 展示成功信息
     * @param successMessage
     */
    public void showSuccessMessage(String successMessage) {
        // Only null is skipped; an empty string still produces a notification.
        if (null != successMessage) {
            this.getView().showSuccessNotification(successMessage);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "hideemptyrow":
                // Both empty-row operations use the same set of empty rows from cellDS, and the
                // flag chooses whether they are shown or hidden.
                this.controlEmptyRow(false,this.getSpreadCommandInvoker(),this.getCellDS().getAllEmptyValRows());
                break;
            case "showemptyrow":
                this.controlEmptyRow(true,this.getSpreadCommandInvoker(),this.getCellDS().getAllEmptyValRows());
                break;
            case "exportexcel":
                AnalysisHeader header = new AnalysisHeader();
                // Passing null makes getAnalysisHeader read the query parameter cached for this
                // page, so the export reflects the last search rather than filter edits made
                // since.
                boolean success = getAnalysisHeader(null,header);
                if (!success) {
                    return;
                } 
                // 导出Excel
                IReportFormsExport exportExcel = new ReportPlanSearchAnalyseFormsExportImpl(header,this.getView().getFormShowParameter());
                Tuple<Boolean, String> exportResult = exportExcel.export();
                // item1 reports success. item2 is the file to download on success and the error
                // text on failure.
                if(exportResult.item1){
                    DownloadPermissionHelper.controlExportPermission(exportResult.item2, this.getView());
                    this.getView().download(exportResult.item2);
                } else {
                    this.showErrMessage(Collections.singletonList(exportResult.item2));
                }
                break;
            case "print":
                this.getSpreadCommandInvoker().print();
                break;
            default:
                break;
        }
        
    }

    /**
     * Fills the caller's header and returns true, or returns false when checkBeforeSearch rejects
     * the filter. When no parameter is given, the one cached for this page is used.
     */
    private boolean getAnalysisHeader(ReportQueryParam reportQueryParam, AnalysisHeader header) {
        
        if (Objects.isNull(reportQueryParam)) {
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
        }
        Map<String, Object> filterItemMap = getFilterMap(reportQueryParam);
        if (!checkBeforeSearch(filterItemMap)) {
            return false;
        }
        DynamicObjectCollection organisations = (DynamicObjectCollection)filterItemMap.get("org");
        int queryDataSize = EmptyUtil.isEmpty(organisations)? 1 : organisations.size();
        warpHeader( filterItemMap,header);
        return true;
    }

    /**
     * Returns null for a null parameter. Items with a null value are dropped, so the caller sees a
     * missing key, and when a property name repeats the first value wins.
     */
    public Map<String, Object> getFilterMap(ReportQueryParam reportQueryParam){
        if(reportQueryParam == null){
            return null;
        }
        return reportQueryParam
                .getFilter()
                .getFilterItems()
                .stream()
                .filter(o -> o.getValue() != null)
                .collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue, (a, b) -> a));
    }


    /**
     * Checks the filter before any header is built. Org and subjects may be empty only when the
     * template puts them in columns, and a template without them refuses the search with no
     * message. Currency, company, settlement and custom slots may be empty unless their dimension
     * sits in rows. Finally, every missing required key is listed in one message.
     */
    private boolean checkBeforeSearch(Map<String,Object> filterItemMap){

        // Without a system and template nothing can be checked, so the search is refused with no
        // message.
        ReportSearchCache searchCache = getReportDataManagerV2();
        if(Objects.isNull(searchCache)){
            return false;
        }
        FundPlanSystem system = searchCache.getSystem();
        ReportTemplate reportTemplate = searchCache.getTemplate();

        String tips ;

        DynamicObjectCollection subjects = (DynamicObjectCollection)filterItemMap.get("subjects");
        // Empty subjects pass only when the template places the subject dimension in columns; page
        // or row placement needs one member.
        if(subjects == null ||subjects.size() < 1){
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate,subjectDim.getId());
            if(Objects.isNull(location)){
                return false;
            }
            if(location.inPage() || location.inRow()){
                tips = String.format(ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。","ReportPlanSearchAnalysePlugin_2","tmc-fpm-formplugin",new Object[0]),subjectDim.getName());
                this.showErrMessage(Collections.singletonList(tips));
                return false;
            }
        }

        DynamicObjectCollection orgs = (DynamicObjectCollection)filterItemMap.get("org");
        if(orgs == null ||orgs.size() < 1){
            Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
            DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate,orgDim.getId());
            if(Objects.isNull(location)){
                return false;
            }
            if(location.inPage() || location.inRow()){
                tips = String.format(ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。","ReportPlanSearchAnalysePlugin_2","tmc-fpm-formplugin",new Object[0]),orgDim.getName());
                this.showErrMessage(Collections.singletonList(tips));
                return false;
            }
        }
        DynamicObjectCollection currency = (DynamicObjectCollection)filterItemMap.get("currency");
        if(currency == null ||currency.size() < 1){
            Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
            DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate,currencyDim.getId());
            // Currency is checked only for row placement, so a template without currency lets an
            // empty field through.
            if(location!= null && location.inRow()){
                tips = ResManager.loadKDString("请选择一个币种成员进行多维查询分析。","ReportPlanSearchAnalysePlugin_1","tmc-fpm-formplugin",new Object[0]);
                this.showErrMessage(Collections.singletonList(tips));
                return false;
            }
        }
        DynamicObjectCollection company = (DynamicObjectCollection)filterItemMap.get("company");
        if(company == null ||company.size() < 1){
            Dimension companyDim = system.getMainDimensionByDimType(DimensionType.COMPANY);
            // A system without a company dimension skips this check.
            if(companyDim != null){
                DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate,companyDim.getId());
                if(location!= null && location.inRow()){
                    tips = String.format(ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。","ReportPlanSearchAnalysePlugin_2","tmc-fpm-formplugin",new Object[0]),companyDim.getName());
                    this.showErrMessage(Collections.singletonList(tips));
                    return false;
                }
            }

        }
        DynamicObjectCollection settle = (DynamicObjectCollection)filterItemMap.get("settlementmethod");
        if(settle == null ||settle.size() < 1){
            Dimension settleDim = system.getMainDimensionByDimType(DimensionType.SETTLEMENT_TYPE);
            if(settleDim != null){
                DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate,settleDim.getId());
                if(location != null && location.inRow()){
                    tips = String.format(ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。","ReportPlanSearchAnalysePlugin_2","tmc-fpm-formplugin",new Object[0]),settleDim.getName());
                    this.showErrMessage(Collections.singletonList(tips));
                    return false;
                }
            }

        }


        // 自定义字段校验
        for(String keySign :ReportPlanSearchAnalyseProp.CUSTOMER_SIGN_LIST) {
            DynamicObjectCollection custom = (DynamicObjectCollection)filterItemMap.get(keySign);
            if(custom == null || custom.size() < 1){
                // The slot's dimension id was stored in the page cache by
                // presetCustomDimensionVisible; a slot that was never wired up is skipped.
                String customDimId = this.getPageCache().get(keySign);
                if(EmptyUtil.isEmpty(customDimId)){
                    continue;
                }
                Dimension customDim = system.getMainDimensionByDimensionId(Long.parseLong(customDimId));
                if(customDim == null){
                    continue;
                }
                DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate,customDim.getId());
                if(location == null){
                    continue;
                }
                if(location.inRow()){
                    tips = String.format(ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。","ReportPlanSearchAnalysePlugin_2","tmc-fpm-formplugin",new Object[0]),customDim.getName());
                    this.showErrMessage(Collections.singletonList(tips));
                    return false;
                }
            }
        }


        // 必输
        List<String> errMsg = new ArrayList<>(10);
        // Keys dropped by getFilterMap for a null value count as missing too. For example, two
        // missing keys labelled X and Y produce one message naming "X、Y".
        for (Map.Entry<String, String> entry : ReportPlanSearchAnalyseProp.MUST_INPUT_SIGN_MAP.entrySet()) {
            Object obj = filterItemMap.get(entry.getKey());
            if (obj == null) {
                errMsg.add(entry.getValue());
            }
        }
        if (errMsg.size() != 0) {
            String err = String.format(ResManager.loadKDString("必录项“%s”不能为空。", "SynthesisQueryReportPlugin_3",
                    "tmc-fpm-formplugin", new Object[0]),
                    String.join("、", errMsg));
            this.showErrMessage(Collections.singletonList(err));
            return false;
        }
        return true;
    }

    /**
     * Copies the checked filter items into the header. containdetailreporttype and
     * distinctcurrency are unboxed, and period, metric, planstatus and billstatus are used
     * directly, so all of them must be present. Amount unit and dimtype come from the model, not
     * the filter.
     */
    private void warpHeader(Map<String,Object> filterItemMap,AnalysisHeader header){
        DynamicObject bodySystem = (DynamicObject)filterItemMap.get("bodysystem"); // 预算体系
        DynamicObject reportType = (DynamicObject)filterItemMap.get("reporttype"); // 报表类型
        DynamicObjectCollection periods = (DynamicObjectCollection)filterItemMap.get("period"); // 期间
        DynamicObject reportCurrency = (DynamicObject)filterItemMap.get("reportcurrency");// 汇报币种
        // 多选
        DynamicObjectCollection organisations = (DynamicObjectCollection)filterItemMap.get("org"); // 组织
        DynamicObjectCollection companies = (DynamicObjectCollection)filterItemMap.get("company"); // 公司
        DynamicObjectCollection settlements = (DynamicObjectCollection)filterItemMap.get("settlementmethod"); // 结算方式
        DynamicObjectCollection subjects = (DynamicObjectCollection)filterItemMap.get("subjects"); // 科目
        DynamicObjectCollection currency = (DynamicObjectCollection)filterItemMap.get("currency"); // 币种
        DynamicObjectCollection metricMember = (DynamicObjectCollection)filterItemMap.get("metric"); // 分析指标

        String internalOffsetState = (String)filterItemMap.get("internaloffsetstate"); // 内部抵消状态
        boolean isContainDetailReport = (boolean) filterItemMap.get("containdetailreporttype"); // 是否含明细类型

        boolean distinctCurrency = (boolean) filterItemMap.get("distinctcurrency"); // 展示币种

        String amountUnit = (String)this.getModel().getValue("amountunit"); // 金额单位

        String searchDimType = (String) this.getModel().getValue("dimtype");

        // dimtype is read from the model, so it holds the value the user picked, which also
        // decides the column-level defaults.
        header.setDimType(searchDimType);
        header.setBodySystemId(((DynamicObject)bodySystem).getLong("id"));
        header.setReportTypeId(((DynamicObject)reportType).getLong("id"));
        // Period, org, subject, currency, company and settlement ids are all taken from each
        // selected object's "id" field; absent optional ones leave the header field unset.
        List<Long> periodIds = periods.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        header.setPeriodId(periodIds);
        header.setContainDetailReportType(isContainDetailReport);
        if (Objects.nonNull(organisations)) {
            List<Long> orgIds = organisations.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setOrg(orgIds);
        }
        if (Objects.nonNull(subjects)) {
            List<Long> subjectsIds = subjects.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSubjects(subjectsIds);
        }
        if (Objects.nonNull(currency)) {
            List<Long> currencyIds = currency.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCurrency(currencyIds);
        }
        if (Objects.nonNull(companies)) {
            List<Long> companyIds = companies.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCompany(companyIds);
        }
        if (Objects.nonNull(settlements)) {
            List<Long> settlementIds = settlements.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSettlementMethod(settlementIds);
        }
        header.setCustomDimension(handleCustomHeader(filterItemMap));
        if (Objects.nonNull(reportCurrency)) {
            header.setReportCurrency(reportCurrency.getLong("id"));
        }
        // Metric ids come from each selected object's primary key, cast to Long.
        List<Long> metricIds = metricMember.stream().map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toList());
        header.setMetricIds(metricIds);
        header.setDisplaycurrency(distinctCurrency);
        header.setAmountUnit(AmountUnit.getByNumber(amountUnit));
        header.setCustomDimension(handleCustomHeader(filterItemMap));
        header.setInternalOffsetState(internalOffsetState);
        String planStatus = (String)filterItemMap.get("planstatus"); // 方案状态
        String billStatus = (String)filterItemMap.get("billstatus"); // 单据状态
        // Both status strings are comma-separated and empty tokens are dropped; for example "a,,b"
        // gives two entries. Bill states are looked up by number and report statuses by value.
        header.setBillStateList(Arrays.stream(billStatus.split(",")).filter(StringUtils::isNotEmpty).map(c -> (BillState)ITypeEnum.getByNumber(c, BillState.class)).collect(Collectors.toList()));
        header.setReportStatusList(Arrays.stream(planStatus.split(",")).filter(StringUtils::isNotEmpty).map(ReportStatus::getByVal).collect(Collectors.toList()));

        // The template and parent analysis type are added only when the cache can be resolved;
        // otherwise the header is sent without them.
        ReportSearchCache searchCache = getReportDataManagerV2();
        if(Objects.isNull(searchCache)){
           return;
        }
        header.setParentViewTemplate(searchCache.getTemplate());
        String parentViewType = (String)this.getModel().getValue("parenttype");
        header.setParentAnalyseReportType(AnalysisReportType.getByNumber(parentViewType));

    }
    
    /**
     * 拿到汇总方案可以查询的所有成员
     */
    private List<Long> getSumPlanOrgAllMember(Long systemId, Long sumPlanOrgId) {
        // Loads every enabled org member of the system that has a parent, apart from the starting
        // org itself, and builds a map from parent id to child ids.
        QFilter qFilter = new QFilter("bodysystem", "=", systemId)
                .and("dimtype", "=", DimsionEnums.ORG.getNumber())
                .and("enable", "=", BaseEnableEnum.ENABLE.getValue())
                .and("id", "<>", sumPlanOrgId)
                .and("parent", ">", 0L);
        // Only the id and parent id are loaded; the walk below needs nothing more.
        DynamicObjectCollection orgDyColl = QueryServiceHelper.query("fpm_member",
                "id,parent.id",
                qFilter.toArray());
        Map<Long, List<Long>> parent2SubOrgMap = new HashMap<>(8, 1);
        for (DynamicObject orgDy : orgDyColl) {
            Long parentOrgId = orgDy.getLong("parent.id");
            Long orgId = orgDy.getLong("id");
            List<Long> subOrgList = parent2SubOrgMap.computeIfAbsent(parentOrgId, val -> new LinkedList<>());
            subOrgList.add(orgId);
        }
        // The result starts with the starting org and then gains every descendant reachable
        // through the map. For example, R with child A, and A with child B, gives [R, A, B].
        List<Long> validOrgIds = new ArrayList<>(10);
        validOrgIds.add(sumPlanOrgId);
        // ArrayDeque used as a stack: children are added at the tail and taken from the tail, so
        // the walk goes depth-first.
        Deque<Long> stack = new ArrayDeque<>();
        stack.addLast(sumPlanOrgId);
        while (!stack.isEmpty()) {
            Long curParentOrgId = stack.pollLast();
            if (parent2SubOrgMap.containsKey(curParentOrgId)) {
                List<Long> curSubOrgIdList = parent2SubOrgMap.get(curParentOrgId);
                validOrgIds.addAll(curSubOrgIdList);
                stack.addAll(curSubOrgIdList);
            }
        }
        return validOrgIds;
    }

    private CellDataSource getCellDS() {
        // Created once per plugin instance on first use, keyed by this page id.
        cellDS = cellDS == null ? new CellDataSource(new FpmPageCacheService(this.getPageId())):cellDS;
        return cellDS;
    }

    /**
     * Builds a map from custom dimension number to the selected member ids, skipping empty slots.
     * The dimension is read from the first member only, so all members of one slot are taken to
     * belong to the same dimension.
     */
    private HashMap<String,List<Long>> handleCustomHeader(Map<String,Object> filterItemMap){
        HashMap<String,List<Long>> result = new HashMap<>(ReportPlanSearchAnalyseProp.CUSTOMER_SIGN_LIST.size());
        for(String keySign :ReportPlanSearchAnalyseProp.CUSTOMER_SIGN_LIST){
            DynamicObjectCollection custom = (DynamicObjectCollection)filterItemMap.get(keySign);
            if(CollectionUtils.isEmpty(custom)){
                continue;
            }
            DynamicObject dimension = (DynamicObject)custom.get(0).get("dimension");
            List<Long> memberIds = custom.stream().map(o->o.getLong("id")).collect(Collectors.toList());
            result.put(dimension.getString("number"),memberIds);
        }
        return result;
    }

    /**
     * One listener shared by all F7_SIGN_LIST fields that picks a list filter by field key.
     * Metrics are limited to the system's metric members whose ids the parent passed. Org goes
     * through handleDimFilter. Subjects, currency, company and settlement are limited to their
     * main dimension in the system, and report currency only to the system. Other keys, or a
     * missing cache, get an empty filter.
     */
    public BeforeF7SelectListener getBeforeF7SelectListener() {
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                //  把控件转换为实际的控件
                BasedataEdit basedataEdit = (BasedataEdit)beforeF7SelectEvent.getSource();
                // 获取基础字段的key，如custommember1
                String baseDataType = basedataEdit.getKey();

                ReportSearchCache searchCache = getReportDataManagerV2();
                if(Objects.isNull(searchCache)){
                  return qFilterResultBuilder().build();
                }
                FundPlanSystem system = searchCache.getSystem();
                ReportTemplate reportTemplate = searchCache.getTemplate();

                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                switch (baseDataType){
                    case "metric":
                        showParameter.setCaption(ResManager.loadKDString("分析指标","TemplateManageBasePlugin_4","tmc-fpm-formplugin",new Object[0]));
                        // The metric ids come from the parent's custom parameter, so the picker
                        // never offers metrics the parent did not pass.
                        List<Long> metricIds = (List<Long>)ReportPlanSearchAnalysePlugin.this.getView().getFormShowParameter().getCustomParam("metric");
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem","=",system.getId())
                                .and("dimtype","=",DimensionType.METRIC.getNumber()).and("id","in",metricIds)).build();
                    case "org":
                          return handleDimFilter(baseDataType, system, reportTemplate);
                    case "subjects":
                        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem","=",system.getId())
                                .and(new QFilter("dimension.id","=",subjectDim.getId()))).build();
                    case "currency":
                        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem","=",system.getId())
                                .and(new QFilter("dimension.id","=",currencyDim.getId()))).build();
                    case "company":
                        Dimension company = system.getMainDimensionByDimType(DimensionType.COMPANY);
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem","=",system.getId())
                                .and(new QFilter("dimension.id","=",company.getId()))).build();
                    case "settlementmethod":
                        Dimension settleDim = system.getMainDimensionByDimType(DimensionType.SETTLEMENT_TYPE);
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem","=",system.getId())
                                .and(new QFilter("dimension.id","=",settleDim.getId()))).build();
                    case "reportcurrency":
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem","=",system.getId())).build();
                    default:
                        break;
                }
                return qFilterResultBuilder().build();

            }

            // Only the org dimension is narrowed here; any other key, or an org placement that is
            // neither page, row nor column, gets a system-only filter.
            private QFilterResult handleDimFilter(String baseDataType, FundPlanSystem system, ReportTemplate reportTemplate) {
                String dimType = (String) ReportPlanSearchAnalysePlugin.this.getModel().getValue("dimtype");
                // Compares the field key with dimtype ignoring case, to see whether this dimension
                // is the one being searched by.
                boolean isSearchType = EmptyUtil.equals(baseDataType.toLowerCase(),dimType.toLowerCase());
                DimensionType dimensionType = DimensionType.getDimsionByNumber(baseDataType);
                if(Objects.isNull(dimensionType)){
                    return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getId())).build();
                }
                Dimension dimension = system.getMainDimensionByDimType(dimensionType);
                DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate, dimension.getId());
                if (dimensionType.isOrgDim()) {

                    List<Long> searchIds = (List<Long>)ReportPlanSearchAnalysePlugin.this.getView().getFormShowParameter().getCustomParam("org");
                    // For page or row placement, the allowed ids are each org the parent passed
                    // plus all of its descendants; each org costs one query in
                    // getSumPlanOrgAllMember.
                    if (location.inRow() || location.inPage()) {
                        List<Long> orgIds = new ArrayList<>(16);
                        searchIds.forEach(i->{
                            // 主组织
                            List<Long> sumPlanOrgAllMember = getSumPlanOrgAllMember(system.getId(), i);
                            if (!CollectionUtils.isEmpty(sumPlanOrgAllMember)) {
                                orgIds.addAll(sumPlanOrgAllMember);
                            }
                        });
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getId())
                                .and(new QFilter("id", "in", orgIds))).build();
                    } else if (location.inCol()) {
                        // For column placement, only the first org the parent passed is allowed,
                        // plus all of its children when org is the current search dimension.
                        List<Long> scope = new ArrayList<>(searchIds.size());
                        DimMember dimMemberById = dimension.getDimMemberById(searchIds.get(0));
                        if (EmptyUtil.isNoEmpty(dimMemberById)){
                            scope.add(dimMemberById.getId());
                        }
                        if (isSearchType && EmptyUtil.isNoEmpty(dimMemberById)) {
                            scope.addAll(dimMemberById.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toList()));
                        }
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getId())
                                .and( new QFilter("id", "in", scope))).build();
                    }
                }
                return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getId())).build();
            }
        };
    }

    /**
     * One after-select listener shared by the F7_SIGN_LIST fields. It counts the selection the
     * same way as the custom slot listener, and rejects several members where the template allows
     * one. Org and subjects must be single when on the page or in rows; currency, company and
     * settlement must be single when in rows. A rejected choice shows a tip and the previous value
     * is restored without a change event.
     */
    private AfterF7SelectListener getAfterF7SelectListener() {
        return new AfterF7SelectListener() {

            @Override
            public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
                int selectRows = afterF7SelectEvent.getListSelectedRowCollection().size();
                String inputText = afterF7SelectEvent.getInputText();

                if (EmptyUtil.isEmpty(selectRows) && EmptyUtil.isNoEmpty(inputText)) {
                    selectRows = Math.toIntExact(Arrays.stream(inputText.split(",")).distinct().count());
                }

                if (selectRows <= 1) {
                    return;
                }
                // The previous value comes from the query parameter of this page's last search,
                // not from the field before this edit.
                ReportQueryParam reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(ReportPlanSearchAnalysePlugin.this.getView().getPageId());

                Map<String, Object> filterItemMap = getFilterMap(reportQueryParam);
                ReportSearchCache searchCache = getReportDataManagerV2();
                if(Objects.isNull(searchCache)){
                    return;
                }
                logger.info("afterF7Select test");
                FundPlanSystem system = searchCache.getSystem();
                ReportTemplate reportTemplate = searchCache.getTemplate();

                String baseDataType = ((Control)afterF7SelectEvent.getSource()).getKey();


                // For org, subjects and currency the field key is also the dimension type number
                // used to find the main dimension.
                DimensionType dimensionType = DimensionType.getDimsionByNumber(baseDataType);
                switch (baseDataType) {
                    // 靠上、左放置只能单选，不能多选
                    case "org":
                    case "subjects":

                        Dimension dimension = system.getMainDimensionByDimType(dimensionType);
                        DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate,dimension.getId());
                        // Here the location is used without a null check, so the template must
                        // place org and subjects somewhere.
                        if(location.inPage() || location.inRow()){
                            String tips = ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。","ReportPlanSearchAnalysePlugin_2","tmc-fpm-formplugin",new Object[0]);
                            ReportPlanSearchAnalysePlugin.this.getView().showTipNotification(String.format(tips,dimension.getName()));
                            Object oldValue = filterItemMap.get(baseDataType);
                            TmcViewInputHelper.setValWithoutDataChanged(ReportPlanSearchAnalysePlugin.this.getModel(),baseDataType, oldValue);
                        }
                        break;
                    // 靠左放置只能单选，不能多选
                    case "currency":
                        Dimension currency = system.getMainDimensionByDimType(dimensionType);
                        DimLocation currencyLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate,currency.getId());
                        if(currencyLocation.inRow()){
                            String tips = ResManager.loadKDString("请选择一个币种成员进行多维查询分析。","ReportPlanSearchAnalysePlugin_1","tmc-fpm-formplugin",new Object[0]);
                            ReportPlanSearchAnalysePlugin.this.getView().showTipNotification(tips);
                            Object oldValue = filterItemMap.get(baseDataType);
                            TmcViewInputHelper.setValWithoutDataChanged(ReportPlanSearchAnalysePlugin.this.getModel(),baseDataType, oldValue);
                        }
                        break;
                    // 靠左放置只能单选，不能多选
                    case "company":
                        Dimension company = system.getMainDimensionByDimType(DimensionType.COMPANY);
                        DimLocation companyLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate,company.getId());
                        if(companyLocation!= null && companyLocation.inRow()){
                            Object oldValue = filterItemMap.get(baseDataType);
                            String tips = ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。","ReportPlanSearchAnalysePlugin_2","tmc-fpm-formplugin",new Object[0]);
                            ReportPlanSearchAnalysePlugin.this.getView().showTipNotification(String.format(tips,company.getName()));
                            logger.info("afterF7Select company test");
                            TmcViewInputHelper.setValWithoutDataChanged(ReportPlanSearchAnalysePlugin.this.getModel(),baseDataType, oldValue);
                        }
                        break;
                    // 靠左放置只能单选，不能多选
                    case "settlementmethod":
                        Dimension settleType = system.getMainDimensionByDimType(DimensionType.SETTLEMENT_TYPE);
                        DimLocation settleTypeLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate,settleType.getId());
                        if(settleTypeLocation!= null && settleTypeLocation.inRow()){
                            Object oldValue = filterItemMap.get(baseDataType);
                            String tips = ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。","ReportPlanSearchAnalysePlugin_2","tmc-fpm-formplugin",new Object[0]);
                            ReportPlanSearchAnalysePlugin.this.getView().showTipNotification(String.format(tips,settleType.getName()));
                            TmcViewInputHelper.setValWithoutDataChanged(ReportPlanSearchAnalysePlugin.this.getModel(),baseDataType, oldValue);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private ReportSearchCache getReportDataManagerV2(){

        // Resolves which cache to use from parenttype. The model is read first; if that throws or
        // is empty, the form's custom parameter is used. This lets initialize, which runs before
        // any data is created, still find the cache.
        String parentViewType = "";
        try{
            parentViewType = (String)this.getModel().getValue("parenttype");
        }catch (Exception e){
            // 取不到时改用页面参数
        }
        if(EmptyUtil.isEmpty(parentViewType)) {
            parentViewType = (String)this.getView().getFormShowParameter().getCustomParam("parenttype");
        }

        // The parent stores its manager under the parent type plus a fixed suffix, and this page
        // keeps its snapshot under the same key prefixed with its page id. For example, type T on
        // page P gives "T_analysereportdatamanager_cache" in the parent and
        // "PT_analysereportdatamanager_cache" here.
        String jsonKey = String.format("%s_analysereportdatamanager_cache",parentViewType);

        String currentCacheKey = this.getView().getPageId() + jsonKey;
        IFormView parentView = this.getView().getParentView();
        // Without a parent view only a snapshot already stored on this page can be returned,
        // otherwise null.
        if(Objects.isNull(parentView)){
            // 缓存当前
            String currentCache = this.getPageCache().get(currentCacheKey);
            if(EmptyUtil.isNotEmpty(currentCache)){
                return  (ReportSearchCache) FpmSerializeUtil.deserialize(currentCache,ReportSearchCache.class);
            }
            return null;
        }
        String parentManagerJson = parentView.getPageCache().get(jsonKey);
        // A parent view without the manager entry falls back in the same way to this page's
        // snapshot or null.
        if(EmptyUtil.isEmpty(parentManagerJson)){
            // 缓存当前
            String currentCache = this.getPageCache().get(currentCacheKey);
            if(EmptyUtil.isNotEmpty(currentCache)){
                return  (ReportSearchCache) FpmSerializeUtil.deserialize(currentCache,ReportSearchCache.class);
            }
            return null;
        }

        ReportDataManagerV2 parentManager = (ReportDataManagerV2) FpmSerializeUtil.deserialize(parentManagerJson, ReportDataManagerV2.class);

        // 缓存当前
        String currentCache = this.getPageCache().get(currentCacheKey);
        ReportSearchCache currentCacheModel;
        // On first use the parent's system and template are copied into a new snapshot stored on
        // this page. Later calls return that snapshot, so later changes in the parent are not
        // seen.
        if(EmptyUtil.isEmpty(currentCache)){
            currentCacheModel = new ReportSearchCache();
            currentCacheModel.setPageId(this.getView().getPageId());
            currentCacheModel.setSystem(parentManager.getSystem());
            currentCacheModel.setTemplate(parentManager.getReportTemplate());
            String serializeCache = FpmSerializeUtil.serialize(currentCacheModel);
            this.getPageCache().put(currentCacheKey,serializeCache);
        } else {
            currentCacheModel = (ReportSearchCache) FpmSerializeUtil.deserialize(currentCache,ReportSearchCache.class);
        }
        return  currentCacheModel;
    }


    /**
     * 所选分析指标中含计算类指标而缺少对应基础度量时提示并还原
     * @param selectedMetricMemberDyColl
     * @param oldValue
     */
    private void tipSelectedInvalidMetricIfNeed(DynamicObjectCollection selectedMetricMemberDyColl, Object oldValue) {
        // Each metric row holds the member in fbasedataid; rows without one are skipped and the
        // rest give their primary keys as Long.
        List<Long> metricMemberIds = selectedMetricMemberDyColl.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .collect(Collectors.toList());
        boolean nonExistBaseMetricTypeIfAnalyseMetricNeed = TemplateInfoHelper.nonExistBaseMetricTypeIfAnalyseMetricNeed(metricMemberIds);
        // When the helper reports that a selected calculated metric lacks its base measure, a tip
        // is shown and the field is set back to the old value through setValWithoutDataChanged.
        if (nonExistBaseMetricTypeIfAnalyseMetricNeed) {
            this.getView().showTipNotification(
                   ResManager.loadKDString("分析指标中若含计算类的指标成员，需要将对应的计算因子基础度量也选择上。",
                           "SynthesisQueryReportPlugin_10", "tmc-fpm-formplugin", new Object[0]));
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "metric", oldValue);
        }
    }
}
