package kd.tmc.fpm.business.domain.model.report;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;

/**
 * How an adjustment sheet is shown or exported: its reference items (columns) in order, the
 * detail periods it is limited to (none: all periods of the template), whether only the rows
 * holding an adjustment are shown, and whether the export is for a phone (rows the sheet hides are
 * then left out, as a phone's preview would show them).
 */
public class PlanChangeHeader {

    private List<PlanChangeReferIndex> referIndexS = new ArrayList<>();
    private List<Long> detailPeriods = new ArrayList<>();
    private Boolean showAdjustSubjects;
    private boolean mobExport;

    public List<PlanChangeReferIndex> getReferIndexS() {
        return referIndexS;
    }

    public void setReferIndexS(List<PlanChangeReferIndex> referIndexS) {
        this.referIndexS = referIndexS;
    }

    public List<Long> getDetailPeriods() {
        return detailPeriods;
    }

    public void setDetailPeriods(List<Long> detailPeriods) {
        this.detailPeriods = detailPeriods;
    }

    /** Whether only the rows holding an adjustment are shown; null counts as no. */
    public Boolean getShowAdjustSubjects() {
        return showAdjustSubjects;
    }

    public void setShowAdjustSubjects(Boolean showAdjustSubjects) {
        this.showAdjustSubjects = showAdjustSubjects;
    }

    public boolean isMobExport() {
        return mobExport;
    }

    public void setMobExport(boolean mobExport) {
        this.mobExport = mobExport;
    }
}
