package kd.tmc.fpm.common.enums;

/**
 * Whether an in/out plan collection bill was approved (fpm_inoutcollect.approvalstatus).
 */
public enum InoutCollectApprovalStatusEnum {
    NOT_APPROVAL("0"), APPROVED("1");

    private final String code;

    InoutCollectApprovalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
