package kd.tmc.fpm.business.domain.model.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.AmountUnit;

/**
 * The header of a plan adjustment bill (fpm_reportplan_adjust) as a change record: its id, kind,
 * the user who saved it (creatorId, kept as the bill's modifier), the date it was applied for, the
 * reports it adjusts (originalreportids, the main report and its sub-reports), the reason, the
 * amount unit and whether the roll periods may be adjusted too. Its adjustments are kept apart, one
 * fpm_reportplan_adjustdata record a cell (see PlanChangeRepository).
 */
public class PlanChangeRecord {

    private Long id;
    private AdjustType adjustType;
    private String creatorId;
    private Date applyDate;
    private List<Long> originalReportIdList = new ArrayList<>();
    private String adjustReason;
    private AmountUnit amountUnit;
    private boolean adjustRollPeriod;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AdjustType getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(AdjustType adjustType) {
        this.adjustType = adjustType;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public List<Long> getOriginalReportIdList() {
        return originalReportIdList;
    }

    public void setOriginalReportIdList(List<Long> originalReportIdList) {
        this.originalReportIdList = originalReportIdList;
    }

    public String getAdjustReason() {
        return adjustReason;
    }

    public void setAdjustReason(String adjustReason) {
        this.adjustReason = adjustReason;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public boolean isAdjustRollPeriod() {
        return adjustRollPeriod;
    }

    public void setAdjustRollPeriod(boolean adjustRollPeriod) {
        this.adjustRollPeriod = adjustRollPeriod;
    }
}
