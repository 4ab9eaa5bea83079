package kd.tmc.fpm.business.domain.model.dimension;

/**
 * A report type of a body system (fpm_reporttype): the period it plans (a month, say), the report
 * type of its detail periods if it plans by them (weeks, say), and whether its rolling periods
 * are planned by detail periods too.
 */
public class ReportPeriodType {

    private Long id;
    private ReportPeriodType detailPeriodType;
    private boolean rollIncludeDetailPeriod;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** The report type of the detail periods, or null. */
    public ReportPeriodType getDetailPeriodType() {
        return detailPeriodType;
    }

    public void setDetailPeriodType(ReportPeriodType detailPeriodType) {
        this.detailPeriodType = detailPeriodType;
    }

    public boolean isRollIncludeDetailPeriod() {
        return rollIncludeDetailPeriod;
    }

    public void setRollIncludeDetailPeriod(boolean rollIncludeDetailPeriod) {
        this.rollIncludeDetailPeriod = rollIncludeDetailPeriod;
    }
}
