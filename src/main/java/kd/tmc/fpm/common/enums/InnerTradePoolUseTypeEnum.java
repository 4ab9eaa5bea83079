package kd.tmc.fpm.common.enums;

/**
 * What the inner-trade pool dialog is opened for: to check a report before submit, to generate
 * the waiting cells of a report being filled in, or only to view the pool.
 */
public enum InnerTradePoolUseTypeEnum {
    VERIFY_DATA("verify"), GENERATE_DATA("generate"), VIEW_DATA("view");

    private final String number;

    InnerTradePoolUseTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
