package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;

/**
 * Rules a template must keep before it is released or assigned to orgs.
 */
public class TemplateService {

    /**
     * The first rule the template breaks, or "" when it keeps them all: its sub-templates belong
     * to its body system and have its use; a summary template above it covers its currencies and
     * plan subjects, and it covers those of the templates below it.
     */
    public String checkForReleaseOrAssign(TemplateParamDTO param) {
        ReportTemplate template = param.getTemplate();
        String action = "releaseop".equals(param.getOpKey())
                ? ResManager.loadKDString("发布", "TemplateService_0", "tmc-fpm-business", new Object[0])
                : ResManager.loadKDString("分配", "TemplateService_1", "tmc-fpm-business", new Object[0]);
        for (ReportTemplate subTemplate : param.getSubTemplateList()) {
            if (!Objects.equals(subTemplate.getSystemId(), template.getSystemId()) || subTemplate.getTemplateUse() != template.getTemplateUse()) {
                return String.format(ResManager.loadKDString("%1$s失败，子表模板“%2$s”与主表模板的体系或模板用途不同，请确认后再次操作。",
                        "TemplateService_2", "tmc-fpm-business", new Object[0]), action, subTemplate.getName());
            }
        }
        FundPlanSystem system = param.getSystem();
        for (TemplateParamDTO.RelationTemplate upper : param.getUpperRelationTemplates()) {
            String missing = names(system, uncovered(upper.getTemplate(), template));
            if (!missing.isEmpty()) {
                return String.format(ResManager.loadKDString("%1$s失败，上级汇总模板“%2$s”（编报主体“%3$s”）的币种和计划科目范围未包含本模板的“%4$s”，请确认后再次操作。",
                        "TemplateService_3", "tmc-fpm-business", new Object[0]), action, upper.getTemplate().getName(),
                        names(system, upper.getOrgIds()), missing);
            }
        }
        for (TemplateParamDTO.RelationTemplate down : param.getDownRelationTemplates()) {
            String missing = names(system, uncovered(template, down.getTemplate()));
            if (!missing.isEmpty()) {
                return String.format(ResManager.loadKDString("%1$s失败，本模板的币种和计划科目范围未包含下级模板“%2$s”（编报主体“%3$s”）的“%4$s”，请确认后再次操作。",
                        "TemplateService_4", "tmc-fpm-business", new Object[0]), action, down.getTemplate().getName(),
                        names(system, down.getOrgIds()), missing);
            }
        }
        return "";
    }

    /** The currencies and subjects of the lower template that the upper one does not cover. */
    private static List<Long> uncovered(ReportTemplate upper, ReportTemplate lower) {
        return Stream.concat(lower.getCurrencyIds().stream().filter(id -> !upper.getCurrencyIds().contains(id)),
                lower.getSubjectIds().stream().filter(id -> !upper.getSubjectIds().contains(id))).collect(Collectors.toList());
    }

    /** The names of the system's members with those ids, comma separated. */
    private static String names(FundPlanSystem system, List<Long> memberIds) {
        return system.getDimList().stream().flatMap(dimension -> dimension.getAllDimMemberList().stream())
                .filter(member -> memberIds.contains(member.getId())).map(DimMember::getName).collect(Collectors.joining(","));
    }
}
