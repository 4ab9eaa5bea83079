package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.SubjectMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportSheet;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportSheetBuilder;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * Sums the stored values of plan reports into an analysis sheet. The reports are those of the
 * header's body system and report type in its periods (and orgs, bill and plan states); a value
 * counts for its report's org and period when its own period is the report's (or, with detail
 * types, one below it) and its members lie among those laid out, or those the header chooses of
 * the other dimensions (a member standing for those below it; the report of an org whose orgs
 * below count is left out, as it holds their total). The sheet is a fixed sheet laid out by a
 * template made for the analysis: the plan subjects chosen and those below them down the rows (the
 * orgs when subjects are analysed; each currency below them when currencies are displayed), the
 * members of the analysed dimension (a query analysis adds the members below them) by period, and
 * by metric, across the columns; parent members total their children. Amounts are converted into
 * the report currency at the rate of the header's rate table on its date, and shown in its unit.
 */
public class AnalysisReportManageController implements IAnalysisReportManageController {

    /** The page-cache key of an analysis's data manager (system and template), after the analysis kind's number. */
    public static final String DATA_MANAGER_CACHE = "_analysereportdatamanager_cache";

    private final IAnalysisReportManageView view;

    public AnalysisReportManageController(IAnalysisReportManageView view) {
        this.view = view;
    }

    /**
     * Draws the analysis (a null book when an axis has no member) and keeps its cells for the page
     * and its data manager in the view's cache; an amount without a rate is shown as an error.
     */
    @Override
    public void loadAnalysisReport(AnalysisReportType type, AnalysisHeader header) {
        ReportDataManagerV2 manager = layout(type, header);
        if (manager == null) {
            view.refreshBook(null);
            return;
        }
        ReportSheet sheet;
        try {
            sheet = sheet(manager, header);
        } catch (KDBizException e) {
            view.showErrMessage(Collections.singletonList(e.getMessage()));
            return;
        }
        new CellDataSource(new FpmPageCacheService(view.getPageId())).refresh(sheet.getMeta(), sheet.getCells());
        view.getCache().put(type.getNumber() + DATA_MANAGER_CACHE, FpmSerializeUtil.serialize(manager));
        view.refreshBook(sheet.getBook());
    }

    /** The book of the analysis, null when an axis has no member; a KDBizException when an amount has no rate. */
    public static Book buildBook(AnalysisReportType type, AnalysisHeader header) {
        ReportDataManagerV2 manager = layout(type, header);
        return manager == null ? null : sheet(manager, header).getBook();
    }

    /**
     * Fills the header's unit (yuan), rate table (the system's) and rate date (the start of the
     * latest period) when it has none, and lays the analysis out; null when an axis has no member.
     */
    private static ReportDataManagerV2 layout(AnalysisReportType type, AnalysisHeader header) {
        ReportDataManagerV2 manager = new ReportDataManagerV2();
        manager.setSystemId(header.getBodySystemId());
        FundPlanSystem system = manager.getSystem();
        if (header.getAmountUnit() == null) {
            header.setAmountUnit(AmountUnit.YUAN);
        }
        if (header.getExchangeRateTableId() == null) {
            DynamicObject rateTable = BusinessDataServiceHelper.loadSingle(header.getBodySystemId(), "fpm_bodysysmanage").getDynamicObject("ratetype");
            header.setExchangeRateTableId(rateTable == null ? null : rateTable.getLong("id"));
        }
        if (header.getExchangeRateDate() == null) {
            header.setExchangeRateDate(QueryServiceHelper.query("fpm_member", "startdate", new QFilter[]{new QFilter("id", "in", header.getPeriodId())})
                    .stream().map(period -> period.getDate("startdate")).filter(Objects::nonNull).max(Date::compareTo).orElseGet(Date::new));
        }
        Dimension analysed = system.getDimList().stream().filter(dim -> dim.getNumber().equals(header.getDimType())).findFirst().orElse(null);
        if (analysed == null) {
            return null;
        }
        DimensionType rowType = analysed.getDimType().isSubjectDim() ? DimensionType.ORG : DimensionType.SUBJECTS;
        ReportTemplate parent = header.getParentViewTemplate();
        if (type == AnalysisReportType.LINK_SEARCH_ANALYSE && parent != null && !parent.getRowDimList().isEmpty()
                && !parent.getRowDimList().get(0).getDimensionId().equals(analysed.getId())) {
            rowType = parent.getRowDimList().get(0).getDimType();
        }
        ReportTemplate template = new ReportTemplate();
        template.setSystemId(system.getId());
        template.setTemplateType(TemplateType.FIXED);
        addDim(template.getRowDimList(), DimLocation.ROW, system.getMainDimensionByDimType(rowType), header, true);
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        if (header.isDisplaycurrency() && analysed != currencyDim) {
            addDim(template.getRowDimList(), DimLocation.ROW, currencyDim, header, false);
        }
        addDim(template.getColDimList(), DimLocation.COL, analysed, header, type == AnalysisReportType.LINK_SEARCH_ANALYSE);
        addDim(template.getColDimList(), DimLocation.COL, system.getMainDimensionByDimType(DimensionType.PERIOD), header, false);
        if (!header.getMetricIds().isEmpty()) {
            addDim(template.getColDimList(), DimLocation.COL, system.getMainDimensionByDimType(DimensionType.METRIC), header, false);
        }
        if (template.getAllTemplateDim().stream().anyMatch(dim -> dim.getMemberScope().isEmpty())) {
            return null;
        }
        manager.setReportTemplate(template);
        return manager;
    }

