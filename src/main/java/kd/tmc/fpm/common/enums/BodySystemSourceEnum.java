package kd.tmc.fpm.common.enums;

/**
 * Where a body system comes from (fpm_bodysysmanage.source).
 */
public enum BodySystemSourceEnum {
    MANUAL("1");

    private final String value;

    BodySystemSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
