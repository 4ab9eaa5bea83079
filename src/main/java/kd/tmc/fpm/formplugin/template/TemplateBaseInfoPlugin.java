/*
 * afterCreateNewData presets the body system when the dialog opens. After btnok has run,
 * afterDoOperation copies the model's number, name, system, type, use and main-table flag into a
 * TemplateBaseInfo. The type is the only field it checks.
 */
package kd.tmc.fpm.formplugin.template;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.formplugin.domain.TemplateBaseInfoReturnData;

/**
 * The base-info dialog of a new template (fpm_templatebaseinfo): it starts on the body system
 * of custom param "modelId"; "btnok" returns the base info as TemplateBaseInfoReturnData, for a
 * new template, and closes. A template without a kind is not returned.
 */
public class TemplateBaseInfoPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The id arrives as a string and is parsed, so "1001" sets the model to 1001L; a
        // non-numeric value makes Long.valueOf throw NumberFormatException.
        String modelId = this.getView().getFormShowParameter().getCustomParam("modelId");
        if (modelId != null) {
            this.getModel().setValue("model", Long.valueOf(modelId));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // This hook runs after the operation, so every other operation key leaves the dialog as it
        // is.
        if (!"btnok".equals(args.getOperateKey())) {
            return;
        }
        TemplateType templateType = TemplateType.getByNumber((String) this.getModel().getValue("templatetype"));
        if (templateType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择模板类型。", "TemplateBaseInfoPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            // Returning without close keeps the dialog open, so the type can be chosen and btnok
            // pressed again.
            return;
        }
        TemplateBaseInfo baseInfo = new TemplateBaseInfo();
        baseInfo.setNumber((String) this.getModel().getValue("number"));
        baseInfo.setName((String) this.getModel().getValue("name"));
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        // With no body system picked, the id stays null instead of failing on the cast.
        baseInfo.setSystemId(model == null ? null : (Long) model.getPkValue());
        baseInfo.setTemplateType(templateType);
        // The use is not checked and may reach the base info as null; TemplateEditPlugin then
        // writes null for it.
        baseInfo.setTemplateUse(TemplateUseType.getByNumber((String) this.getModel().getValue("templateuses")));
        baseInfo.setMainTable((Boolean) this.getModel().getValue("ismaintable"));
        this.getView().returnDataToParent(new TemplateBaseInfoReturnData(baseInfo, OperationStatus.ADDNEW));
        this.getView().close();
    }
}
