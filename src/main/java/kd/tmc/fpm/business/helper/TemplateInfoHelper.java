package kd.tmc.fpm.business.helper;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * What a template's settings imply.
 */
public class TemplateInfoHelper {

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
}
