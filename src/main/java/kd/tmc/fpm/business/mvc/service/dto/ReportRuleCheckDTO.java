package kd.tmc.fpm.business.mvc.service.dto;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.VerifyReport;

/**
 * A report to check against the enabled verify rules of its body system, with the page's report
 * state (JSON), where the check is started from and whether it is a submit's check; for a plan
 * adjustment bill, the bill whose adjustments the rules take as added to the report.
 */
public class ReportRuleCheckDTO {

    private final VerifyReport report;
    private final List<Long> ruleIds;
    private final String reportManagerJson;
    private final Boolean fromList;
    private final Boolean commit;
    private final int reportCount;
    private Long adjustId;

    /** The report count is the number of reports checked together (a list's batch submit). */
    public ReportRuleCheckDTO(VerifyReport report, List<Long> ruleIds, String reportManagerJson, Boolean fromList, Boolean commit, int reportCount) {
        this.report = report;
        this.ruleIds = ruleIds;
        this.reportManagerJson = reportManagerJson;
        this.fromList = fromList;
        this.commit = commit;
        this.reportCount = reportCount;
    }

    public VerifyReport getReport() {
        return report;
    }

    /** The enabled verify rules (fpm_reportcheckrule) of the report's body system. */
    public List<Long> getRuleIds() {
        return ruleIds;
    }

    /** The page's report state (ReportDataManagerV2 as JSON); null from a list. */
    public String getReportManagerJson() {
        return reportManagerJson;
    }

    /** Whether a list checks the reports (a batch submit). */
    public boolean isFromList() {
        return Boolean.TRUE.equals(fromList);
    }

    /** Whether the check is a submit's. */
    public boolean isCommit() {
        return Boolean.TRUE.equals(commit);
    }

    public int getReportCount() {
        return reportCount;
    }

    public Long getReportId() {
        return report.getReportId();
    }

    /** The adjustment bill (fpm_reportplan_adjust) whose stored adjustments the check adds to the report's values; null for none. */
    public Long getAdjustId() {
        return adjustId;
    }

    public void setAdjustId(Long adjustId) {
        this.adjustId = adjustId;
    }
}
