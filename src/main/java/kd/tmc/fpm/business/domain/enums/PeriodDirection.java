package kd.tmc.fpm.business.domain.enums;

/**
 * Whether a subject's balance is taken at the beginning or at the end of the period, by the
 * number stored in fpm_member.beginorendmark.
 */
public enum PeriodDirection implements ITypeEnum {
    BEGINNING("1"), ENDING("2");

    private final String number;

    PeriodDirection(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public boolean isBeginning() {
        return this == BEGINNING;
    }
}
