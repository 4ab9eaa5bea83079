package kd.tmc.fpm.formplugin.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;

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

    /**
     * The checks of the fixed reports of plan adjustment bills (originalreportids; a detail
     * report's check is the inner-trade pool's), each with its bill, so that the rules read the
     * reports' values with the bill's adjustments added.
     */
    public static List<ReportRuleCheckDTO> initRuleCheckDTOForAdjustPlan(List<DynamicObject> adjustBills, IReportVerifyController controller,
                                                                         String reportManagerJson, Boolean fromList, Boolean commit) {
        List<ReportRuleCheckDTO> checks = new ArrayList<>();
        for (DynamicObject bill : adjustBills) {
            List<Long> fixedIds = QueryServiceHelper.query("fpm_report", "id", new QFilter[]{
                    new QFilter("id", "in", PlanChangeRepository.getOriginalReportIds(bill)),
                    new QFilter("templatebak.templatetype", "!=", TemplateTypeEnum.DETAIL.getValue())}).stream()
                    .map(report -> report.getLong("id")).collect(Collectors.toList());
            List<VerifyReport> reports = new ReportRepository().getReportForVerifyRule(fixedIds);
            for (ReportRuleCheckDTO check : initRuleCheckDTO(reports, controller, reportManagerJson, fromList, commit)) {
                check.setAdjustId((Long) bill.getPkValue());
                checks.add(check);
            }
        }
        return checks;
    }
}
