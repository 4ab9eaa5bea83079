package kd.tmc.fpm.business.domain.model.dimension.member;

/**
 * A member of the period dimension, of a report type (its period type).
 */
public class PeriodMember extends DimMember {

    private Long periodTypeId;

    /** The report type (fpm_reporttype) the period belongs to. */
    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }
}
