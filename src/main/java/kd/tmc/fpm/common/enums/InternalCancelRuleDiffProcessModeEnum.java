package kd.tmc.fpm.common.enums;

/**
 * How a rule row treats the difference left between the two sides of an inner trade
 * (fpm_innertraderule.entry_diff_process_mode): cancel the smaller amount, or the full amount.
 */
public enum InternalCancelRuleDiffProcessModeEnum {
    SMALL("small"), FULLOFFSET("fulloffset");

    private final String value;

    InternalCancelRuleDiffProcessModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
