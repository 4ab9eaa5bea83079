package kd.tmc.fpm.common.enums;

/**
 * Whether a plan subject is a beginning-of-period or an end-of-period balance
 * (fpm_member.beginorendmark).
 */
public enum BeginOrEndMarkEnum {
    BEGIN_PERIOD("1"), END_TERM("2");

    private final String value;

    BeginOrEndMarkEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
