/*
 * Edits a subject cancel configuration that arrives as JSON in the SUBJECT_CANCEL_CONFIG page
 * parameter, and returns the edited configuration as JSON to the parent on confirm. beforeBindData
 * deserializes the parameter and writes the body system id, the flow and one entry row per subject
 * into the model. registerListener restricts the subject picker using the bodysysid and flow
 * values. After a successful confirm, getSubjectCancelConfigFromModel rebuilds the configuration
 * from the entry rows. The RULE_PURPOSE parameter only decides whether a label is shown.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.bean.SubjectCancelConfig;
import kd.tmc.fpm.common.enums.InternalCancelRulePurposeEnum;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;

/**
 * 科目抵销配置项弹窗页面插件
 */
public class SubjectCancelConfigPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // bodySysId and flow are read once and captured by the listener, so the picker filter uses
        // the values present when listeners are registered, not later edits.
        long bodySysId = dataEntity.getLong("bodysysid");
        String flow = dataEntity.getString("flow");

        BasedataEdit basedataEdit = this.getControl("subjectid");

        // 按体系与流向过滤可选科目
        basedataEdit.addBeforeF7SelectListener(new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Only subjects whose bodysystem equals the captured id and whose flow equals the
                // captured flow can be picked.
                return qFilterResultBuilder()
                        .qFilter(new QFilter("bodysystem", "=", bodySysId).and("flow", "=", flow))
                        .build();
            }
        });

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String rulePurpose = (String) this.getView().getFormShowParameter().getCustomParam("RULE_PURPOSE");
        // A missing RULE_PURPOSE compares as not equal here, so the label stays visible.
        if (Objects.equals(rulePurpose, InternalCancelRulePurposeEnum.INNER_AUDIT.getNumber())) {
            // 为内部稽核时，隐藏标签
            this.getView().setVisible(Boolean.FALSE, "labelap");
        }

        IDataModel model = this.getModel();
        // Throws KDBizException when SUBJECT_CANCEL_CONFIG is missing or empty, so the page cannot
        // bind without it.
        SubjectCancelConfig subjectCancelConfig = getSubjectCancelConfig();
        // 绑定数据
        model.setValue("bodysysid", subjectCancelConfig.getBodySysId());
        model.setValue("flow", subjectCancelConfig.getFlow());
        List<SubjectCancelConfig.Subject> subjectList = subjectCancelConfig.getSubjectList();
        // An empty or null subject list returns before the entry is cleared, so any rows already
        // in the model remain.
        if (CollectionUtils.isEmpty(subjectList)) {
            return;
        }
        // Existing rows are removed first, so the grid holds exactly the passed subjects, in list
        // order.
        model.deleteEntryData("entryentity");
        for (SubjectCancelConfig.Subject subject : subjectList) {
            int newEntryRow = model.createNewEntryRow("entryentity");
            model.setValue("subjectid", subject.getId(), newEntryRow);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (!StringUtils.equals(operateKey, "confirm")) {
            return;
        }

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The configuration is returned only when confirm succeeded; a null or failed result
        // leaves the page open.
        if (operationResult != null && operationResult.isSuccess()) {
            getView().returnDataToParent(SerializationUtils.toJsonString(getSubjectCancelConfigFromModel()));
            getView().close();
        }
    }

    private SubjectCancelConfig getSubjectCancelConfigFromModel() {

        SubjectCancelConfig subjectCancelConfig = new SubjectCancelConfig();

        // 从模型读取配置
        DynamicObject dataEntity = getModel().getDataEntity(true);
        subjectCancelConfig.setBodySysId(dataEntity.getLong("bodysysid"));
        subjectCancelConfig.setFlow(dataEntity.getString("flow"));
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
        List<SubjectCancelConfig.Subject> list = new ArrayList<>(dynamicObjectCollection.size());
        // Rows without a subject are skipped, but seq keeps the row index; for example, rows [A,
        // empty, B] give seq 0 and 2.
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(i);
            DynamicObject subjectDy = dynamicObject.getDynamicObject("subjectid");
            if (!EmptyUtil.isEmpty(subjectDy)) {
                SubjectCancelConfig.Subject subject = new SubjectCancelConfig.Subject();
                // The cast requires the subject primary key to be a Long.
                subject.setId((Long) subjectDy.getPkValue());
                subject.setNumber(subjectDy.getString("number"));
                subject.setName(subjectDy.getString("name"));
                DynamicObject parent = subjectDy.getDynamicObject("parent");
                // A subject without a parent gets parentId 0.
                subject.setParentId(Objects.isNull(parent) ? Long.valueOf(0L) : (Long) parent.getPkValue());
                subject.setSeq(i);
                list.add(subject);
            }
        }
        subjectCancelConfig.setSubjectList(list);

        return subjectCancelConfig;
    }

    private SubjectCancelConfig getSubjectCancelConfig() {
        String subjectCancelConfigJson = (String) this.getView().getFormShowParameter().getCustomParam("SUBJECT_CANCEL_CONFIG");
        if (EmptyUtil.isEmpty(subjectCancelConfigJson)) {
            throw new KDBizException(ResManager.loadKDString("传入的页面参数不能为空。", "SubjectCancelConfigPlugin_1", "tmc-fpm-formplugin"));
        }
        // The same SubjectCancelConfig class is serialized back on confirm, so the parent sends
        // and receives one JSON shape.
        return SerializationUtils.fromJsonString(subjectCancelConfigJson, SubjectCancelConfig.class);
    }
}
