package kd.tmc.fpm.business.domain.enums;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The unit amounts are shown in (amountunit): yuan, thousands, ten thousands, millions or hundred
 * millions of yuan.
 */
public enum AmountUnit implements ITypeEnum {
    YUAN("yuan", 1), THOUSAND("thousand", 1000), TEN_THOUSAND("tenthousand", 10000), MILLION("million", 1000000),
    HUNDRED_MILLION("hundredmillion", 100000000);

    private final String number;
    private final long size;

    AmountUnit(String number, long size) {
        this.number = number;
        this.size = size;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /** The amount in yuan shown in this unit. */
    public BigDecimal fromYuan(BigDecimal amount) {
        return amount.divide(BigDecimal.valueOf(size), 2, RoundingMode.HALF_UP);
    }

    /** The unit with that number, or null. */
    public static AmountUnit getByNumber(String number) {
        return ITypeEnum.getByNumber(number, AmountUnit.class);
    }
}
