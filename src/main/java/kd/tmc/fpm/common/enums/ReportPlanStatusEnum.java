package kd.tmc.fpm.common.enums;

/**
 * The plan status of a report (fpm_report.planstatus): an effective plan is the one in force.
 */
public enum ReportPlanStatusEnum {
    EFFECTIVE("1");

    private final String value;

    ReportPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
