package kd.tmc.fpm.common.enums;

/**
 * The plan status of a report (fpm_report.planstatus): not in force yet, or in force.
 */
public enum ReportPlanStatusEnum {
    INEFFECTIVE("0"), EFFECTIVE("1");

    private final String value;

    ReportPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
