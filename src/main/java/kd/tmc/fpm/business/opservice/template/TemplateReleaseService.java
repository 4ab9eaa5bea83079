/*
 * Checks each selected template with TemplateService, passing a parameter object built from the
 * template, its sub-templates, its body system and its summary relations under the operation key
 * releaseop. A template that passes is saved with the audited status value and counted as a
 * success. A failing template does not stop the loop, so the later templates are still checked and
 * released.
 */
package kd.tmc.fpm.business.opservice.template;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.service.impl.TemplateService;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;
import kd.tmc.fpm.business.opservice.AbstractOperationService;

/**
 * Releases templates (fpm_template): each that keeps the rules of TemplateService, with its
 * sub-templates and, for a main table, the templates above it (and below a summary template)
 * through the summary configs, gets the released status (C); the others fail with the rule's
 * message.
 */
public class TemplateReleaseService extends AbstractOperationService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        for (DynamicObject template : dataEntities) {
            // An empty message means the template passes; a new TemplateService is made for each
            // template.
            String message = new TemplateService().checkForReleaseOrAssign(param(template));
            if (!message.isEmpty()) {
                // The error carries no template id, and one failure marks the whole operation
                // unsuccessful even when other templates are released.
                getOperationResult().getValidateResult().addError(message);
                getOperationResult().setSuccess(false);
                continue;
            }
            // Only the status is changed, and each template is saved on its own.
            template.set("status", BillStatusEnum.AUDIT.getValue());
            SaveServiceHelper.save(new DynamicObject[]{template});
            getOperationResult().getSuccessPkIds().add(template.getPkValue());
        }
    }

    private static TemplateParamDTO param(DynamicObject template) {
        ReportTemplate model = TemplatePOConverter.convertToTemplate(template);
        // Sub-template ids come from the child template ids of the account settings, with nulls
        // dropped and duplicates removed, so a sub-template used by several settings is loaded
        // once.
        Object[] subIds = model.getAccountSettings().stream().map(TemplateAccountSetting::getChildTemplateId).filter(Objects::nonNull).distinct().toArray();
        List<ReportTemplate> subTemplates = Arrays.stream(BusinessDataServiceHelper.load(subIds, MetadataServiceHelper.getDataEntityType("fpm_template")))
                .map(TemplatePOConverter::convertToTemplate).collect(Collectors.toList());
        FundPlanSystem system = new DimensionRepository().loadSystem(model.getSystemId());
        // Relations are read only for a main table: the upper ones always, and the lower ones only
        // when its use is not planning. Otherwise both lists are empty.
        boolean mainTable = template.getBoolean("ismaintable");
        return TemplateParamDTO.builder().template(model).subTemplateList(subTemplates).system(system).opKey("releaseop")
                .upperRelationTemplates(mainTable ? SumPlanRelationHelper.getRelationTemplate(model, system, true) : Collections.emptyList())
                .downRelationTemplates(mainTable && model.getTemplateUse() != TemplateUseType.PLANING
                        ? SumPlanRelationHelper.getRelationTemplate(model, system, false) : Collections.emptyList())
                .build();
    }
}
