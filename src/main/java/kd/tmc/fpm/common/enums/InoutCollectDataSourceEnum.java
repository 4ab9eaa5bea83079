package kd.tmc.fpm.common.enums;

/**
 * Where an in/out plan collection bill came from (fpm_inoutcollect.datasource): made by hand, collected from a business bill, or generated from a cron plan.
 */
public enum InoutCollectDataSourceEnum {
    HAND_NEW("1"), SMART_COLLECT("2"), CRON_GENERATE("3");

    private final String code;

    InoutCollectDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
