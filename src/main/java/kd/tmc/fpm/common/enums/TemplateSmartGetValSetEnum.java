package kd.tmc.fpm.common.enums;

/**
 * What a template's smart get-value setting (smartgetvalset) fills: the plan amounts, or the
 * reference values.
 */
public enum TemplateSmartGetValSetEnum {
    FILLPLANAMT("fillplanamt"), REFERENCEVAL("referenceval");

    private final String value;

    TemplateSmartGetValSetEnum(String value) {
        this.value = value;
    }

    /** The setting with that stored value, or null. */
    public static TemplateSmartGetValSetEnum get(String value) {
        for (TemplateSmartGetValSetEnum setting : values()) {
            if (setting.value.equals(value)) {
                return setting;
            }
        }
        return null;
    }
}
