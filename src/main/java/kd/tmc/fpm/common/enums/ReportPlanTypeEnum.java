package kd.tmc.fpm.common.enums;

/**
 * The kind of a plan report (fpm_report.reportplantype): a reported plan.
 */
public enum ReportPlanTypeEnum {
    REPORTPLAN("1");

    private final String value;

    ReportPlanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
