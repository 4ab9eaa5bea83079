package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Which members of a dimension a template lays out (fpm_template layout rows, memberscope): the
 * org a report is made for with its direct subordinates, a fixed list of members, or the summary
 * node itself.
 */
public enum DimensionMemberScopeEnum {
    DIRECT_SUB_LEVEL("directsub", "直属下级"), FIXED_MEMBER("fixed", "固定成员"), SUM_NODE_THIS_LEVEL("sumnode", "汇总节点本级");

    private final String value;
    private final String name;

    DimensionMemberScopeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, "DimensionMemberScopeEnum_" + ordinal(), "tmc-fpm-common", new Object[0]);
    }

    /** The scope with that value, or null. */
    public static DimensionMemberScopeEnum getDimensionMemberScopeEnumByValue(String value) {
        for (DimensionMemberScopeEnum scope : values()) {
            if (scope.value.equals(value)) {
                return scope;
            }
        }
        return null;
    }
}
