package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The plan status of a report or summary plan (planstatus), with the values of
 * ReportPlanStatusEnum: not in force yet, or in force.
 */
public enum ReportStatus {
    UNENABLE("0"), ENABLE("1");

    private final String val;

    ReportStatus(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /** The status as a person reads it. */
    public String getName() {
        return this == ENABLE ? ResManager.loadKDString("已生效", "ReportStatus_0", "tmc-fpm-business", new Object[0])
                : ResManager.loadKDString("未生效", "ReportStatus_1", "tmc-fpm-business", new Object[0]);
    }

    /** The status with that stored value, or null. */
    public static ReportStatus getByVal(String val) {
        for (ReportStatus status : values()) {
            if (status.val.equals(val)) {
                return status;
            }
        }
        return null;
    }
}