    /** Lays the dimension out there, with the members the header chooses (see scope). */
    private static void addDim(List<TemplateDim> place, DimLocation location, Dimension dimension, AnalysisHeader header, boolean drill) {
        TemplateDim dim = new TemplateDim();
        dim.setDimensionId(dimension.getId());
        dim.setDimensionName(dimension.getName());
        dim.setDimType(dimension.getDimType());
        dim.setLocation(location);
        dim.setLevel(place.size() + 1);
        dim.getMemberScope().addAll(scope(dimension, header, drill));
        place.add(dim);
    }

    /**
     * The members of a dimension the analysis lays out, in the dimension's order: those the header
     * chooses (with the members below them when drilled), or all of them (the subjects of the
     * header's flow).
     */
    private static List<Long> scope(Dimension dimension, AnalysisHeader header, boolean drill) {
        List<Long> chosen = chosen(dimension, header);
        Set<Long> ids = new HashSet<>();
        if (chosen != null) {
            ids.addAll(chosen);
            if (drill) {
                dimension.getAllDimMemberList().stream().filter(member -> chosen.contains(member.getId()))
                        .forEach(member -> member.getAllChildMember().forEach(child -> ids.add(child.getId())));
            }
        }
        String flow = header.getFlow();
        return dimension.getAllDimMemberList().stream()
                .filter(member -> chosen == null ? !(member instanceof SubjectMember) || flow == null || FlowEnum.NONLIMIT.getValue().equals(flow)
                        || flow.equals(((SubjectMember) member).getFlow()) : ids.contains(member.getId()))
                .map(DimMember::getId).collect(Collectors.toList());
    }

    /** The members the header chooses of a dimension, null when it chooses none (all count). */
    private static List<Long> chosen(Dimension dimension, AnalysisHeader header) {
        List<Long> chosen;
        switch (dimension.getDimType()) {
            case ORG:
                chosen = header.getOrg();
                break;
            case PERIOD:
                chosen = header.getPeriodId();
                break;
            case SUBJECTS:
                chosen = header.getSubjects();
                break;
            case CURRENCY:
                chosen = header.getCurrency();
                break;
            case METRIC:
                chosen = header.getMetricIds();
                break;
            case COMPANY:
                chosen = header.getCompany();
                break;
            case SETTLEMENT_TYPE:
                chosen = header.getSettlementMethod();
                break;
            default:
                chosen = header.getCustomDimension().get(dimension.getNumber());
                break;
        }
        return chosen == null || chosen.isEmpty() ? null : chosen;
    }

