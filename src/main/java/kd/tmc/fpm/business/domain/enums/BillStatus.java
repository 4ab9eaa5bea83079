package kd.tmc.fpm.business.domain.enums;

/**
 * The stored bill statuses of a report (fpm_report.billstatus) or an adjustment bill: still being
 * filled in (STAGE), submitted (COMMITTED).
 */
public enum BillStatus implements ITypeEnum {
    STAGE("A"), COMMITTED("B");

    private final String number;

    BillStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
