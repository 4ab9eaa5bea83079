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
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.view.IReportInnerTradeView;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FpmPageShowType;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.property.ReportPlanProp;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;

/**
 * hyperLinkClick receives clicks from the entry grids and dispatches them by field name.
 */
public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView,
        IReportInnerTradeView, HyperLinkClickListener {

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
        // text like match on originalreportids containing that id.
        Long reportId = (Long) sp.getCustomParam("report_id");
        DynamicObjectCollection changeRecordArr = QueryServiceHelper.query("fpm_reportplan_adjust",
                "id,billno,adjustreason,creator,modifytime",
                new QFilter[]{new QFilter("originalreportids", "like", "%" + reportId + "%")});
        IDataModel model = this.getModel();
        // Existing rows are removed first, so repeated calls rebuild the entry instead of
        // appending to it.
        model.deleteEntryData("changeentry");
        for (DynamicObject changeRecord : changeRecordArr) {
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

}
