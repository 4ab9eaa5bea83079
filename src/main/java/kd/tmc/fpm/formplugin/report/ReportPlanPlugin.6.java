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
package kd.tmc.fpm.formplugin.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.view.IReportInnerTradeView;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.InnerTradePoolUseTypeEnum;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.formplugin.helper.ReportRuleCheckHelper;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Acts as the view for report management, rule verification and inner-trade results, so the
 * controllers can call back into the page through the public methods below.
 */
public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, IReportInnerTradeView, HyperLinkClickListener {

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

}
