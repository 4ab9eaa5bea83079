package kd.tmc.fpm.business.mvc.service.dto;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.VerifyReport;

/**
 * A report to check against the enabled verify rules of its body system, with the page's report
 * state (JSON), where the check is started from and whether it is a submit's check.
 */
public class ReportRuleCheckDTO {

    private final VerifyReport report;
    private final List<Long> ruleIds;
    private final String reportManagerJson;
    private final Boolean fromList;
    private final Boolean commit;

    public ReportRuleCheckDTO(VerifyReport report, List<Long> ruleIds, String reportManagerJson, Boolean fromList, Boolean commit) {
        this.report = report;
        this.ruleIds = ruleIds;
        this.reportManagerJson = reportManagerJson;
        this.fromList = fromList;
        this.commit = commit;
    }
}
