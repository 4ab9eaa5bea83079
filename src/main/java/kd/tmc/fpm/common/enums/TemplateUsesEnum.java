/*
 * Holds the four stored template uses, looks one up by its stored text and tests text for the
 * planning or summary use.
 */
package kd.tmc.fpm.common.enums;

/**
 * The stored uses of a report template (fpm_template.templateuses).
 */
public enum TemplateUsesEnum {
    ANALYSIS("analysis"), STATISTIC("statistic"), PLANING("plan"), SUMMARY("summary");

    private final String value;

    TemplateUsesEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The use with that value, or null. */
    public static TemplateUsesEnum getTemplateUse(String value) {
        // Matching is exact and case-sensitive; the planning use is stored as "plan", not as its
        // constant's name.
        for (TemplateUsesEnum use : values()) {
            if (use.value.equals(value)) {
                return use;
            }
        }
        return null;
    }

    /**
     * Both tests compare from the constant's side, so null text gives false rather than throwing.
     */
    public static boolean isPlaning(String value) {
        return PLANING.value.equals(value);
    }

    public static boolean isSummary(String value) {
        return SUMMARY.value.equals(value);
    }
}
