package kd.tmc.fpm.common.enums;

/**
 * Whether an in/out plan collection bill was applied to a plan (fpm_inoutcollect.applystatus).
 */
public enum InoutCollectApplyStatusEnum {
    NOT_APPLY("0"), APPLIED("1");

    private final String code;

    InoutCollectApplyStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
