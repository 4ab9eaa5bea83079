package kd.tmc.fpm.business.mvc.service.dto;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.VerifyReport;

/**
 * The reports whose inner-audit rules to load, where the check is started from and whether it is
 * a submit's check.
 */
public class ReportInnerTradeRuleCheckParamDTO {

    private List<VerifyReport> verifyReports;
    private boolean fromForm;
    private boolean commit;

    public List<VerifyReport> getVerifyReports() {
        return verifyReports;
    }

    public void setVerifyReports(List<VerifyReport> verifyReports) {
        this.verifyReports = verifyReports;
    }

    public boolean isFromForm() {
        return fromForm;
    }

    public void setFromForm(boolean fromForm) {
        this.fromForm = fromForm;
    }

    public boolean isCommit() {
        return commit;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }
}
