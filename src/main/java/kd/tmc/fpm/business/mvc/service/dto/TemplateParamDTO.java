package kd.tmc.fpm.business.mvc.service.dto;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * What a template is checked with before it is released or assigned: the template, its
 * sub-templates, the templates of the orgs it sums (down) and of the orgs it is summed into
 * (upper), its body system and the operation.
 */
public class TemplateParamDTO {

    private ReportTemplate template;
    private List<ReportTemplate> subTemplateList = new ArrayList<>();
    private List<RelationTemplate> downRelationTemplates = new ArrayList<>();
    private List<RelationTemplate> upperRelationTemplates = new ArrayList<>();
    private FundPlanSystem system;
    private String opKey;

    public static Builder builder() {
        return new Builder();
    }

    public ReportTemplate getTemplate() {
        return template;
    }

    public List<ReportTemplate> getSubTemplateList() {
        return subTemplateList;
    }

    public List<RelationTemplate> getDownRelationTemplates() {
        return downRelationTemplates;
    }

    public List<RelationTemplate> getUpperRelationTemplates() {
        return upperRelationTemplates;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public String getOpKey() {
        return opKey;
    }

    /** Sets the parts one by one. */
    public static class Builder {

        private final TemplateParamDTO dto = new TemplateParamDTO();

        public Builder template(ReportTemplate template) {
            dto.template = template;
            return this;
        }

        public Builder subTemplateList(List<ReportTemplate> subTemplateList) {
            dto.subTemplateList = subTemplateList;
            return this;
        }

        public Builder downRelationTemplates(List<RelationTemplate> downRelationTemplates) {
            dto.downRelationTemplates = downRelationTemplates;
            return this;
        }

        public Builder upperRelationTemplates(List<RelationTemplate> upperRelationTemplates) {
            dto.upperRelationTemplates = upperRelationTemplates;
            return this;
        }

        public Builder system(FundPlanSystem system) {
            dto.system = system;
            return this;
        }

        public Builder opKey(String opKey) {
            dto.opKey = opKey;
            return this;
        }

        public TemplateParamDTO build() {
            return dto;
        }
    }

    /**
     * A template related to the checked one through the summary tree, with its orgs that the
     * relation goes through.
     */
    public static class RelationTemplate {

        private final ReportTemplate template;
        private final List<Long> orgIds;

        public RelationTemplate(ReportTemplate template, List<Long> orgIds) {
            this.template = template;
            this.orgIds = orgIds;
        }

        public ReportTemplate getTemplate() {
            return template;
        }

        public List<Long> getOrgIds() {
            return orgIds;
        }
    }
}
