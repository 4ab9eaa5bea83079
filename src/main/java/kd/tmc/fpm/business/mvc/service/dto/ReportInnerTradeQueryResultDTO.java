/*
 * A plain bean for one row of the inner-trade query result, whose getters and setters store and
 * return values as given, with no checks and nothing derived. Unlike the pool row DTO, whose
 * amounts start at zero, every field here starts null, so an amount that is never set reads as
 * null rather than 0. Each planned amount and the difference have an AfterConvert partner for the
 * statistical currency, and each of the six amounts is set on its own.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.math.BigDecimal;

/**
 * A row of the inner trade query: the report period and the period of the amounts, our org and
 * the other side's, the subjects of each side, each side's amount and the difference, as planned
 * and converted into the statistical currency, and the match status.
 */
public class ReportInnerTradeQueryResultDTO {

    private Long reportPeriodId;
    /**
     * Distinct from reportPeriodId, this is the period member the amounts belong to.
     */
    private Long periodId;
    private Long ourSideOrgId;
    private Long otherSideOrgId;
    /**
     * Subjects are held as display names, not as the id lists the pool row DTO keeps.
     */
    private String ourSideSubjectName;
    private String otherSideSubjectName;
    /**
     * The amount as planned, before any conversion into the statistical currency.
     */
    private BigDecimal ourSidePlanAmt;
    private BigDecimal ourSidePlanAmtAfterConvert;
    private BigDecimal otherSidePlanAmt;
    private BigDecimal otherSidePlanAmtAfterConvert;
    /**
     * Nothing here keeps this equal to the two side amounts, so a change to either amount needs
     * this field set again.
     */
    private BigDecimal diffAmt;
    private BigDecimal diffAmtAfterConvert;
    /**
     * Held as a plain string rather than an enum value.
     */
    private String matchSts;

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getOurSideOrgId() {
        return ourSideOrgId;
    }

    public void setOurSideOrgId(Long ourSideOrgId) {
        this.ourSideOrgId = ourSideOrgId;
    }

    public Long getOtherSideOrgId() {
        return otherSideOrgId;
    }

    public void setOtherSideOrgId(Long otherSideOrgId) {
        this.otherSideOrgId = otherSideOrgId;
    }

    public String getOurSideSubjectName() {
        return ourSideSubjectName;
    }

    public void setOurSideSubjectName(String ourSideSubjectName) {
        this.ourSideSubjectName = ourSideSubjectName;
    }

    public String getOtherSideSubjectName() {
        return otherSideSubjectName;
    }

    public void setOtherSideSubjectName(String otherSideSubjectName) {
        this.otherSideSubjectName = otherSideSubjectName;
    }

    public BigDecimal getOurSidePlanAmt() {
        return ourSidePlanAmt;
    }

    public void setOurSidePlanAmt(BigDecimal ourSidePlanAmt) {
        this.ourSidePlanAmt = ourSidePlanAmt;
    }

    public BigDecimal getOurSidePlanAmtAfterConvert() {
        return ourSidePlanAmtAfterConvert;
    }

    public void setOurSidePlanAmtAfterConvert(BigDecimal ourSidePlanAmtAfterConvert) {
        this.ourSidePlanAmtAfterConvert = ourSidePlanAmtAfterConvert;
    }

    public BigDecimal getOtherSidePlanAmt() {
        return otherSidePlanAmt;
    }

    public void setOtherSidePlanAmt(BigDecimal otherSidePlanAmt) {
        this.otherSidePlanAmt = otherSidePlanAmt;
    }

    public BigDecimal getOtherSidePlanAmtAfterConvert() {
        return otherSidePlanAmtAfterConvert;
    }

    public void setOtherSidePlanAmtAfterConvert(BigDecimal otherSidePlanAmtAfterConvert) {
        this.otherSidePlanAmtAfterConvert = otherSidePlanAmtAfterConvert;
    }

    public BigDecimal getDiffAmt() {
        return diffAmt;
    }

    public void setDiffAmt(BigDecimal diffAmt) {
        this.diffAmt = diffAmt;
    }

    public BigDecimal getDiffAmtAfterConvert() {
        return diffAmtAfterConvert;
    }

    /**
     * Not computed from the two converted side amounts, so it must be set separately.
     */
    public void setDiffAmtAfterConvert(BigDecimal diffAmtAfterConvert) {
        this.diffAmtAfterConvert = diffAmtAfterConvert;
    }

    public String getMatchSts() {
        return matchSts;
    }

    /**
     * Any string, including null, is stored unchecked.
     */
    public void setMatchSts(String matchSts) {
        this.matchSts = matchSts;
    }
}
