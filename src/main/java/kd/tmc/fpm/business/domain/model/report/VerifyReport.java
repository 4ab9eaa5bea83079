package kd.tmc.fpm.business.domain.model.report;

import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

/**
 * A report as the verify and inner-trade rules check it: its id, body system, org, period, the
 * period's report type and its bill status, with its number and its org's name for the notices;
 * a batch submit also reads whether it was filled in.
 */
public class VerifyReport {

    private Long reportId;
    private Long systemId;
    private Long orgId;
    private Long periodId;
    private Long reportTypeId;
    private String billStatus;
    private String number;
    private String orgName;
    private boolean initflag;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /** Whether the report was filled in (saved with values) once. */
    public boolean getInitflag() {
        return initflag;
    }

    public void setInitflag(boolean initflag) {
        this.initflag = initflag;
    }

    /** The report's period member, with the report type of the period. */
    public PeriodMember getPeriodMember() {
        PeriodMember period = new PeriodMember();
        period.setId(periodId);
        period.setPeriodTypeId(reportTypeId);
        return period;
    }
}
