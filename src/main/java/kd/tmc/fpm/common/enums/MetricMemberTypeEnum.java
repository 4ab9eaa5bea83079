package kd.tmc.fpm.common.enums;

/**
 * The kinds of metric member (fpm_member.metrictype): a base amount, or one computed by a
 * formula.
 */
public enum MetricMemberTypeEnum {
    BASE("1"), ANALYSE("2");

    private final String code;

    MetricMemberTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The kind with that code, or null. */
    public static MetricMemberTypeEnum getEnumByCode(String code) {
        for (MetricMemberTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
