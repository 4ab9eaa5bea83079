package kd.tmc.fpm.common.enums;

/**
 * The result of bringing an org member's number and name up to date with its org
 * (fpm_member.updateresult). NONE stands for "no result" in list filters; the store keeps that as
 * an empty value.
 */
public enum OrgInfoUpdateResultEnum {
    NONE("0"), SUCCESS("1"), EXCEPTION("2");

    private final String number;

    OrgInfoUpdateResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
