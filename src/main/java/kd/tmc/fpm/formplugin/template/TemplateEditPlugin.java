package kd.tmc.fpm.formplugin.template;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;

/**
 * The template editors (fpm_template_fixed, fpm_template_detail) as the template list opens
 * them: custom param "templateId" shows that stored template, or in add-new status a copy of it
 * without its id, number and status; the TemplateBaseInfo param starts a new template from the
 * base info of the base-info dialog. Saving stores the template in fpm_template.
 */
public class TemplateEditPlugin extends AbstractFormPlugin {

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object templateId = parameter.getCustomParam("templateId");
        if (templateId == null) {
            return;
        }
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "fpm_template");
        if (OperationStatus.ADDNEW == parameter.getStatus()) {
            template = (DynamicObject) OrmUtils.clone(template, true, true);
            template.set("number", null);
            template.set("status", BillStatusEnum.SAVE.getValue());
        }
        e.setDataEntity(template);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TemplateBaseInfo baseInfo = this.getView().getFormShowParameter().getCustomParam(TemplateBaseInfo.class.getName());
        if (baseInfo == null) {
            return;
        }
        this.getModel().setValue("number", baseInfo.getNumber());
        this.getModel().setValue("name", baseInfo.getName());
        this.getModel().setValue("model", baseInfo.getSystemId());
        this.getModel().setValue("templatetype", baseInfo.getTemplateType().getNumber());
        this.getModel().setValue("templateuses", baseInfo.getTemplateUse() == null ? null : baseInfo.getTemplateUse().getNumber());
        this.getModel().setValue("ismaintable", baseInfo.isMainTable());
    }
}
