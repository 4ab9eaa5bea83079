package kd.tmc.fpm.business.domain.model.report;

import java.util.ArrayList;
import java.util.List;

/**
 * What an analysis of plan amounts covers: the body system, the report type, the periods, and the
 * orgs, plan subjects and currencies (an empty list limits nothing).
 */
public class AnalysisHeader {

    private Long bodySystemId;
    private Long reportTypeId;
    private List<Long> periodId = new ArrayList<>();
    private List<Long> org = new ArrayList<>();
    private List<Long> subjects = new ArrayList<>();
    private List<Long> currency = new ArrayList<>();

    public Long getBodySystemId() {
        return bodySystemId;
    }

    public void setBodySystemId(Long bodySystemId) {
        this.bodySystemId = bodySystemId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public List<Long> getPeriodId() {
        return periodId;
    }

    public void setPeriodId(List<Long> periodId) {
        this.periodId = periodId;
    }

    public List<Long> getOrg() {
        return org;
    }

    public void setOrg(List<Long> org) {
        this.org = org;
    }

    public List<Long> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<Long> subjects) {
        this.subjects = subjects;
    }

    public List<Long> getCurrency() {
        return currency;
    }

    public void setCurrency(List<Long> currency) {
        this.currency = currency;
    }
}
