/*
 * Loads one stored template snapshot (fpm_template_bak) by id and returns it as a ReportTemplate
 * domain object.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;

/**
 * Loads report templates from the store.
 */
public class TemplateRepository implements ITemplateRepository {

    @Override
    public ReportTemplate loadTemplateBak(long templateBakId) {
        DynamicObject templateBak = BusinessDataServiceHelper.loadSingle(templateBakId, "fpm_template_bak");
        // A missing snapshot stops here with a localized business error that names the id, so the
        // converter is never given null.
        if (templateBak == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("模板快照%s不存在。", "TemplateRepository_0", "tmc-fpm-business",
                    new Object[0]), templateBakId));
        }
        // The domain template is built only from the loaded snapshot record.
        return TemplatePOConverter.convertToTemplate(templateBak);
    }
}
