package kd.tmc.fpm.business.mvc.service.dto;

import java.util.List;

/**
 * A report to match against the inner-trade pool by its inner-audit rules: the report with its
 * system, org, period and bill status, the rules, the page members shown, what the pool is used
 * for, and where the check is started from.
 */
public class ReportInnerTradeRuleCheckDTO {

    private Long systemId;
    private Long reportId;
    private Long orgId;
    private Long reportPeriodId;
    private String billStatus;
    private boolean fromForm;
    private boolean commit;
    private List<Long> ruleIds;
    private List<Long> pageDimValList;
    private String innerTradePoolUseType;

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public void setFromForm(boolean fromForm) {
        this.fromForm = fromForm;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }

    public List<Long> getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(List<Long> ruleIds) {
        this.ruleIds = ruleIds;
    }

    public List<Long> getPageDimValList() {
        return pageDimValList;
    }

    public void setPageDimValList(List<Long> pageDimValList) {
        this.pageDimValList = pageDimValList;
    }

    public String getInnerTradePoolUseType() {
        return innerTradePoolUseType;
    }

    public void setInnerTradePoolUseType(String innerTradePoolUseType) {
        this.innerTradePoolUseType = innerTradePoolUseType;
    }
}
