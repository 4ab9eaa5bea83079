package kd.tmc.fpm.common.enums;

/**
 * Who manages a body system (fpm_bodysysmanage.managertype).
 */
public enum BodySysManagerTypeEnum {
    CREATER("1");

    private final String value;

    BodySysManagerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
