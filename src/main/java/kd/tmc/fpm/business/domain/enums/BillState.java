package kd.tmc.fpm.business.domain.enums;

/**
 * The bill status of a report (fpm_report.billstatus): saved, submitted or audited.
 */
public enum BillState implements ITypeEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String number;

    BillState(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
