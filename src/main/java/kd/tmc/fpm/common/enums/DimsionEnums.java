package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The dimension kinds of a body system, by number (fpm_dimension.basedata and
 * fpm_member.dimtype). The first five are preset in every system; company, settlement type and
 * custom dimensions take a custom slot.
 */
public enum DimsionEnums {
    ORG("Org", "编报主体", true),
    PERIOD("Period", "期间", true),
    SUBJECT("Subjects", "计划科目", true),
    CURRENCY("Currency", "币种", true),
    METRIC("Metric", "度量", true),
    COMPANY("Company", "公司", false),
    SETLTMENT("SettlementType", "结算方式", false),
    CUSTOM("Custom", "自定义维度", false);

    private final String number;
    private final String name;
    private final boolean main;

    DimsionEnums(String number, String name, boolean main) {
        this.number = number;
        this.name = name;
        this.main = main;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, "DimsionEnums_" + ordinal(), "tmc-fpm-common", new Object[0]);
    }

    /** The kind with that number, or null. */
    public static DimsionEnums getDimsionByNumber(String number) {
        for (DimsionEnums dimension : values()) {
            if (dimension.number.equals(number)) {
                return dimension;
            }
        }
        return null;
    }

    /** Whether the number is that of a preset dimension. */
    public static boolean isMainDim(String number) {
        DimsionEnums dimension = getDimsionByNumber(number);
        return dimension != null && dimension.main;
    }
}
