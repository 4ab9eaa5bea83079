/*
 * Holds the two stored template kinds and tests a stored value for the fixed kind.
 */
package kd.tmc.fpm.common.enums;

/**
 * The stored kinds of a report template (fpm_template.templatetype).
 */
public enum TemplateTypeEnum {
    FIXED("fixed"), DETAIL("detail");

    private final String value;

    TemplateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null or any other text gives false.
     */
    public static boolean isFixed(String value) {
        return FIXED.value.equals(value);
    }
}
