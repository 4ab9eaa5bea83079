package kd.tmc.fpm.business.domain.enums;

/**
 * The kind of an adjustment bill (fpm_reportplan_adjust.adjusttype): a bill made from a report
 * through the report list's 'adjust' is a plan adjustment.
 */
public enum AdjustType implements ITypeEnum {
    PLAN_ADJUST("1");

    private final String number;

    AdjustType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
