package kd.tmc.fpm.utils.report;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;

/**
 * Builds the analyses of a summary plan (fpm_reportplansum), one an analysis template: the orgs
 * whose reports it sums (originalreportids), the subjects and currencies of the summed reports'
 * template, each as far as the analysis template limits its dimensions, in the plan's period.
 */
public class ReportPlanSumUtil {

    /** The most lines (orgs times subjects) an analysis of a summary plan may lay out. */
    public static final int MAX_QUERY_ROW_COUNT = 5000;

    /** Whether the summary plan has what an analysis needs: body system, report type, period, org and original reports. */
    public static boolean checkRequiredField(DynamicObject sumPlan) {
        return Stream.of("bodysys", "reporttype", "reportperiod", "reportorg").allMatch(key -> sumPlan.getDynamicObject(key) != null)
                && StringUtils.isNotEmpty(sumPlan.getString("originalreportids"));
    }

    /** The body system, report type and period of the summary plan, in the currency of its body system. */
    public static void fillHeader(AnalysisHeader header, DynamicObject sumPlan) {
        header.setBodySystemId(sumPlan.getLong("bodysys.id"));
        header.setReportTypeId(sumPlan.getLong("reporttype.id"));
        header.setPeriodId(Collections.singletonList(sumPlan.getLong("reportperiod.id")));
        DynamicObject currency = QueryServiceHelper.queryOne("fpm_member", "id", new QFilter[]{
                new QFilter("sourceid", "=", sumPlan.getLong("bodysys.currency.id")),
                new QFilter("dimtype", "=", DimensionType.CURRENCY.getNumber()), new QFilter("bodysystem", "=", sumPlan.getLong("bodysys.id"))});
        header.setReportCurrency(currency == null ? null : currency.getLong("id"));
    }

    /**
     * The members the analysis template limits its dimensions to (the subjects and currencies it
     * covers, the scopes of its laid-out dimensions), with the members below them, as far as they
     * are members of the summary plan's body system.
     */
    public static Set<Long> getFilterConditions(ReportTemplate analysisTemplate, DynamicObject sumPlan) {
        FundPlanSystem system = new DimensionRepository().loadSystem(sumPlan.getLong("bodysys.id"));
        Set<Long> members = new HashSet<>();
        Map<Dimension, List<Long>> limits = new HashMap<>();
        limits.put(system.getMainDimensionByDimType(DimensionType.SUBJECTS), analysisTemplate.getSubjectIds());
        limits.put(system.getMainDimensionByDimType(DimensionType.CURRENCY), analysisTemplate.getCurrencyIds());
        analysisTemplate.getAllTemplateDim().forEach(dim -> limits.merge(system.getMainDimensionByDimensionId(dim.getDimensionId()),
                dim.getMemberScope(), (one, other) -> Stream.concat(one.stream(), other.stream()).collect(Collectors.toList())));
        limits.forEach((dimension, ids) -> ids.stream().map(id -> dimension == null ? null : dimension.getDimMemberById(id))
                .filter(member -> member != null).forEach(member -> {
                    members.add(member.getId());
                    member.getAllChildMember().forEach(child -> members.add(child.getId()));
                }));
        return members;
    }

    /**
     * The orgs of the summed reports, and the subjects and currencies of their template (the
     * report template), a dimension the analysis template limits keeping only the filter's
     * members; the dimension analysed is the analysis template's first column dimension other
     * than period and metric.
     */
    public static void fillMembers(Set<Long> filterMembers, AnalysisHeader header, ReportTemplate reportTemplate,
                                   ReportTemplate analysisTemplate, DynamicObject sumPlan) {
        FundPlanSystem system = new DimensionRepository().loadSystem(sumPlan.getLong("bodysys.id"));
        analysisTemplate.getColDimList().stream().filter(dim -> !dim.getDimType().isPeriodDim() && dim.getDimType() != DimensionType.METRIC)
                .findFirst().ifPresent(dim -> header.setDimType(system.getMainDimensionByDimensionId(dim.getDimensionId()).getNumber()));
        List<Long> reportIds = Arrays.stream(sumPlan.getString("originalreportids").split(",")).map(Long::valueOf).collect(Collectors.toList());
        List<Long> orgs = Arrays.stream(BusinessDataServiceHelper.load("fpm_report", "id,reportorg", new QFilter[]{new QFilter("id", "in", reportIds)}))
                .map(report -> report.getLong("reportorg.id")).distinct().collect(Collectors.toList());
        header.setOrg(limit(orgs, DimensionType.ORG, analysisTemplate, filterMembers));
        header.setSubjects(limit(reportTemplate.getSubjectIds(), DimensionType.SUBJECTS, analysisTemplate, filterMembers));
        header.setCurrency(limit(reportTemplate.getCurrencyIds(), DimensionType.CURRENCY, analysisTemplate, filterMembers));
    }

    private static List<Long> limit(List<Long> members, DimensionType type, ReportTemplate analysisTemplate, Set<Long> filterMembers) {
        boolean limited = type == DimensionType.SUBJECTS && !analysisTemplate.getSubjectIds().isEmpty()
                || type == DimensionType.CURRENCY && !analysisTemplate.getCurrencyIds().isEmpty()
                || analysisTemplate.getAllTemplateDim().stream().anyMatch(dim -> dim.getDimType() == type && !dim.getMemberScope().isEmpty());
        return members.stream().filter(id -> !limited || filterMembers.contains(id)).collect(Collectors.toList());
    }

    /** How many subjects the analysis lays out: the header's, or every subject of the summary plan's body system. */
    public static int getSubjectSize(AnalysisHeader header, DynamicObject sumPlan) {
        if (!header.getSubjects().isEmpty()) {
            return header.getSubjects().size();
        }
        Dimension subjects = new DimensionRepository().loadSystem(sumPlan.getLong("bodysys.id")).getMainDimensionByDimType(DimensionType.SUBJECTS);
        return subjects == null ? 0 : subjects.getAllDimMemberList().size();
    }
}
