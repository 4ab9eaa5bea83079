package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;
import kd.tmc.fpm.business.service.sumreport.service.impl.SummaryConfigServiceImpl;

/**
 * Who sums into whom in a summary config.
 */
public class SumPlanRelationHelper {

    /** The orgs above the org in the config's tree, the nearest first; empty when the config does not hold it. */
    public static List<Long> listAllParentSumOrgId(Long orgMemberId, SumPlanParamConfig config) {
        List<Long> parents = new ArrayList<>();
        SumPlanParamConfigInfo info = find(orgMemberId, config);
        for (SumPlanParamConfigInfo parent = info == null ? null : info.getParent(); parent != null; parent = parent.getParent()) {
            parents.add(parent.getOrgMemberId());
        }
        return parents;
    }

    private static SumPlanParamConfigInfo find(Long orgMemberId, SumPlanParamConfig config) {
        return config.getConfigInfoList().stream().filter(info -> info.getOrgMemberId().equals(orgMemberId)).findFirst().orElse(null);
    }

    /**
     * The summary orgs of the lowest level number, i.e. the topmost orgs of the config's tree (no org
     * of the config above them), in the tree's order.
     */
    public static List<SumPlanParamConfigInfo> listMinLevelSumOrgInfo(SumPlanParamConfig config) {
        return config.getConfigInfoList().stream().filter(info -> info.getParent() == null).collect(Collectors.toList());
    }

    /**
     * summary configs of its report types: upper, the summary templates of the orgs its orgs are
     * summed into (their nearest org above in a config); else the planning and summary templates
     * of the orgs its orgs sum (their orgs directly below). Each comes with its related orgs.
     */
    public static List<TemplateParamDTO.RelationTemplate> getRelationTemplate(ReportTemplate template, FundPlanSystem system, boolean upper) {
        Set<Long> relatedOrgIds = new HashSet<>();
        List<SumPlanParamConfig> configs = new SummaryConfigServiceImpl().loadEnableSumConfigBySystems(
                Collections.singletonList(system.getId()), new HashSet<>(template.getReportTypeIds()));
        for (SumPlanParamConfig config : configs) {
            for (Long orgId : template.getUserIdList()) {
                SumPlanParamConfigInfo info = find(orgId, config);
                if (info != null && upper && info.getParent() != null) {
                    relatedOrgIds.add(info.getParent().getOrgMemberId());
                } else if (info != null && !upper) {
                    info.getChildren().forEach(child -> relatedOrgIds.add(child.getOrgMemberId()));
                }
            }
        }
        List<TemplateParamDTO.RelationTemplate> relations = new ArrayList<>();
        if (relatedOrgIds.isEmpty()) {
            return relations;
        }
        List<String> uses = upper ? Collections.singletonList(TemplateUseType.SUMMARY.getNumber())
                : Arrays.asList(TemplateUseType.PLANING.getNumber(), TemplateUseType.SUMMARY.getNumber());
        QFilter filter = new QFilter("model", "=", system.getId()).and("enable", "=", BaseEnableEnum.ENABLE.getValue())
                .and("ismaintable", "=", true).and("id", "!=", template.getId()).and("templateuses", "in", uses)
                .and("user.fbasedataid", "in", relatedOrgIds).and("reporttype.fbasedataid", "in", template.getReportTypeIds());
        Object[] pks = Arrays.stream(BusinessDataServiceHelper.load("fpm_template", "id", new QFilter[]{filter})).map(DynamicObject::getPkValue).toArray();
        for (DynamicObject related : BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("fpm_template"))) {
            ReportTemplate relatedTemplate = TemplatePOConverter.convertToTemplate(related);
            List<Long> orgIds = relatedTemplate.getUserIdList().stream().filter(relatedOrgIds::contains).collect(Collectors.toList());
            relations.add(new TemplateParamDTO.RelationTemplate(relatedTemplate, orgIds));
        }
        return relations;
    }

    /** The ids of the topmost summary orgs of the config, in the tree's order. */
    public static List<Long> listMinLevelSumOrgId(SumPlanParamConfig config) {
        return ids(listMinLevelSumOrgInfo(config));
    }

    /** The ids of the orgs directly below the org in the config's tree; empty when the config does not hold it. */
    public static List<Long> listSubSumOrgId(Long orgMemberId, SumPlanParamConfig config) {
        SumPlanParamConfigInfo info = find(orgMemberId, config);
        return ids(info == null ? Collections.emptyList() : info.getChildren());
    }

    /** The ids of all orgs below the org in the config's tree, the children first; empty when the config does not hold it. */
    public static List<Long> listAllSubSumOrgId(Long orgMemberId, SumPlanParamConfig config) {
        SumPlanParamConfigInfo info = find(orgMemberId, config);
        return ids(info == null ? Collections.emptyList() : info.getAllChildren());
    }

    private static List<Long> ids(List<SumPlanParamConfigInfo> infos) {
        return infos.stream().map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toCollection(ArrayList::new));
    }
}
