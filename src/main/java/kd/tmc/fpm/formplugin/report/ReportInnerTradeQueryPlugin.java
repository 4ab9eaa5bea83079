/*
 * Drives the filter panel of the internal trade report: each pick list for system, report type,
 * period, report org and currency is narrowed to what the chosen system allows, and changing one
 * field clears or refills the fields that depend on it. On open, the panel is filled either from
 * the custom params passed by a calling page, followed by an immediate search, or from a saved
 * default system. The system must be chosen first. Report type and the three dimension pickers
 * depend on it, and period also depends on report type. Before each query, required fields and the
 * number of periods allowed for the report type's cycle are checked, and the statistical props are
 * copied into the query filter.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.property.InnerTradeQueryProp;
import kd.tmc.fpm.formplugin.helper.F7ListenerHelper;
import kd.tmc.fpm.utils.system.DefaultModelHelper;

/**
 * @Description 内部交易查询
 */
public class ReportInnerTradeQueryPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, SearchListener {


    /**
     * Registers this plugin as the before-pick listener on the five filter fields, so
     * beforeF7Select can narrow each list before it opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 体系
        BasedataEdit systemEdit = this.getControl("bodysys");
        systemEdit.addBeforeF7SelectListener(this);

        // 编报类型
        BasedataEdit reportTypeEdit = this.getControl("reporttype");
        reportTypeEdit.addBeforeF7SelectListener(this);

        // 期间
        MulBasedataEdit periodEdit = this.getControl("period");
        periodEdit.addBeforeF7SelectListener(this);

        // 报表组织
        BasedataEdit reportOrgEdit = this.getControl("reportorg");
        reportOrgEdit.addBeforeF7SelectListener(this);

        // 币种
        MulBasedataEdit currencyEdit = this.getControl("currency");
        currencyEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A link search needs a parent page and custom params that carry bodysys. The other keys
        // are then read on the assumption that they were passed too: Long for the single-value
        // fields and List<Long> for period and currency.
        boolean isLinkSearch = Objects.nonNull(formShowParameter.getParentPageId())
                && Objects.nonNull(formShowParameter.getCustomParams())
                && formShowParameter.getCustomParams().containsKey("bodysys");
        if (isLinkSearch) {
            // 联查跳转：按传入参数填充过滤条件并查询
            Long systemId = (Long) formShowParameter.getCustomParam("bodysys");
            this.getModel().setValue("bodysys", systemId);

            Long reportTypeId = (Long) formShowParameter.getCustomParam("reporttype");
            this.getModel().setValue("reporttype", reportTypeId);

            List<Long> periodIds = (List<Long>) formShowParameter.getCustomParam("period");
            // Multi-value fields take an array of ids, so the passed list is turned into a Long
            // array.
            this.getModel().setValue("period", periodIds.toArray(new Long[0]));

            Long reportOrgId = (Long) formShowParameter.getCustomParam("reportorg");
            this.getModel().setValue("reportorg", reportOrgId);

            List<Long> currencyIds = (List<Long>) formShowParameter.getCustomParam("currency");
            this.getModel().setValue("currency", currencyIds.toArray(new Long[0]));

            // The system's defaults came with the bodysys change above; applied again here they
            // replaced the passed reporttype and period.
            // Computes the default exchange-rate date from the passed org and periods, using the
            // same rule as a manual change of either field.
            setExchangeRateDataDefVal(reportOrgId, periodIds);

            ReportFilter custFilterCont = this.getControl("reportfilterap");
            // Runs the search straight away, so the linked page shows results without a click.
            custFilterCont.search();
        } else {
            initPage();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The app id scopes the system permission filter used for the bodysys picker.
        String appId = this.getView().getFormShowParameter().getAppId();
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "bodysys":
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // The picker list is limited to the systems returned by ModelHelper for this app
                // and the fpm_innertrade_query entity.
                QFilter systemAuthFilter = ModelHelper.getSystemAuthWithCheckManagerFilter(appId, "fpm_innertrade_query");
                showParameter.getListFilterParameter().setFilter(systemAuthFilter);
                break;
            case "reporttype":
                initReportTypeF7(beforeF7SelectEvent);
                break;
            case "period":
                initDimMemberF7(beforeF7SelectEvent, DimsionEnums.PERIOD);
                break;
            case "reportorg":
                initDimMemberF7(beforeF7SelectEvent, DimsionEnums.ORG);
                break;
            case "currency":
                initDimMemberF7(beforeF7SelectEvent, DimsionEnums.CURRENCY);
                break;

            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "bodysys":
                systemChanged(e);
                break;
            case "reporttype":
                // Period members are filtered by report type and its cycle, so a new report type
                // makes the chosen periods stale and they are cleared.
                this.getModel().setValue("period", null);
                break;
            case "reportorg":
                // The exchange-rate date is recomputed from the new org and the current periods
                // first. The includesavedata option is then enabled or locked by whether the org
                // is a leaf.
                setExchangeRateDataDefValIfNeed(e);
                handleReportOrgChanged();
                break;
            case "period":
                setExchangeRateDataDefValIfNeed(e);
                break;
            case "amountunit":
            // These three fields only change how existing results are shown, so each change reruns
            // the search at once.
            case "exchangeratedate":
            case "orgcurrency":
                ReportFilter filterControl = this.getControl("reportfilterap");
                filterControl.search();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 校验必录项
        for (String prop : InnerTradeQueryProp.loadStatisticalProps()) {
            // The first empty statistical prop stops the check, shows a single tip and blocks the
            // query. Later props are not inspected.
            if (EmptyUtil.isEmpty(this.getModel().getValue(prop))) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写必录项。", "ReportLinkExecRecordPlugin_0", "tmc-fpm-formplugin", new Object[0]));
                return false;
            }
        }

        // Filter items with null values are dropped. If a prop name appears twice, the merge
        // function keeps the first value.
        Map<String, Object> filterItemMap = queryParam.getFilter().getFilterItems().stream()
                .filter(o -> o.getValue() != null)
                .collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue, (a, b) -> a));

        // Caps how many periods may be chosen, based on the reporting cycle of the selected report
        // type.
        if (!checkPeriodCount(filterItemMap)) {
            return false;
        }

        return true;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // 将过滤区域新增的参数添加到查询参数中
        for (String prop : InnerTradeQueryProp.loadStatisticalProps()) {
            // The statistical props live on the form model rather than in the filter items, so
            // they are added here for the query side to read.
            queryParam.getFilter().addFilterItem(prop, this.getModel().getValue(prop));
        }
    }

    @Override
    public void search(SearchEvent searchEvent) {
        //点击查询，默认刷新过滤按钮
        ReportFilter rptFilter = this.getControl("reportfilterap"); //过滤控件
        // Every search event on the panel is routed back into a search of the filter control.
        rptFilter.search();
    }

    /**
     * Shows a tip and returns 0L when no system is chosen. Callers check the result with
     * EmptyUtil.isEmpty and cancel the picker.
     */
    private Long getSystemId() {
        DynamicObject systemDy = (DynamicObject) this.getModel().getValue("bodysys");
        if (EmptyUtil.isEmpty(systemDy)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择资金计划体系。", "ReportPlanSummaryPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            return 0L;
        }
        return systemDy.getLong("id");
    }

