package kd.tmc.fpm.business.domain.enums;

/**
 * The kinds of analysis a page draws: the multi-dimensional summary of plan reports (fpm_plansummary),
 * the execution tracking analysis, and the query analysis opened from another analysis.
 */
public enum AnalysisReportType implements ITypeEnum {
    MULTI("multi"), EXECUTE("execute"), LINK_SEARCH_ANALYSE("linksearchanalyse");

    private final String number;

    AnalysisReportType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /** Whether it sums the reports of several orgs (the summary). */
    public boolean isSynthesisAnalysis() {
        return this == MULTI;
    }

    public boolean isExecuteAnalysis() {
        return this == EXECUTE;
    }

    /** The kind with that number, or null. */
    public static AnalysisReportType getByNumber(String number) {
        return ITypeEnum.getByNumber(number, AnalysisReportType.class);
    }
}
