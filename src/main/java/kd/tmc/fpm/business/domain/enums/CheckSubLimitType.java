package kd.tmc.fpm.business.domain.enums;

/**
 * How a summary config's org checks the limits of the orgs it sums (stored by number in the
 * config's org row): only sum them, or sum them and check them against its own (main) limit.
 */
public enum CheckSubLimitType implements ITypeEnum {
    ONLY_SUM("1"), SUM_AND_CHECK_MAIN_LIMIT("2");

    private final String number;

    CheckSubLimitType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