    private void initReportTypeF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        Long systemId = getSystemId();
        if (EmptyUtil.isEmpty(systemId)) {
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // Builds "applyrereportentry.rerporttype", so only the report type reference of each entry
        // is loaded from the cache.
        String prop = String.join(".", "applyrereportentry", "rerporttype");
        DynamicObject systemDy = BusinessDataServiceHelper.loadSingleFromCache(systemId, "fpm_bodysysmanage", prop);
        // Takes the report type from every entry row, whatever its status. The default value in
        // setDefValIfSystemChanged uses only enabled rows.
        List<Object> reportTypeIds = systemDy.getDynamicObjectCollection("applyrereportentry").stream()
                .map(v -> v.getDynamicObject("rerporttype").getPkValue())
                .collect(Collectors.toList());
        // An "in" filter on these ids makes the picker list only the report types attached to the
        // system.
        QFilter qFilter = new QFilter("id", "in", reportTypeIds);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    private void initDimMemberF7(BeforeF7SelectEvent beforeF7SelectEvent, DimsionEnums dimType) {
        Long systemId = getSystemId();
        if (EmptyUtil.isEmpty(systemId)) {
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // 根据体系、维度类型过滤
        QFilter qFilter = new QFilter("bodysystem", "=", systemId);
        // Members are matched to the system and to this dimension's type number, so the org,
        // currency and period pickers each show only their own dimension.
        qFilter.and("dimtype", "=", dimType.getNumber());
        // Period members also depend on the report type. Without one the picker is cancelled with
        // a tip.
        if (dimType == DimsionEnums.PERIOD) {
            DynamicObject reportTypeDy = (DynamicObject) this.getModel().getValue("reporttype");
            if (EmptyUtil.isEmpty(reportTypeDy)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择编报类型。", "ReportPlanSummaryPlugin_1", "tmc-fpm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            } else {
                Long reportTypeId = reportTypeDy.getLong("id");
                qFilter.and("reporttype", "=", reportTypeId);
            }
            // The app-id filter from F7ListenerHelper is applied only to the period picker.
            qFilter.and(F7ListenerHelper.buildAppIdFilter());
            String periodType = reportTypeDy.getString("orgreportcycle");
            // A month-week cycle admits both MONTH_WEEK and YEAR_WEEK members. Any other cycle
            // admits only members whose periodtype equals the report type's orgreportcycle. For
            // example, a report type whose cycle is MONTH_WEEK gives "periodtype in (MONTH_WEEK,
            // YEAR_WEEK)".
            if (PeriodType.MONTH_WEEK.getNumber().equals(periodType)) {
                qFilter.and("periodtype", "in", new Object[]{PeriodType.MONTH_WEEK.getNumber(), PeriodType.YEAR_WEEK.getNumber()});
            } else {
                qFilter.and("periodtype", "in", new Object[]{periodType});
            }
        }
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    private void systemChanged(PropertyChangedArgs e) {
        // 清除依赖体系的组件值
        clearValIfSystemNull();

        // bodysys is a single header field, so only the first change row is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // When the system is cleared, the dependent fields stay empty and nothing is saved.
        if (EmptyUtil.isEmpty(newValue)) {
            return;
        }
        // 设置汇率表、原币、编报类型和期间的默认值
        DynamicObject systemDy = (DynamicObject) newValue;
        Long systemId = systemDy.getLong("id");
        setDefValIfSystemChanged(systemId);
        // Saves the chosen system id for the current app through DefaultModelHelper.
        DefaultModelHelper.save(systemId, this.getView().getFormShowParameter().getAppId());
    }

    /**
     * Clears the seven fields that depend on the system. Report org and currency are not refilled
     * by setDefValIfSystemChanged, so they stay empty after a system change until picked again.
     */
    private void clearValIfSystemNull() {
        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"exratetable"});
        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"orgcurrency"});
        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"reporttype"});
        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"period"});
        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"reportorg"});
        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"currency"});
        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"exchangeratedate"});
    }

    private void setDefValIfSystemChanged(Long systemId) {
        // Loads the whole system record from the cache. It supplies the rate table, the currency
        // and the report type entries.
        DynamicObject systemDy = BusinessDataServiceHelper.loadSingleFromCache(systemId, "fpm_bodysysmanage");
        // Exchange-rate table and original currency are copied from the system's ratetype and
        // currency without firing change events.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "exratetable", systemDy.getLong("ratetype.id"));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "orgcurrency", systemDy.getLong("currency.id"));

        // 编报类型默认取体系中第一个启用的编报类型
        Optional<DynamicObject> reportTypeOpt = systemDy.getDynamicObjectCollection("applyrereportentry").stream()
                .filter(item -> "enable".equals(item.getString("rereporttypestatus")))
                .map(item -> item.getDynamicObject("rerporttype"))
                .findFirst();

        // Report type is set before period because the reporttype branch of propertyChanged sets
        // period to null. Setting period afterwards keeps the default.
        if (reportTypeOpt.isPresent()) {
            this.getModel().setValue("reporttype", reportTypeOpt.get().getPkValue());

            // 期间默认取已开始的最新期间成员
            QFilter qFilter = new QFilter("bodysystem", "=", systemId)
                    .and("reporttype", "=", reportTypeOpt.get().getPkValue())
                    .and("periodtype", "=", reportTypeOpt.get().getString("orgreportcycle"))
                    .and("startdate", "<=", new Date());

            // Requests members of the report type's cycle whose startdate is not after now,
            // ordered by longnumber descending. The first value of the returned map becomes the
            // single default period.
            Map<Object, DynamicObject> periodMemberMap = BusinessDataServiceHelper.loadFromCache("fpm_member", "id",
                    qFilter.toArray(), "longnumber desc");
            if (!periodMemberMap.isEmpty()) {
                periodMemberMap.values().stream().findFirst()
                        .ifPresent(memberDy -> this.getModel().setValue("period", new Long[]{memberDy.getLong("id")}));
            }
        }
    }

    private void setExchangeRateDataDefValIfNeed(PropertyChangedArgs args) {
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // A cleared org or period leaves the exchange-rate date as it was.
        if (EmptyUtil.isEmpty(newValue)) {
            return;
        }

        Long reportOrgId;
        List<Long> periodIds;
        String fieldKey = args.getProperty().getName();
        // When the org changes, the new org is paired with the periods already chosen. When the
        // periods change, the new periods are paired with the current org, which may be null.
        // Multi-value rows wrap the base object in fbasedataid, so the id is read from there.
        if (Objects.equals(fieldKey, "reportorg")) {
            DynamicObject reportOrgDy = (DynamicObject) newValue;
            reportOrgId = reportOrgDy.getLong("id");
            periodIds = ((DynamicObjectCollection) this.getModel().getValue("period")).stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
        } else {
            DynamicObject reportOrgDy = (DynamicObject) this.getModel().getValue("reportorg");
            // A null org makes setExchangeRateDataDefVal return early, so choosing periods before
            // an org sets no date.
            reportOrgId = Objects.nonNull(reportOrgDy) ? reportOrgDy.getLong("id") : null;
            periodIds = ((DynamicObjectCollection) newValue).stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
        }
        setExchangeRateDataDefVal(reportOrgId, periodIds);
    }

    private void setExchangeRateDataDefVal(Long reportOrgId, List<Long> reportPeriodIds) {
        // Both an org and at least one period are required before the lookup runs.
        if (EmptyUtil.isEmpty(reportOrgId) || EmptyUtil.isEmpty(reportPeriodIds)) {
            return;
        }
        // The query filters fpm_report by the chosen org, the chosen periods and the REPORTPLAN
        // plan type.
        DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report",
                String.join(",", "id", "reportperiod.id", "exchangeratedate"),
                new QFilter[]{new QFilter("reportorg", "=", reportOrgId),
                        new QFilter("reportperiod", "in", reportPeriodIds),
                        new QFilter("reportplantype", "=", ReportPlanTypeEnum.REPORTPLAN.getValue())});
        // 默认汇率日期为所选编报期间的编报计划中最小的汇率日期
        Optional<Date> dateOptional = reportDyColl.stream().map(dy -> dy.getDate("exchangeratedate"))
                .min(Comparator.naturalOrder());
        // When no report matches, the stream yields no date and the existing exchangeratedate is
        // left unchanged.
        dateOptional.ifPresent(date -> TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "exchangeratedate", date));
    }

    /**
     * 初始化页面
     */
    private void initPage() {
        // Asks DefaultModelHelper for the default system of this app and the fpm_innertrade_query
        // entity. Without one, the panel opens empty.
        Long systemId = DefaultModelHelper.getAnalysisReportDefaultSystemId(this.getView().getFormShowParameter().getAppId(), "fpm_innertrade_query");
        if (EmptyUtil.isNoEmpty(systemId)) {
            this.getModel().setValue("bodysys", systemId);
            setDefValIfSystemChanged(systemId);
        }
    }

    //校验期间选择数据量是否超出限制
    private boolean checkPeriodCount(Map<String, Object> filterItemMap) {
        // Limits by cycle: year, half-year, quarter and month allow 12 periods, ten-day allows 9,
        // month-week and year-week allow 15, and day allows 30. For example, 13 periods under a
        // MONTH report type show a message with limit 12 and return false.
        int periodCount = ((DynamicObjectCollection) filterItemMap.get("period")).size();
        DynamicObject reportType = (DynamicObject) filterItemMap.get("reporttype");

        PeriodType periodType = PeriodType.getByNumber(reportType.getString("orgreportcycle"));
        // A cycle number that PeriodType does not recognise applies no limit.
        if (periodType == null) {
            return true;
        }

        switch (periodType) {
            case YEAR:
            case HALF_YEAR:
            case QUARTER:
            case MONTH:
                if (periodCount > 12) {
                    showPeriodCheckErrMessage(reportType, 12);
                    return false;
                }
                break;
            case TEN_DAY:
                if (periodCount > 9) {
                    showPeriodCheckErrMessage(reportType, 9);
                    return false;
                }
                break;
            case MONTH_WEEK:
            case YEAR_WEEK:
                if (periodCount > 15) {
                    showPeriodCheckErrMessage(reportType, 15);
                    return false;
                }
                break;
            case DAY:
                if (periodCount > 30) {
                    showPeriodCheckErrMessage(reportType, 30);
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    //显示期间选择超限信息
    private void showPeriodCheckErrMessage(DynamicObject reportType, int count) {
        // The template is localized first and then filled: %1$s takes the report type name and
        // %2$s takes the limit.
        String errMsg = ResManager.loadKDString(
                "期间成员选择已超出“%1$s”的最大的期间查询数量（%2$s期），请确认需查询的编报期间范围。",
                "ReportInnerTradeQueryPlugin_0", "tmc-fpm-formplugin", new Object[0]);
        this.getView().showTipNotification(String.format(errMsg, reportType.getString("name"), count));
    }

    //处理报表组织变化：非明细组织不可包含暂存数据
    private void handleReportOrgChanged() {
        // A non-leaf org forces includesavedata to false and locks it. A leaf org unlocks the
        // option but keeps its current value.
        DynamicObject reportOrgDy = (DynamicObject) this.getModel().getValue("reportorg");
        if (EmptyUtil.isEmpty(reportOrgDy)) {
            return;
        }
        boolean isLeaf = reportOrgDy.getBoolean("isleaf");
        if (!isLeaf) {
            this.getModel().setValue("includesavedata", Boolean.valueOf(false));
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"includesavedata"});
        } else {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"includesavedata"});
        }
    }

}
