package kd.tmc.fpm.business.domain.enums;

/**
 * The bill status of a report (fpm_report.billstatus): saved, submitted, audited.
 */
public enum ReportProcessStatus {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    ReportProcessStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The status with that stored value, or null. */
    public static ReportProcessStatus getStatusByVal(String value) {
        for (ReportProcessStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
