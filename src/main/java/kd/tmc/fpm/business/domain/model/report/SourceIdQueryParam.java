/*
 * Carries a query for the source bills behind chosen cells of one report: a caller fills it
 * through its setters, and the getters hand back the report id, its org and period, the main-table
 * flag and the cells as ReportData, each cell holding its dimension combination.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;

/**
 * Which cells of a report to find the source bills of: the report with its system, org and period,
 * its template's kind and use, and the dimension combinations of the cells.
 */
public class SourceIdQueryParam {

    private Long systemId;
    private Long reportOrgId;
    private Long reportPeriodId;
    private Long reportId;
    /**
     * A boolean field, so it reads false until setMainTable is called.
     */
    private boolean mainTable;
    private TemplateType templateType;
    /**
     * Has no initializer, so it stays null until setReportDataList is called.
     */
    private List<ReportData> reportDataList;
    private TemplateUseType templateUseType;

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public void setTemplateUseType(TemplateUseType templateUseType) {
        this.templateUseType = templateUseType;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public Long getReportId() {
        return reportId;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    /**
     * Returns the list that was set, not a copy, so changes made through either reference show in
     * both.
     */
    public List<ReportData> getReportDataList() {
        return reportDataList;
    }
}
