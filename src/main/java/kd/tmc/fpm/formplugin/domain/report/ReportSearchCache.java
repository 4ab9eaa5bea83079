package kd.tmc.fpm.formplugin.domain.report;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * What a query analysis keeps of the analysis it was opened from: its page, the body system with
 * its members and the template the analysis was laid out by.
 */
public class ReportSearchCache {

    private String pageId;
    private FundPlanSystem system;
    private ReportTemplate template;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }
}
