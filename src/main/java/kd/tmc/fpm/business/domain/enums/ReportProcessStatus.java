package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The bill status of a report (fpm_report.billstatus): saved, submitted, audited.
 */
public enum ReportProcessStatus {
    SAVE("A", "暂存"), SUBMIT("B", "已提交"), AUDIT("C", "已审核");

    private final String value;
    private final String name;

    ReportProcessStatus(String value, String name) {
        this.value = value;
        this.name = name;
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

    public static boolean isSave(ReportProcessStatus status) {
        return status == SAVE;
    }

    /** The name of the status with that stored value, or null. */
    public static String getNameByVal(String value) {
        ReportProcessStatus status = getStatusByVal(value);
        return status == null ? null : ResManager.loadKDString(status.name, "ReportProcessStatus_" + status.ordinal(), "tmc-fpm-business", new Object[0]);
    }
}
