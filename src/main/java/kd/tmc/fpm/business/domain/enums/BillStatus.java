package kd.tmc.fpm.business.domain.enums;

/**
 * The stored bill status of a report (fpm_report.billstatus) in which it is still being filled in.
 */
public enum BillStatus implements ITypeEnum {
    STAGE("A");

    private final String number;

    BillStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
