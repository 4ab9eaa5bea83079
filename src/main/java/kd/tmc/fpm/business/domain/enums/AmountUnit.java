package kd.tmc.fpm.business.domain.enums;

/**
 * The unit a plan's amounts are given in (a template's amountunit, an adjustment bill's
 * amountunit).
 */
public enum AmountUnit implements ITypeEnum {
    YUAN("yuan"), THOUSAND("thousand"), TEN_THOUSAND("tenthousand");

    private final String number;

    AmountUnit(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /** The unit with that number, or null. */
    public static AmountUnit getByNumber(String number) {
        return ITypeEnum.getByNumber(number, AmountUnit.class);
    }
}
