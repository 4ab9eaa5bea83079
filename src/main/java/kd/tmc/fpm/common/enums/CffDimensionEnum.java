package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The dimension kinds as the cash-flow forecast app names them, by the same numbers as
 * {@link DimsionEnums}; its subject members have a form of their own.
 */
public enum CffDimensionEnum {
    ORG(DimsionEnums.ORG, "预测主体", null),
    PERIOD(DimsionEnums.PERIOD, "期间", null),
    SUBJECT(DimsionEnums.SUBJECT, "预测项目", "cff_membersubject"),
    CURRENCY(DimsionEnums.CURRENCY, "币种", null),
    METRIC(DimsionEnums.METRIC, "度量", null),
    COMPANY(DimsionEnums.COMPANY, "公司", null),
    SETLTMENT(DimsionEnums.SETLTMENT, "结算方式", null),
    CUSTOM(DimsionEnums.CUSTOM, "自定义维度", null);

    private final DimsionEnums dimension;
    private final String name;
    private final String metadata;

    CffDimensionEnum(DimsionEnums dimension, String name, String metadata) {
        this.dimension = dimension;
        this.name = name;
        this.metadata = metadata;
    }

    public String getName() {
        return ResManager.loadKDString(name, "CffDimensionEnum_" + ordinal(), "tmc-fpm-common", new Object[0]);
    }

    /** The member form of the kind. */
    public String getMetadata() {
        return metadata == null ? dimension.getMetadata() : metadata;
    }

    /** The kind with that dimension number, or null. */
    public static CffDimensionEnum getDimsionByNumber(String number) {
        for (CffDimensionEnum value : values()) {
            if (value.dimension.getNumber().equals(number)) {
                return value;
            }
        }
        return null;
    }
}
