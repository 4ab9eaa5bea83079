package kd.tmc.fpm.business.domain.model.report;

/**
 * How a summary plan (fpm_reportplansum) is exported: its amounts before or after the inner
 * trades are cancelled out, and whether the approved amounts show beside them.
 */
public class SumPlanHeader {

    /** The amounts as the orgs reported them, inner trades not cancelled out. */
    public static final int DATA_STATUS_INNER_CANCEL_BEFORE = 1;
    /** The amounts after the inner trades are cancelled out. */
    public static final int DATA_STATUS_INNER_CANCEL_AFTER = 2;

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
