package kd.tmc.fpm.common.enums;

/**
 * The cash-flow kind of a plan subject (fpm_member.cashflowattr).
 */
public enum CashFlowAttrEnum {
    BUSINESS("1"), OTHER("2");

    private final String value;

    CashFlowAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
