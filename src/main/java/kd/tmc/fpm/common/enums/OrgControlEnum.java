package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Which org members of a body system a plan may be assigned to (fpm_bodysysmanage.orgcontrol):
 * the leaves, the middle levels, or all.
 */
public enum OrgControlEnum {
    LAST_STAGE("1", "末级组织"), MID_STAGE("2", "中间级组织"), ALL_STAGE("3", "全部组织");

    private final String code;
    private final String name;

    OrgControlEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "OrgControlEnum_" + ordinal(), "tmc-fpm-common", new Object[0]);
    }

    /** The control with that code, or null. */
    public static OrgControlEnum getEnumByCode(String code) {
        for (OrgControlEnum control : values()) {
            if (control.code.equals(code)) {
                return control;
            }
        }
        return null;
    }
}
