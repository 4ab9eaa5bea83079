package kd.tmc.fpm.business.domain.model.report;

/**
 * How a summary plan (fpm_reportplansum) is exported: which of its data (before the inner
 * cancel) and whether the approved amount shows beside the plan amount.
 */
public class SumPlanHeader {

    /** The data as summed, before inner trades were cancelled out. */
    public static final int DATA_STATUS_INNER_CANCEL_BEFORE = 1;

    private int dataStatus = DATA_STATUS_INNER_CANCEL_BEFORE;
    private boolean showApprovedAmt;

    public int getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(int dataStatus) {
        this.dataStatus = dataStatus;
    }

    public boolean isShowApprovedAmt() {
        return showApprovedAmt;
    }

    public void setShowApprovedAmt(boolean showApprovedAmt) {
        this.showApprovedAmt = showApprovedAmt;
    }
}
