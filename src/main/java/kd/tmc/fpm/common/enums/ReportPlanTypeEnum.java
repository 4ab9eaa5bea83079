package kd.tmc.fpm.common.enums;

/**
 * The kind of a plan report (fpm_report.reportplantype): a reported plan, or the summary plan of
 * the orgs below a summary org.
 */
public enum ReportPlanTypeEnum {
    REPORTPLAN("1"), SUMPLAN("2");

    private final String value;

    ReportPlanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
