package kd.tmc.fpm.common.enums;

/**
 * The status of a fund-plan bill as stored in billstatus.
 */
public enum BillStatusEnum {
    AUDITED("C");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
