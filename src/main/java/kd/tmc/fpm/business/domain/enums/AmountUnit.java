package kd.tmc.fpm.business.domain.enums;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

/**
 * The unit amounts are shown in (amountunit): yuan, thousands, ten thousands, millions or hundred
 * millions of yuan.
 */
public enum AmountUnit implements ITypeEnum {
    YUAN("yuan", 1, "元"), THOUSAND("thousand", 1000, "千元"), TEN_THOUSAND("tenthousand", 10000, "万元"), MILLION("million", 1000000, "百万元"),
    HUNDRED_MILLION("hundredmillion", 100000000, "亿元");

    private final String number;
    private final long size;
    private final String name;

    AmountUnit(String number, long size, String name) {
        this.number = number;
        this.size = size;
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /** The caption of the unit, as the amount unit field shows it. */
    public String getName() {
        return ResManager.loadKDString(name, "AmountUnit_" + ordinal(), "tmc-fpm-business", new Object[0]);
    }

    /** The amount in yuan in this unit, unrounded. */
    public BigDecimal fromYuan(BigDecimal amount) {
        return amount.divide(BigDecimal.valueOf(size));
    }

    /** The unit with that number, or null. */
    public static AmountUnit getByNumber(String number) {
        return ITypeEnum.getByNumber(number, AmountUnit.class);
    }
}
