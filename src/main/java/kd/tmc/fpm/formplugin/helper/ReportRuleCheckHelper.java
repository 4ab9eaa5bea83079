package kd.tmc.fpm.formplugin.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;

/**
 * Makes the verify-rule checks of reports.
 */
public class ReportRuleCheckHelper {

    /**
     * One check for each report whose body system has enabled verify rules (fpm_reportcheckrule);
     * none for the others.
     */
    public static List<ReportRuleCheckDTO> initRuleCheckDTO(List<VerifyReport> reports, IReportVerifyController controller, String reportManagerJson,
                                                            Boolean fromList, Boolean commit) {
        List<ReportRuleCheckDTO> checks = new ArrayList<>();
        for (VerifyReport report : reports) {
            List<Long> ruleIds = Arrays.stream(BusinessDataServiceHelper.load("fpm_reportcheckrule", "id", new QFilter[]{
                    new QFilter("bodysys", "=", report.getSystemId()), new QFilter("enable", "=", "1")}))
                    .map(rule -> (Long) rule.getPkValue()).collect(Collectors.toList());
            if (!ruleIds.isEmpty()) {
                checks.add(new ReportRuleCheckDTO(report, ruleIds, reportManagerJson, fromList, commit, reports.size()));
            }
        }
        return checks;
    }
}
