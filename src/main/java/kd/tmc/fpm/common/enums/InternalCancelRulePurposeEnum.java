package kd.tmc.fpm.common.enums;

/**
 * What an internal cancel rule is for (fpm_innertraderule.purpose): cancelling inner trades
 * between orgs of a summary, or auditing them (inner-audit rule).
 */
public enum InternalCancelRulePurposeEnum {
    INNER_CANCEL("innercancel"), INNER_AUDIT("inneraudit");

    private final String number;

    InternalCancelRulePurposeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The purpose with that number, or null. */
    public static InternalCancelRulePurposeEnum getByNumber(String number) {
        for (InternalCancelRulePurposeEnum purpose : values()) {
            if (purpose.number.equals(number)) {
                return purpose;
            }
        }
        return null;
    }
}
