package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The plan status of a report (fpm_report.planstatus): not yet in force, or in force.
 */
public enum ReportStatus {
    NOT_ENABLE("0", "未生效"), ENABLE("1", "已生效");

    private final String value;
    private final String name;

    ReportStatus(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ReportStatus_" + ordinal(), "tmc-fpm-business", new Object[0]);
    }

    /** The status with that stored value, or null. */
    public static ReportStatus getByVal(String value) {
        for (ReportStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
