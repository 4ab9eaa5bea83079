/*
 * Loads the plan amounts of the system's plan reports as trade values, and loads the inner-audit
 * rule rows. It groups the values into pool rows keyed by rule row, flow, org, counterpart org,
 * report period, period and currency; one side comes from our orgs and the other from the orgs
 * that name them. The query turns each row into amounts converted by rate and amount unit. The
 * report match turns each row into data ids, subjects and plan amounts of both sides. The
 * counterpart lookup reverses a rule row's scheme into the dimension value that names an org.
 * Every call reloads the system and the rules, and the instance keeps no state between calls.
 */
package kd.tmc.fpm.business.service.innertrade.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradePoolMatchDataDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeQueryDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeQueryResultDTO;
import kd.tmc.fpm.business.service.innertrade.IReportInnerTradeCheckService;
import kd.tmc.fpm.common.bean.SubjectCancelConfig;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.InnerTradeMatchStsEnum;
import kd.tmc.fpm.common.enums.InternalCancelRulePurposeEnum;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * Pairs the planned values of inner trades. A row of an inner-audit rule pairs its inflow subjects
 * with its outflow subjects; its match scheme names the counterpart org of a value: the org whose
 * member, read by the pair's attribute (number or name), equals the value's counterparty field
 * (the pair marked as the counterparty's, else the first). An inflow of org A from org B in one
 * report period, period and currency is matched by the outflows of B to A there, and the other way
 * round; a pool row holds both sides and their amounts.
 */
public class ReportInnerTradeCheckServiceImpl implements IReportInnerTradeCheckService {

    /** A planned value of a report: its entry row, report, org, subject, period, currency, amount and all its dimension values. */
    private static final class TradeValue {
        private Long dataId;
        private Long reportId;
        private Long reportPeriodId;
        private Long orgId;
        private Long subjectId;
        private Long periodId;
        private Long currencyId;
        /**
         * Never null or zero, because values() skips such rows.
         */
        private BigDecimal amount;
        /**
         * Dimension values keyed by the dimension id as a string; subject, period and currency are
         * read from here by those keys.
         */
        private JSONObject dims;
    }

    /** A row of an inner-audit rule: the subjects of each flow (with those below them), its scheme and forced control. */
    private static final class RuleRow {
        private Long ruleId;
        private Long entryId;
        private boolean force;
        /**
         * Configured subject ids per flow, kept for display when a side has no values; rules()
         * puts INFLOW in before OUTFLOW.
         */
        private final Map<FlowEnum, List<Long>> subjects = new LinkedHashMap<>();
        /**
         * Configured subjects plus every member below them. A subject found in both flows' sets is
         * taken as INFLOW, because INFLOW was put in first.
         */
        private final Map<FlowEnum, Set<Long>> covered = new LinkedHashMap<>();
        /**
         * The scheme entry read by counterOrg and by getCounterpartDimValues.
         */
        private AccurateMatchScheme.AccurateMatchSchemeEntry counterpart;

        private FlowEnum flowOf(Long subjectId) {
            return covered.entrySet().stream().filter(e -> e.getValue().contains(subjectId)).map(Map.Entry::getKey).findFirst().orElse(null);
        }
    }

    /** A row of the pool from the side of an org: the values of both sides. */
    private static final class PoolRow {
        private final RuleRow rule;
        private final FlowEnum flow;
        private final Long orgId;
        private final Long counterOrgId;
        /**
         * The value that created the row. Every value in the row shares its report period, period
         * and currency, so its fields stand for the row.
         */
        private final TradeValue first;
        private final List<TradeValue> ours = new ArrayList<>();
        private final List<TradeValue> theirs = new ArrayList<>();

        private PoolRow(RuleRow rule, FlowEnum flow, Long orgId, Long counterOrgId, TradeValue first) {
            this.rule = rule;
            this.flow = flow;
            this.orgId = orgId;
            this.counterOrgId = counterOrgId;
            this.first = first;
        }

        private InnerTradeMatchStsEnum status() {
            // A side without values leaves the row unmatched, however large the other side is.
            if (ours.isEmpty() || theirs.isEmpty()) {
                return InnerTradeMatchStsEnum.UNMATCHED;
            }
            // Sums are compared after rounding to two places, so 100.004 against 100.00 is
            // matched; equal sums still match when the subjects differ.
            return sum(ours).compareTo(sum(theirs)) == 0 ? InnerTradeMatchStsEnum.MATCHED : InnerTradeMatchStsEnum.PARTIAL_MATCH;
        }
    }

    @Override
    public FpmOperateResult<List<ReportInnerTradeQueryResultDTO>> queryInnerTradePool(ReportInnerTradeQueryDTO query) {
        FundPlanSystem system = new DimensionRepository().loadSystem(query.getSystemId());
        DimMember org = dim(system, DimensionType.ORG).getDimMemberById(query.getReportOrgId());
        // The query's org and all orgs below it count as our side.
        Set<Long> orgIds = new HashSet<>(Collections.singleton(query.getReportOrgId()));
        org.getAllChildMember().forEach(child -> orgIds.add(child.getId()));
        // All values of the periods, ours included, form the other side, so a pair between two of
        // our orgs appears twice, once from each org.
        List<TradeValue> all = values(system, query.getSystemId(), query.getPeriodIds(), query.isIncludeUnsavedData());
        List<TradeValue> ours = all.stream().filter(value -> orgIds.contains(value.orgId)).collect(Collectors.toList());
        List<ReportInnerTradeQueryResultDTO> results = new ArrayList<>();
        Map<Long, BigDecimal> rates = new HashMap<>();
        BigDecimal unit = unit(query.getAmountUnit());
        // Rules are filtered by the query's report type, and rows come in the order they were
        // first made.
        for (PoolRow row : pool(system, rules(system, Collections.emptyList(), query.getReportTypeId()), ours, all)) {
            BigDecimal ourAmt = sum(row.ours);
            BigDecimal otherAmt = sum(row.theirs);
            InnerTradeMatchStsEnum status = row.status();
            // A row is dropped before conversion when its currency or status is not asked for, or
            // when both sides are equal and zero differences are hidden; a null currency or status
            // list lets every row through.
            if ((query.getCurrencyIds() != null && !query.getCurrencyIds().contains(row.first.currencyId))
                    || (query.getMatchStatus() != null && !query.getMatchStatus().contains(status.getNumber()))
                    || (!query.isShowZeroDifferenceAmount() && ourAmt.compareTo(otherAmt) == 0)) {
                continue;
            }
            // Rates are cached per currency member for the length of this call.
            BigDecimal rate = rates.computeIfAbsent(row.first.currencyId, currency -> rate(currency, query));
            // A currency without a rate stops the query: it fails and returns only the rows made
            // before it.
            if (rate == null) {
                return new FpmOperateResult<>(false, results);
            }
            ReportInnerTradeQueryResultDTO result = new ReportInnerTradeQueryResultDTO();
            result.setReportPeriodId(row.first.reportPeriodId);
            result.setPeriodId(row.first.periodId);
            result.setOurSideOrgId(row.orgId);
            result.setOtherSideOrgId(row.counterOrgId);
            // Subject names come from the side's values, or from the rule's configured subjects
            // for that flow when the side is empty.
            result.setOurSideSubjectName(subjectNames(system, subjects(row.ours, row.rule.subjects.get(row.flow))));
            result.setOtherSideSubjectName(subjectNames(system, subjects(row.theirs, row.rule.subjects.get(opposite(row.flow)))));
            // Plain amounts use a rate of one, and every amount is divided by the unit: 1234567.89
            // with unit 10000 gives 123.46.
            result.setOurSidePlanAmt(inUnit(ourAmt, BigDecimal.ONE, unit));
            result.setOurSidePlanAmtAfterConvert(inUnit(ourAmt, rate, unit));
            result.setOtherSidePlanAmt(inUnit(otherAmt, BigDecimal.ONE, unit));
            result.setOtherSidePlanAmtAfterConvert(inUnit(otherAmt, rate, unit));
            // The difference is ours minus theirs, taken from the sums already rounded to two
            // places.
            result.setDiffAmt(inUnit(ourAmt.subtract(otherAmt), BigDecimal.ONE, unit));
            result.setDiffAmtAfterConvert(inUnit(ourAmt.subtract(otherAmt), rate, unit));
            result.setMatchSts(status.getNumber());
            results.add(result);
        }
        return new FpmOperateResult<>(true, results);
    }

    @Override
    public List<ReportInnerTradePoolMatchDataDTO> matchReport(Long reportId, List<Long> ruleIds, List<Long> pageDimValList) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
        Long systemId = report.getLong("bodysys.id");
        Long orgId = report.getLong("reportorg.id");
        FundPlanSystem system = new DimensionRepository().loadSystem(systemId);
        // Saved reports are included here, and only the report's own period is read.
        List<TradeValue> all = values(system, systemId, Collections.singletonList(report.getLong("reportperiod.id")), true);
        // Our side is this report's values. When page members are given, a value must carry every
        // one of them among its dimension values, compared as text.
        List<TradeValue> ours = all.stream().filter(value -> reportId.equals(value.reportId)
                && (pageDimValList == null || pageDimValList.stream().allMatch(page -> value.dims.values().stream().anyMatch(dimVal -> same(dimVal, page)))))
                .collect(Collectors.toList());
        // This runs after our side is taken, so the other side holds only other orgs' values and
        // the report org cannot match itself.
        all.removeIf(value -> orgId.equals(value.orgId));
        Dimension orgDim = dim(system, DimensionType.ORG);
        List<ReportInnerTradePoolMatchDataDTO> rows = new ArrayList<>();
        // Uses the rule ids given, or all enabled inner-audit rules of the system, with no report
        // type filter.
        for (PoolRow row : pool(system, rules(system, ruleIds, null), ours, all)) {
            ReportInnerTradePoolMatchDataDTO data = new ReportInnerTradePoolMatchDataDTO();
            data.setMatchSts(row.status().getNumber());
            data.setMatchRuleId(row.rule.ruleId);
            data.setMatchRuleEntryId(row.rule.entryId);
            data.setForceControlAmt(row.rule.force);
            data.setReportOrgDataIds(row.ours.stream().map(value -> value.dataId).collect(Collectors.toList()));
            data.setReportOrgReportNumber(report.getString("billno"));
            data.setReportOrgId(orgId);
            // The parent id of the report org's member in the org dimension.
            data.setParentOrgId(orgDim.getDimMemberById(orgId).getParentId());
            data.setPeriodId(row.first.periodId);
            data.setReportOrgSubjectIds(subjects(row.ours, row.rule.subjects.get(row.flow)));
            data.setReportOrgSubjectFlow(row.flow.getValue());
            data.setCurrencyId(row.first.currencyId);
            data.setReportOrgPlanAmt(sum(row.ours));
            data.setCorrespondenceOrgDataIds(row.theirs.stream().map(value -> value.dataId).collect(Collectors.toList()));
            data.setCorrespondenceOrgId(row.counterOrgId);
            data.setCorrespondenceOrgSubjectIds(subjects(row.theirs, row.rule.subjects.get(opposite(row.flow))));
            data.setCorrespondenceOrgSubjectFlow(opposite(row.flow).getValue());
            data.setCorrespondenceOrgPlanAmt(sum(row.theirs));
            // The report org's sum minus the counterpart's, both already rounded to two places.
            data.setDiffAmt(data.getReportOrgPlanAmt().subtract(data.getCorrespondenceOrgPlanAmt()));
            rows.add(data);
        }
        return rows;
    }

    @Override
    public Map<Long, Object> getCounterpartDimValues(FundPlanSystem system, ReportInnerTradePoolMatchDataDTO matchData) {
        Map<Long, Object> values = new LinkedHashMap<>();
        // Only the rule row whose entry id matches is used; when none matches, the map stays
        // empty.
        rules(system, Collections.singletonList(matchData.getMatchRuleId()), null).stream()
                .filter(rule -> rule.entryId.equals(matchData.getMatchRuleEntryId()))
                .forEach(rule -> {
                    DimMember org = dim(system, DimensionType.ORG).getDimMemberById(matchData.getCorrespondenceOrgId());
                    // The key is the id of the scheme's other-side dimension. The value is the
                    // counterpart org's number, or its name when the scheme's attribute is name,
                    // which is the reverse of the lookup in counterOrg.
                    values.put(dimByNumber(system, rule.counterpart.getOtherSideField()).getId(), attr(org, rule.counterpart.getAttr()));
                });
        return values;
    }

    /**
     * The pool rows of our values (each from the side of its org) against all values: ours by the
     * org they name, the other orgs' values that name one of our orgs by the flow opposite theirs.
     */
    private List<PoolRow> pool(FundPlanSystem system, List<RuleRow> rules, List<TradeValue> ours, List<TradeValue> all) {
        // The orgs that have at least one of our values; another org's value counts only when it
        // names one of these.
        Set<Long> ourOrgs = ours.stream().map(value -> value.orgId).collect(Collectors.toSet());
        Map<List<Object>, PoolRow> rows = new LinkedHashMap<>();
        // Each rule row groups on its own, so a value covered by two rule rows counts in both.
        for (RuleRow rule : rules) {
            for (TradeValue value : ours) {
                // A value is skipped when its subject is in neither flow of the rule, when the
                // scheme names no org, or when it names its own org.
                FlowEnum flow = rule.flowOf(value.subjectId);
                Long counterOrg = counterOrg(system, rule, value);
                if (flow != null && counterOrg != null && !counterOrg.equals(value.orgId)) {
                    // Our value goes into the row of its own org and the org it names, under its
                    // own flow.
                    row(rows, rule, flow, value.orgId, counterOrg, value).ours.add(value);
                }
            }
            for (TradeValue value : all) {
                FlowEnum flow = rule.flowOf(value.subjectId);
                Long counterOrg = counterOrg(system, rule, value);
                // Example: A plans an inflow of 100 from B, and B plans an outflow of 100 to A.
                // B's value names A, so it lands as theirs in A's INFLOW row towards B, beside A's
                // value, and the row is matched.
                if (flow != null && ourOrgs.contains(counterOrg) && !counterOrg.equals(value.orgId)) {
                    // A row first made here holds no value of ours and stays unmatched; its first
                    // value is the other org's.
                    row(rows, rule, opposite(flow), counterOrg, value.orgId, value).theirs.add(value);
                }
            }
        }
        return new ArrayList<>(rows.values());
    }

    private static PoolRow row(Map<List<Object>, PoolRow> rows, RuleRow rule, FlowEnum flow, Long orgId, Long counterOrgId, TradeValue value) {
        // Values share a row only when rule row, flow, both orgs, report period, period and
        // currency all agree; the LinkedHashMap keeps rows in first-seen order.
        List<Object> key = Arrays.asList(rule.entryId, flow, orgId, counterOrgId, value.reportPeriodId, value.periodId, value.currencyId);
        return rows.computeIfAbsent(key, k -> new PoolRow(rule, flow, orgId, counterOrgId, value));
    }

    /** The org the value names by the rule row's scheme, or null. */
    private static Long counterOrg(FundPlanSystem system, RuleRow rule, TradeValue value) {
        // Reads the trade's value for the other-side dimension; a missing dimension or value gives
        // null.
        Dimension field = dimByNumber(system, rule.counterpart.getOtherSideField());
        Object raw = field == null ? null : value.dims.get(String.valueOf(field.getId()));
        if (raw == null) {
            return null;
        }
        // A numeric value that is a member of that dimension is read by the scheme's attribute;
        // any other value is compared as its text.
        DimMember member = raw instanceof Number ? field.getDimMemberById(((Number) raw).longValue()) : null;
        String text = member == null ? raw.toString() : attr(member, rule.counterpart.getAttr());
        Dimension orgs = dimByNumber(system, rule.counterpart.getOurSideField());
        // The counterpart is the first member of the our-side dimension with the same attribute
        // text; when none matches, the result is null.
        return orgs == null ? null : orgs.getAllDimMemberList().stream().filter(org -> text.equals(attr(org, rule.counterpart.getAttr())))
                .map(DimMember::getId).findFirst().orElse(null);
    }

    private static String attr(DimMember member, String attr) {
        // Any attribute other than name, null included, reads the number.
        return "name".equals(attr) ? member.getName() : member.getNumber();
    }

    private static Dimension dimByNumber(FundPlanSystem system, String number) {
        // The first dimension of the system with this number, or null.
        return system.getDimList().stream().filter(dim -> Objects.equals(number, dim.getNumber())).findFirst().orElse(null);
    }

    private static Dimension dim(FundPlanSystem system, DimensionType type) {
        return system.getMainDimensionByDimType(type);
    }

    /**
     * The rows of the rules given, or of the enabled inner-audit rules of the system (for a report
     * type when one is given: those without report types or with it); rows without a scheme are left out.
     */
    private List<RuleRow> rules(FundPlanSystem system, List<Long> ruleIds, Long reportTypeId) {
        // Rule ids that are given are loaded as they are, without checking system, purpose or
        // enabled flag.
        QFilter filter = ruleIds != null && !ruleIds.isEmpty() ? new QFilter("id", "in", ruleIds)
                : new QFilter("bodysys", "=", system.getId()).and("purpose", "=", InternalCancelRulePurposeEnum.INNER_AUDIT.getNumber())
                .and("enable", "=", "1");
        Dimension subjectDim = dim(system, DimensionType.SUBJECTS);
        List<RuleRow> rows = new ArrayList<>();
        String ruleFields = "id,applyreporttype,entryentity.entry_offset_scheme_save_tag,entryentity.entry_forced_control_amt,"
                + "entryentity.entry_inconfig_save_tag,entryentity.entry_outconfig_save_tag";
        for (DynamicObject rule : BusinessDataServiceHelper.load("fpm_innertraderule", ruleFields, new QFilter[]{filter})) {
            List<Long> types = rule.getDynamicObjectCollection("applyreporttype").stream().map(type -> type.getLong("fbasedataid.id")).collect(Collectors.toList());
            // A rule with no report types applies to every type, and the type is checked only when
            // one is passed.
            if (reportTypeId != null && !types.isEmpty() && !types.contains(reportTypeId)) {
                continue;
            }
            for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                String schemeJson = entry.getString("entry_offset_scheme_save_tag");
                AccurateMatchScheme scheme = schemeJson == null || schemeJson.isEmpty() ? null : FpmSerializeUtil.deserialize(schemeJson, AccurateMatchScheme.class);
                // An entry with no stored scheme, or with a scheme that has no entries, is left
                // out, because counterOrg needs a scheme entry.
                if (scheme == null || scheme.getSchemeEntrys().isEmpty()) {
                    continue;
                }
                RuleRow row = new RuleRow();
                row.ruleId = rule.getLong("id");
                row.entryId = entry.getLong("id");
                row.force = entry.getBoolean("entry_forced_control_amt");
                // The entry marked as the counterparty's org is used; otherwise the scheme's first
                // entry is used.
                row.counterpart = scheme.getSchemeEntrys().stream().filter(AccurateMatchScheme.AccurateMatchSchemeEntry::isCorrespondenceOrg)
                        .findFirst().orElse(scheme.getSchemeEntrys().get(0));
                subjects(row, FlowEnum.INFLOW, entry.getString("entry_inconfig_save_tag"), subjectDim);
                subjects(row, FlowEnum.OUTFLOW, entry.getString("entry_outconfig_save_tag"), subjectDim);
                rows.add(row);
            }
        }
        return rows;
    }

    private static void subjects(RuleRow row, FlowEnum flow, String configJson, Dimension subjectDim) {
        // A missing config leaves the flow with no subjects, so no value is ever placed in that
        // flow for this rule row.
        List<Long> ids = configJson == null || configJson.isEmpty() ? new ArrayList<>()
                : JSON.parseObject(configJson, SubjectCancelConfig.class).getSubjectList().stream().map(SubjectCancelConfig.Subject::getId)
                .collect(Collectors.toList());
        Set<Long> covered = new HashSet<>(ids);
        // An id not found in the subject dimension stays covered as itself but adds no children.
        ids.stream().map(subjectDim::getDimMemberById).filter(Objects::nonNull)
                .forEach(subject -> subject.getAllChildMember().forEach(child -> covered.add(child.getId())));
        row.subjects.put(flow, ids);
        row.covered.put(flow, covered);
    }

    /** The planned values (plan amounts) of the plan reports of the system in the periods (submitted or audited ones only, unless saved ones are included). */
    private static List<TradeValue> values(FundPlanSystem system, Long systemId, List<Long> reportPeriodIds, boolean includeSaved) {
        // Dimension ids, as strings, are the keys of a row's dimension-value JSON.
        String subject = String.valueOf(dim(system, DimensionType.SUBJECTS).getId());
        String period = String.valueOf(dim(system, DimensionType.PERIOD).getId());
        String currency = String.valueOf(dim(system, DimensionType.CURRENCY).getId());
        QFilter filter = new QFilter("bodysys", "=", systemId).and("reportperiod", "in", reportPeriodIds)
                .and("reportplantype", "=", ReportPlanTypeEnum.REPORTPLAN.getValue());
        if (!includeSaved) {
            // When saved data is not included, only submitted and audited reports are read.
            filter.and("billstatus", "in", Arrays.asList(ReportProcessStatus.SUBMIT.getValue(), ReportProcessStatus.AUDIT.getValue()));
        }
        List<TradeValue> values = new ArrayList<>();
        String reportFields = "id,reportperiod,reportorg,maindimentry.dimvalues,maindimentry.planamt";
        for (DynamicObject report : BusinessDataServiceHelper.load("fpm_report", reportFields, new QFilter[]{filter})) {
            for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
                TradeValue value = new TradeValue();
                value.dims = JSON.parseObject(row.getString("dimvalues"));
                value.amount = (BigDecimal) row.get("planamt");
                // Skipping missing and zero amounts keeps empty plan cells out of every pool row.
                if (value.amount == null || value.amount.signum() == 0) {
                    continue;
                }
                value.dataId = row.getLong("id");
                value.reportId = report.getLong("id");
                value.reportPeriodId = report.getLong("reportperiod.id");
                value.orgId = report.getLong("reportorg.id");
                // getLong on a missing key gives null, so a row without a subject never falls into
                // any flow.
                value.subjectId = value.dims.getLong(subject);
                value.periodId = value.dims.getLong(period);
                value.currencyId = value.dims.getLong(currency);
                values.add(value);
            }
        }
        return values;
    }

    private static BigDecimal sum(List<TradeValue> values) {
        // An empty list sums to 0.00, and every sum is set to two places, rounding half up.
        return values.stream().map(value -> value.amount).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
    }

    /** The subjects of the values, or the rule row's subjects of the side when it has none. */
    private static List<Long> subjects(List<TradeValue> values, List<Long> ruleSubjects) {
        return values.isEmpty() ? ruleSubjects : values.stream().map(value -> value.subjectId).distinct().collect(Collectors.toList());
    }

    private static String subjectNames(FundPlanSystem system, List<Long> subjectIds) {
        Dimension subjects = dim(system, DimensionType.SUBJECTS);
        // Ids not found in the subject dimension are dropped, and the names are joined with
        // semicolons.
        return subjectIds.stream().map(subjects::getDimMemberById).filter(Objects::nonNull).map(DimMember::getName).collect(Collectors.joining(";"));
    }

    private static FlowEnum opposite(FlowEnum flow) {
        // Anything but INFLOW maps to INFLOW.
        return flow == FlowEnum.INFLOW ? FlowEnum.OUTFLOW : FlowEnum.INFLOW;
    }

    private static boolean same(Object a, Object b) {
        // Compared as text, so a Long 5 and the string "5" are the same; a null on either side
        // never matches.
        return a != null && b != null && a.toString().equals(b.toString());
    }

    /** The rate of a currency member's currency into the query's currency on its rate date; null when the table has none. */
    private static BigDecimal rate(Long currencyMemberId, ReportInnerTradeQueryDTO query) {
        // The currency member's sourceid is the currency id used to look up rates.
        Long currencyId = QueryServiceHelper.queryOne("fpm_member", "sourceid", new QFilter[]{new QFilter("id", "=", currencyMemberId)}).getLong("sourceid");
        // A currency equal to the statistical one converts at exactly one, without reading the
        // rate table.
        return currencyId.equals(query.getStatisticalCurrencyId()) ? BigDecimal.ONE
                : BaseDataServiceHelper.getExchangeRate(query.getExchangeRateTableId(), currencyId, query.getStatisticalCurrencyId(), query.getExchangeRateDate());
    }

    /** What one of the amount unit counts: a unit numbered by a number (10000, say) counts that many, any other unit one. */
    private static BigDecimal unit(String amountUnit) {
        // Only plain digits count: "10000" gives 10000, while "1e4" or "-10" gives one.
        return amountUnit != null && amountUnit.matches("\\d+") ? new BigDecimal(amountUnit) : BigDecimal.ONE;
    }

    private static BigDecimal inUnit(BigDecimal amount, BigDecimal rate, BigDecimal unit) {
        // Converts before dividing and rounds once to two places: 250000.00 at rate 0.14 in unit
        // 10000 gives 3.50.
        return amount.multiply(rate).divide(unit, 2, RoundingMode.HALF_UP);
    }
}
