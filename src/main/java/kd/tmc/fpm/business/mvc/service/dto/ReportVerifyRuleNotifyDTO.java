package kd.tmc.fpm.business.mvc.service.dto;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;

/**
 * One failed (or checked) cell of a report verify rule, as the verify-result dialog
 * (fpm_reportrulechecknotify) lists it; a list of these travels as JSON in the dialog's
 * dataVerifyResult param and back to the page that opened it.
 */
public class ReportVerifyRuleNotifyDTO {

    private String reportNumber;
    private String orgName;
    private Long ruleId;
    private String checkResult;
    private ReportVerifyCheckEffectEnum checkEffect;
    private Boolean fromCommit;
    private BigDecimal leftExpressResult;
    private BigDecimal rightExpressResult;
    private List<Object> reportOrgDimensionId;
    private List<Object> currencyDimensionId;
    private List<Object> subjectDimensionId;
    private List<Object> periodDimensionId;
    private List<Object> settlementTypeDimensionId;
    private List<Object> companyDimensionId;

    /** The number of the report checked. */
    public String getReportNumber() {
        return reportNumber;
    }

    public void setReportNumber(String reportNumber) {
        this.reportNumber = reportNumber;
    }

    /** The name of the org of the report. */
    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /** The verify rule (fpm_reportcheckrule) checked. */
    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    /** "true" when the rule held. */
    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    /** What a failure of the rule does to a submit. */
    public ReportVerifyCheckEffectEnum getCheckEffect() {
        return checkEffect;
    }

    public void setCheckEffect(ReportVerifyCheckEffectEnum checkEffect) {
        this.checkEffect = checkEffect;
    }

    /** Whether the check ran for a submit. */
    public Boolean getFromCommit() {
        return fromCommit;
    }

    public void setFromCommit(Boolean fromCommit) {
        this.fromCommit = fromCommit;
    }

    /** The value of the rule's left expression. */
    public BigDecimal getLeftExpressResult() {
        return leftExpressResult;
    }

    public void setLeftExpressResult(BigDecimal leftExpressResult) {
        this.leftExpressResult = leftExpressResult;
    }

    /** The value of the rule's right expression. */
    public BigDecimal getRightExpressResult() {
        return rightExpressResult;
    }

    public void setRightExpressResult(BigDecimal rightExpressResult) {
        this.rightExpressResult = rightExpressResult;
    }

    /** The members of the cell checked, one list a dimension (ids as numbers or their text). */
    public List<Object> getReportOrgDimensionId() {
        return reportOrgDimensionId;
    }

    public void setReportOrgDimensionId(List<Object> reportOrgDimensionId) {
        this.reportOrgDimensionId = reportOrgDimensionId;
    }

    public List<Object> getCurrencyDimensionId() {
        return currencyDimensionId;
    }

    public void setCurrencyDimensionId(List<Object> currencyDimensionId) {
        this.currencyDimensionId = currencyDimensionId;
    }

    public List<Object> getSubjectDimensionId() {
        return subjectDimensionId;
    }

    public void setSubjectDimensionId(List<Object> subjectDimensionId) {
        this.subjectDimensionId = subjectDimensionId;
    }

    public List<Object> getPeriodDimensionId() {
        return periodDimensionId;
    }

    public void setPeriodDimensionId(List<Object> periodDimensionId) {
        this.periodDimensionId = periodDimensionId;
    }

    public List<Object> getSettlementTypeDimensionId() {
        return settlementTypeDimensionId;
    }

    public void setSettlementTypeDimensionId(List<Object> settlementTypeDimensionId) {
        this.settlementTypeDimensionId = settlementTypeDimensionId;
    }

    public List<Object> getCompanyDimensionId() {
        return companyDimensionId;
    }

    public void setCompanyDimensionId(List<Object> companyDimensionId) {
        this.companyDimensionId = companyDimensionId;
    }
}