    /** Lays out the sums of the values, by metric when the analysis shows metrics. */
    private static ReportSheet sheet(ReportDataManagerV2 manager, AnalysisHeader header) {
        ReportTemplate template = manager.getReportTemplate();
        Map<Long, TemplateDim> layout = template.getAllTemplateDim().stream().collect(Collectors.toMap(TemplateDim::getDimensionId, dim -> dim));
        TemplateDim metricDim = template.getColDimList().stream().filter(dim -> dim.getDimType() == DimensionType.METRIC).findFirst().orElse(null);
        List<DynamicObject> metrics = metricDim == null ? Collections.singletonList(null) : QueryServiceHelper.query("fpm_member",
                "id,number,metrictype,computeformulavalue_tag", new QFilter[]{new QFilter("id", "in", header.getMetricIds())});
        List<ReportData> data = new ArrayList<>();
        sums(manager, header, metricDim).forEach((combo, sum) -> {
            BigDecimal amount = header.getAmountUnit().fromYuan(sum);
            for (DynamicObject metric : metrics) {
                ReportData value = new ReportData();
                combo.forEach((dimId, member) -> value.addDimVal(layout.get(dimId), member));
                if (metric != null) {
                    value.addDimVal(metricDim, metric.getLong("id"));
                }
                value.setPlanAmt(metric == null || !MetricMemberTypeEnum.ANALYSE.getCode().equals(metric.getString("metrictype"))
                        ? amount : compute(metric.getString("computeformulavalue_tag"), amount));
                data.add(value);
            }
        });
        return new ReportSheetBuilder(template, manager.getSystem(), new LinkedHashMap<>(), false).build(data);
    }

    /** The sums of the values (in the report currency, unless each currency is shown) by the members laid out, metrics aside. */
    private static Map<Map<Long, Object>, BigDecimal> sums(ReportDataManagerV2 manager, AnalysisHeader header, TemplateDim metricDim) {
        FundPlanSystem system = manager.getSystem();
        Map<Long, TemplateDim> dims = new LinkedHashMap<>();
        Map<Long, Set<Object>> allowed = new HashMap<>();
        for (Dimension dim : system.getDimList()) {
            TemplateDim templateDim = new TemplateDim();
            templateDim.setDimensionId(dim.getId());
            dims.put(dim.getId(), templateDim);
            TemplateDim laid = manager.getReportTemplate().getAllTemplateDim().stream().filter(one -> one.getDimensionId().equals(dim.getId()))
                    .findFirst().orElse(null);
            if (dim.getDimType().isPeriodDim() || dim.getDimType() == DimensionType.METRIC || dim.getDimType() == DimensionType.DETAILDIM) {
                continue;
            }
            if (laid != null || chosen(dim, header) != null) {
                allowed.put(dim.getId(), new HashSet<>(laid != null ? laid.getMemberScope() : scope(dim, header, true)));
            }
        }
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Long currencyDimId = system.getMainDimensionByDimType(DimensionType.CURRENCY).getId();
        Rates rates = new Rates(header, currencyDimId);
        List<Long> laidOut = manager.getReportTemplate().getAllTemplateDim().stream().filter(dim -> dim != metricDim)
                .map(TemplateDim::getDimensionId).collect(Collectors.toList());
        Map<Map<Long, Object>, BigDecimal> sums = new LinkedHashMap<>();
        Set<Object> orgs = allowed.get(orgDim.getId());
        for (DynamicObject report : QueryServiceHelper.query("fpm_report", "id,reportorg,reportperiod", reportFilters(header, orgs))) {
            if (orgDim.getDimMemberById(report.getLong("reportorg")).getAllChildMember().stream().anyMatch(child -> orgs == null || orgs.contains(child.getId()))) {
                continue;
            }
            Long period = report.getLong("reportperiod");
            Set<Object> periods = new HashSet<>(Collections.singleton(period));
            if (header.isContainDetailReportType()) {
                periodDim.getDimMemberById(period).getAllChildMember().forEach(child -> periods.add(child.getId()));
            }
            for (ReportData value : new ReportRepository().loadReportData(report.getLong("id"), dims)) {
                Map<Long, Object> vals = value.getDimValMap();
                if (value.getPlanAmt() == null || (vals.get(periodDim.getId()) != null && !periods.contains(vals.get(periodDim.getId())))) {
                    continue;
                }
                vals.put(orgDim.getId(), report.getLong("reportorg"));
                vals.put(periodDim.getId(), period);
                vals.putIfAbsent(currencyDimId, rates.systemCurrency);
                if (allowed.entrySet().stream().allMatch(dim -> dim.getValue().contains(vals.get(dim.getKey())))
                        && laidOut.stream().allMatch(id -> vals.get(id) != null)) {
                    Map<Long, Object> combo = new TreeMap<>();
                    laidOut.forEach(id -> combo.put(id, vals.get(id)));
                    sums.merge(combo, header.isDisplaycurrency() ? value.getPlanAmt() : rates.convert(value.getPlanAmt(), (Long) vals.get(currencyDimId)),
                            BigDecimal::add);
                }
            }
        }
        return sums;
    }

