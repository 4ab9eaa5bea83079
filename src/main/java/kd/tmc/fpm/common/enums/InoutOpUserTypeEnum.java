package kd.tmc.fpm.common.enums;

/**
 * The base data a plan operator can be: an org.
 */
public enum InoutOpUserTypeEnum {
    BOS_ORG("bos_org");

    private final String code;

    InoutOpUserTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
