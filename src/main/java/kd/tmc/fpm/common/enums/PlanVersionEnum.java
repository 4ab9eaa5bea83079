package kd.tmc.fpm.common.enums;

/**
 * The version of plan amounts a summary shows (plannversion): the newest, with the adjustments
 * made so far.
 */
public enum PlanVersionEnum {
    NEW_VERSION("new");

    private final String value;

    PlanVersionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