    /**
     * The reports of the header's system, report type and periods laid out by main templates (a
     * detail template's report details a main report's amounts), and of the orgs, bill and plan
     * states when they are named.
     */
    private static QFilter[] reportFilters(AnalysisHeader header, Set<Object> orgs) {
        QFilter filter = new QFilter("bodysys", "=", header.getBodySystemId()).and("reportperiod", "in", header.getPeriodId())
                .and("reportperiod.reporttype", "=", header.getReportTypeId()).and("templatebak.ismaintable", "=", true);
        if (orgs != null) {
            filter.and("reportorg", "in", orgs);
        }
        if (!header.getBillStateList().isEmpty()) {
            filter.and("billstatus", "in", header.getBillStateList().stream().map(BillState::getNumber).collect(Collectors.toList()));
        }
        if (!header.getReportStatusList().isEmpty()) {
            filter.and("planstatus", "in", header.getReportStatusList().stream().map(ReportStatus::getVal).collect(Collectors.toList()));
        }
        return filter.toArray();
    }

    /** The value of a computed metric: its formula with each metric named in it ([NUMBER]) taken as the amount. */
    private static BigDecimal compute(String formula, BigDecimal amount) {
        Matcher factor = TemplateInfoHelper.METRIC_FACTOR.matcher(formula == null ? "" : formula);
        return new Formula(factor.replaceAll(amount.toPlainString())).parse();
    }

    /** The rates of the currency members into the report currency, from the header's rate table on its date. */
    private static final class Rates {
        private final AnalysisHeader header;
        private final Map<Long, DynamicObject> currencies = new HashMap<>();
        private final Map<Long, BigDecimal> rates = new HashMap<>();
        private final Long systemCurrency;

        private Rates(AnalysisHeader header, Long currencyDimId) {
            this.header = header;
            QueryServiceHelper.query("fpm_member", "id,name,sourceid", new QFilter[]{new QFilter("dimension", "=", currencyDimId)})
                    .forEach(member -> currencies.put(member.getLong("id"), member));
            DynamicObject system = BusinessDataServiceHelper.loadSingle(header.getBodySystemId(), "fpm_bodysysmanage");
            Object currency = system.getDynamicObject("currency") == null ? null : system.getDynamicObject("currency").getPkValue();
            systemCurrency = currencies.values().stream().filter(member -> Objects.equals(member.getLong("sourceid"), currency))
                    .map(member -> member.getLong("id")).findFirst().orElse(null);
        }

        private BigDecimal convert(BigDecimal amount, Long currency) {
            if (currency == null || Objects.equals(currency, header.getReportCurrency())) {
                return amount;
            }
            BigDecimal rate = rates.computeIfAbsent(currency, member -> BaseDataServiceHelper.getExchangeRate(header.getExchangeRateTableId(),
                    currencies.get(member).getLong("sourceid"), currencies.get(header.getReportCurrency()).getLong("sourceid"), header.getExchangeRateDate()));
            if (rate == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("汇率表中没有%1$s于%3$s折算为%2$s的汇率。", "AnalysisReportManageController_0",
                        "tmc-fpm-business", new Object[0]), currencies.get(currency).getString("name"),
                        currencies.get(header.getReportCurrency()).getString("name"), new SimpleDateFormat("yyyy-MM-dd").format(header.getExchangeRateDate())));
            }
            return amount.multiply(rate);
        }
    }

    /** An arithmetic formula of numbers, + - * / and brackets. */
    private static final class Formula {
        private final String text;
        private int pos;

        private Formula(String text) {
            this.text = text.replace(" ", "");
        }

        private BigDecimal parse() {
            BigDecimal value = term();
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                value = text.charAt(pos++) == '+' ? value.add(term()) : value.subtract(term());
            }
            return value;
        }

        private BigDecimal term() {
            BigDecimal value = factor();
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                boolean multiply = text.charAt(pos++) == '*';
                BigDecimal next = factor();
                value = multiply ? value.multiply(next) : next.signum() == 0 ? BigDecimal.ZERO : value.divide(next, 10, RoundingMode.HALF_UP);
            }
            return value;
        }

        private BigDecimal factor() {
            if (text.charAt(pos) == '(') {
                pos++;
                BigDecimal value = parse();
                pos++;
                return value;
            }
            if (text.charAt(pos) == '-') {
                pos++;
                return factor().negate();
            }
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new BigDecimal(text.substring(start, pos));
        }
    }
}
