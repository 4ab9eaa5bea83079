package kd.tmc.fpm.business.helper;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * What a template's settings imply.
 */
public class TemplateInfoHelper {

    /** A metric a formula is computed from: its number in brackets. */
    public static final Pattern METRIC_FACTOR = Pattern.compile("\\[([^\\]]+)]");

    /** The subject members the account settings cover. */
    public static Set<Long> buildAllBySetting(List<TemplateAccountSetting> settings) {
        return settings.stream().map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());
    }

    /** The sub-templates of the settings of the given subject members. */
    public static Set<Long> buildAllChildTemplateIdByAccount(Set<Long> memberIds, List<TemplateAccountSetting> settings) {
        return settings.stream().filter(setting -> memberIds.contains(setting.getAccountMemId()))
                .map(TemplateAccountSetting::getChildTemplateId).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /** Whether the sheet sums its rows into total rows: a detail sheet does. */
    public static boolean hasEnableCombine(ReportTemplate template) {
        return template.getTemplateType() == TemplateType.DETAIL && template.getTotalRow() > 0;
    }

    /** Whether the sheet has a net inflow total row: a detail sheet whose columns hold the subject dimension. */
    public static boolean hasEnableNetInFlowTotalRow(ReportTemplate template, Dimension subjectDim) {
        return hasEnableCombine(template) && subjectDim != null
                && template.getColDimList().stream().map(TemplateDim::getDimensionId).anyMatch(subjectDim.getId()::equals);
    }

    /** Where the template lays the dimension out, or null when it does not. */
    public static DimLocation getLocationByTemplate(ReportTemplate template, Long dimensionId) {
        return template.getAllTemplateDim().stream().filter(dim -> Objects.equals(dim.getDimensionId(), dimensionId))
                .map(TemplateDim::getLocation).findFirst().orElse(null);
    }

    /**
     * Whether a computed metric among the metric members is computed from a base metric (named
     * as [NUMBER] in its formula) that is not among them.
     */
    public static boolean nonExistBaseMetricTypeIfAnalyseMetricNeed(List<Long> metricIds) {
        DynamicObjectCollection metrics = QueryServiceHelper.query("fpm_member", "id,number,metrictype,computeformulavalue_tag",
                new QFilter[]{new QFilter("id", "in", metricIds)});
        Set<String> chosen = metrics.stream().map(metric -> metric.getString("number")).collect(Collectors.toSet());
        for (DynamicObject metric : metrics) {
            if (MetricMemberTypeEnum.ANALYSE.getCode().equals(metric.getString("metrictype"))) {
                Matcher factor = METRIC_FACTOR.matcher(Objects.toString(metric.getString("computeformulavalue_tag"), ""));
                while (factor.find()) {
                    if (!chosen.contains(factor.group(1))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
