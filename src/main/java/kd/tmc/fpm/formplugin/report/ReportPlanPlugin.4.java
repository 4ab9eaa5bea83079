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
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.mvc.controller.IReportInnerTradeController;
import kd.tmc.fpm.business.mvc.controller.IReportManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportInnerTradeControllerImpl;
import kd.tmc.fpm.business.mvc.controller.impl.ReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.view.IReportInnerTradeView;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.FpmPageShowType;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.property.ReportProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, IReportInnerTradeView, HyperLinkClickListener {

    /**
     * Null until getOrCreateReportController first runs; the two controllers below are created the
     * same way by their own getters.
     */
    private IReportManageController controller;
    private IReportVerifyController verifyController;
    private IReportInnerTradeController innerTradeController;

    /**
     * Filled on first call to getCellDS and reused afterwards; the F7 handlers build their own
     * data sources instead of using this field.
     */
    private CellDataSource cellDS;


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
}
