package kd.tmc.fpm.business.domain.enums;

/**
 * The cycle of a period member (fpm_member.periodtype) and of a report type
 * (fpm_reporttype.orgreportcycle).
 */
public enum PeriodType implements ITypeEnum {
    YEAR("year"), HALF_YEAR("halfyear"), QUARTER("quarter"), MONTH("month"), TEN_DAY("tenday"),
    MONTH_WEEK("monthweek"), YEAR_WEEK("yearweek"), DAY("day");

    private final String number;

    PeriodType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /** The cycle with that number, or null. */
    public static PeriodType getByNumber(String number) {
        return ITypeEnum.getByNumber(number, PeriodType.class);
    }
}
