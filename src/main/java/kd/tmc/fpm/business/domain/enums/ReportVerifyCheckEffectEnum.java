package kd.tmc.fpm.business.domain.enums;

/**
 * What a failed report verify rule does to a submit: REPORT lets the person go on, DISABLE stops it.
 */
public enum ReportVerifyCheckEffectEnum {
    REPORT("1"), DISABLE("2");

    private final String code;

    ReportVerifyCheckEffectEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
