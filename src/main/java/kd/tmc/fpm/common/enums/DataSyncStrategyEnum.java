package kd.tmc.fpm.common.enums;

/**
 * What a smart collection scheme does with the collected plan bill when its source bill changes
 * (fpm_smartcollect.entry_strategy): update the plan bill, or discard it.
 */
public enum DataSyncStrategyEnum {
    UPDATE("1"), DISCARD("2");

    private final String value;

    DataSyncStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
