package kd.tmc.fpm.common.enums;

/**
 * How a member adds into its parent (fpm_member.sumtype).
 */
public enum MemberSumEnum {
    PLUS("1");

    private final String code;

    MemberSumEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
