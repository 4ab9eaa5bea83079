package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.mvc.controller.IReportInnerTradeController;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeGenerateDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckParamDTO;
import kd.tmc.fpm.business.mvc.view.IReportInnerTradeView;
import kd.tmc.fpm.common.enums.InternalCancelRulePurposeEnum;

/**
 * Matches reports against the inner-trade pool by the inner-audit rules (fpm_innertraderule) of
 * their body system and reports to its view.
 */
public class ReportInnerTradeControllerImpl implements IReportInnerTradeController {

    private static final String NOT_YET = "The inner-trade pool comes with its matching (the report sheet, part 2).";

    private final IReportInnerTradeView view;

    public ReportInnerTradeControllerImpl(IReportInnerTradeView view) {
        this.view = view;
    }

    /**
     * The enabled inner-audit rules of each report's body system that apply to its report type and
     * org (a rule without report types or orgs applies to all).
     */
    @Override
    public List<ReportInnerTradeRuleCheckDTO> loadRule(ReportInnerTradeRuleCheckParamDTO param) {
        List<ReportInnerTradeRuleCheckDTO> checks = new ArrayList<>();
        for (VerifyReport report : param.getVerifyReports()) {
            DynamicObject[] rules = BusinessDataServiceHelper.load("fpm_innertraderule", "id", new QFilter[]{
                    new QFilter("bodysys", "=", report.getSystemId()),
                    new QFilter("purpose", "=", InternalCancelRulePurposeEnum.INNER_AUDIT.getNumber()),
                    new QFilter("enable", "=", "1")});
            List<Long> ruleIds = new ArrayList<>();
            for (DynamicObject rule : rules) {
                List<Long> types = rule.getDynamicObjectCollection("applyreporttype").stream()
                        .map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
                List<Long> orgs = rule.getDynamicObjectCollection("apply_entryentity").stream()
                        .map(row -> row.getLong("apply_reportorg.id")).collect(Collectors.toList());
                if ((types.isEmpty() || types.contains(report.getReportTypeId())) && (orgs.isEmpty() || orgs.contains(report.getOrgId()))) {
                    ruleIds.add(rule.getLong("id"));
                }
            }
            if (!ruleIds.isEmpty()) {
                ReportInnerTradeRuleCheckDTO check = new ReportInnerTradeRuleCheckDTO();
                check.setSystemId(report.getSystemId());
                check.setReportId(report.getReportId());
                check.setOrgId(report.getOrgId());
                check.setReportPeriodId(report.getPeriodId());
                check.setBillStatus(report.getBillStatus());
                check.setFromForm(param.isFromForm());
                check.setCommit(param.isCommit());
                check.setRuleIds(ruleIds);
                checks.add(check);
            }
        }
        return checks;
    }

    @Override
    public void matchInnerAuditPoolData(ReportInnerTradeRuleCheckDTO checkDTO) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    @Override
    public void ruleCheck(List<ReportInnerTradeRuleCheckDTO> checkDTOs, BeforeDoOperationEventArgs args) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    @Override
    public void generateReportDataCell(ReportInnerTradeGenerateDataParamDTO param) {
        throw new UnsupportedOperationException(NOT_YET);
    }
}
