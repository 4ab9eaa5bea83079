package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The two conditions of an execute-fetch rule, each edited in the condition dialog
 * (fpm_abnormal_condition): the abnormal condition (bills it must not fetch) and the apply
 * condition (bills it fetches). Each keeps a display field, the condition's JSON in a tag field
 * and a real field, whose key is also the page-cache key of the bill's field tree and the
 * dialog's callback id.
 */
public enum MatchRuleConditionEnum {
    ABNORMAL_CONDITION("abnormalcondition", "异常条件", false),
    APPLY_CONDITION("applycondition", "适用条件", true);

    private final String field;
    private final String caption;
    private final boolean hideAdvancePanel;

    MatchRuleConditionEnum(String field, String caption, boolean hideAdvancePanel) {
        this.field = field;
        this.caption = caption;
        this.hideAdvancePanel = hideAdvancePanel;
    }

    /** The field that shows the condition as text. */
    public String getField() {
        return field;
    }

    /** The field that keeps the condition as JSON. */
    public String getTagField() {
        return field + "_tag";
    }

    public String getRealField() {
        return field + "_real";
    }

    /** The page-cache key of the fields the condition may not use. */
    public String getNotFundStrKey() {
        return field + "_nonfields";
    }

    /** The page-cache key and dialog param of the serialized function list. */
    public String getFunctionTypes() {
        return "functiontypes";
    }

    public String getFormCaption() {
        return ResManager.loadKDString(caption, "MatchRuleConditionEnum_" + ordinal(), "tmc-fpm-common", new Object[0]);
    }

    /** Whether the dialog hides its expression (advanced) panel for this condition. */
    public boolean isHideAdvancePanel() {
        return hideAdvancePanel;
    }
}
