package kd.tmc.fpm.common.enums;

/**
 * The stored values of a summary config org's limit check (fpm_summaryconfig
 * treeentryentity.sum_checksublimit), as {@code CheckSubLimitType} numbers them.
 */
public enum SummaryConfigCheckSubLimitEnum {
    SUM_AND_CHECK_MAIN_LIMIT("2");

    private final String value;

    SummaryConfigCheckSubLimitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
