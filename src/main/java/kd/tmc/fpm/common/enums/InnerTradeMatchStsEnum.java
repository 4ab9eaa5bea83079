package kd.tmc.fpm.common.enums;

/**
 * How the two sides of an inner trade agree (a row of the inner-trade pool): both sides planned
 * the same amount, both planned but the amounts differ, or only one side planned.
 */
public enum InnerTradeMatchStsEnum {
    MATCHED("1"), PARTIAL_MATCH("2"), UNMATCHED("3");

    private final String number;

    InnerTradeMatchStsEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
