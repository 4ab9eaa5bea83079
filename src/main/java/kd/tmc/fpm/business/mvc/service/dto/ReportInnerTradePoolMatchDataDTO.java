package kd.tmc.fpm.business.mvc.service.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of the inner-trade pool as a report's org sees it: the inner-audit rule (and its row)
 * that pairs the subjects, the report org's side (the report values, subjects and flow, plan
 * amount) and the counterpart org's side in one period and currency, the difference of the two
 * amounts and the match status. A side that planned nothing has no values and amount 0, and the
 * subjects its rule row would plan it by. A JSON bean (it travels to the pool dialog as JSON).
 */
public class ReportInnerTradePoolMatchDataDTO {

    private String matchSts;
    private Long matchRuleId;
    private Long matchRuleEntryId;
    private boolean forceControlAmt;
    private List<Long> reportOrgDataIds = new ArrayList<>();
    private String reportOrgReportNumber;
    private Long reportOrgId;
    private Long parentOrgId;
    private Long periodId;
    private List<Long> reportOrgSubjectIds = new ArrayList<>();
    private String reportOrgSubjectFlow;
    private Long currencyId;
    private BigDecimal reportOrgPlanAmt = BigDecimal.ZERO;
    private List<Long> correspondenceOrgDataIds = new ArrayList<>();
    private Long correspondenceOrgId;
    private List<Long> correspondenceOrgSubjectIds = new ArrayList<>();
    private String correspondenceOrgSubjectFlow;
    private BigDecimal correspondenceOrgPlanAmt = BigDecimal.ZERO;
    private BigDecimal diffAmt = BigDecimal.ZERO;

    public String getMatchSts() {
        return matchSts;
    }

    public void setMatchSts(String matchSts) {
        this.matchSts = matchSts;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    /** The row of the rule (its entry id) that pairs the subjects. */
    public Long getMatchRuleEntryId() {
        return matchRuleEntryId;
    }

    public void setMatchRuleEntryId(Long matchRuleEntryId) {
        this.matchRuleEntryId = matchRuleEntryId;
    }

    /** Whether the rule row forbids submitting while the row does not match. */
    public boolean isForceControlAmt() {
        return forceControlAmt;
    }

    public void setForceControlAmt(boolean forceControlAmt) {
        this.forceControlAmt = forceControlAmt;
    }

    /** The report values (maindimentry rows) of the report org's side. */
    public List<Long> getReportOrgDataIds() {
        return reportOrgDataIds;
    }

    public void setReportOrgDataIds(List<Long> reportOrgDataIds) {
        this.reportOrgDataIds = reportOrgDataIds;
    }

    public String getReportOrgReportNumber() {
        return reportOrgReportNumber;
    }

    public void setReportOrgReportNumber(String reportOrgReportNumber) {
        this.reportOrgReportNumber = reportOrgReportNumber;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(Long parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    /** The period member of the amounts. */
    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public List<Long> getReportOrgSubjectIds() {
        return reportOrgSubjectIds;
    }

    public void setReportOrgSubjectIds(List<Long> reportOrgSubjectIds) {
        this.reportOrgSubjectIds = reportOrgSubjectIds;
    }

    public String getReportOrgSubjectFlow() {
        return reportOrgSubjectFlow;
    }

    public void setReportOrgSubjectFlow(String reportOrgSubjectFlow) {
        this.reportOrgSubjectFlow = reportOrgSubjectFlow;
    }

    /** The currency member of the amounts. */
    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getReportOrgPlanAmt() {
        return reportOrgPlanAmt;
    }

    public void setReportOrgPlanAmt(BigDecimal reportOrgPlanAmt) {
        this.reportOrgPlanAmt = reportOrgPlanAmt;
    }

    public List<Long> getCorrespondenceOrgDataIds() {
        return correspondenceOrgDataIds;
    }

    public void setCorrespondenceOrgDataIds(List<Long> correspondenceOrgDataIds) {
        this.correspondenceOrgDataIds = correspondenceOrgDataIds;
    }

    public Long getCorrespondenceOrgId() {
        return correspondenceOrgId;
    }

    public void setCorrespondenceOrgId(Long correspondenceOrgId) {
        this.correspondenceOrgId = correspondenceOrgId;
    }

    public List<Long> getCorrespondenceOrgSubjectIds() {
        return correspondenceOrgSubjectIds;
    }

    public void setCorrespondenceOrgSubjectIds(List<Long> correspondenceOrgSubjectIds) {
        this.correspondenceOrgSubjectIds = correspondenceOrgSubjectIds;
    }

    public String getCorrespondenceOrgSubjectFlow() {
        return correspondenceOrgSubjectFlow;
    }

    public void setCorrespondenceOrgSubjectFlow(String correspondenceOrgSubjectFlow) {
        this.correspondenceOrgSubjectFlow = correspondenceOrgSubjectFlow;
    }

    public BigDecimal getCorrespondenceOrgPlanAmt() {
        return correspondenceOrgPlanAmt;
    }

    public void setCorrespondenceOrgPlanAmt(BigDecimal correspondenceOrgPlanAmt) {
        this.correspondenceOrgPlanAmt = correspondenceOrgPlanAmt;
    }

    /** The report org's amount less the counterpart's. */
    public BigDecimal getDiffAmt() {
        return diffAmt;
    }

    public void setDiffAmt(BigDecimal diffAmt) {
        this.diffAmt = diffAmt;
    }
}
