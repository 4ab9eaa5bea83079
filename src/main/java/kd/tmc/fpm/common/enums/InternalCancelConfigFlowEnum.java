package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The two subject settings of an internal cancel rule row: the inflow and the outflow plan
 * subjects. Each has a display field (the subject names), a store field (the subject config as
 * JSON) and the subject flow (fpm_member.flow) its subjects are picked from.
 */
public enum InternalCancelConfigFlowEnum {
    INFLOW("entry_inconfig", "entry_inconfig_save_tag", FlowEnum.INFLOW,
            "流入抵消计划科目设置", "流入勾稽计划科目设置"),
    OUTFLOW("entry_outconfig", "entry_outconfig_save_tag", FlowEnum.OUTFLOW,
            "流出抵消计划科目设置", "流出勾稽计划科目设置");

    private final String field;
    private final String storeField;
    private final FlowEnum flow;
    private final String cancelCaption;
    private final String auditCaption;

    InternalCancelConfigFlowEnum(String field, String storeField, FlowEnum flow, String cancelCaption, String auditCaption) {
        this.field = field;
        this.storeField = storeField;
        this.flow = flow;
        this.cancelCaption = cancelCaption;
        this.auditCaption = auditCaption;
    }

    /** The display field, which shows the subject names. */
    public String getField() {
        return field;
    }

    /** The field that keeps the subject config as JSON. */
    public String getStoreField() {
        return storeField;
    }

    /** The flow value of the subjects (fpm_member.flow). */
    public String getFlow() {
        return flow.getValue();
    }

    /** The title of the subject dialog: an inner-audit rule audits, any other cancels. */
    public String getCaption(String purpose) {
        boolean audit = InternalCancelRulePurposeEnum.INNER_AUDIT.getNumber().equals(purpose);
        return ResManager.loadKDString(audit ? auditCaption : cancelCaption,
                "InternalCancelConfigFlowEnum_" + (ordinal() * 2 + (audit ? 1 : 0)), "tmc-fpm-common", new Object[0]);
    }

    /** The setting whose display field that is, or null. */
    public static InternalCancelConfigFlowEnum getByField(String field) {
        for (InternalCancelConfigFlowEnum flowEnum : values()) {
            if (flowEnum.field.equals(field)) {
                return flowEnum;
            }
        }
        return null;
    }
}
