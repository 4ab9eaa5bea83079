package kd.tmc.fpm.business.mvc.repository;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * Loads report templates.
 */
public interface ITemplateRepository {

    /** The template snapshot (fpm_template_bak) with that id, as a template. */
    ReportTemplate loadTemplateBak(long templateBakId);
}
