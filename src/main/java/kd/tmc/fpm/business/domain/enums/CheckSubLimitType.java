package kd.tmc.fpm.business.domain.enums;

/**
 * How a summary org of a summary config deals with the limits of the orgs below it
 * (sum_checksublimit of the config's org rows): it only sums them, or it sums them and checks
 * them against its own limit, so that the summary plan shows the approved amount.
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
