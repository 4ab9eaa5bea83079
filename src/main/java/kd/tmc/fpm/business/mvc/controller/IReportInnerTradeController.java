package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeGenerateDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckParamDTO;

/**
 * Matches reports against the inner-trade pool by the inner-audit rules of their body system.
 */
public interface IReportInnerTradeController {

    /** One check for each report that has an enabled inner-audit rule; none when no rule applies. */
    List<ReportInnerTradeRuleCheckDTO> loadRule(ReportInnerTradeRuleCheckParamDTO param);

    /** Matches the report's rows with the pool and opens the pool dialog. */
    void matchInnerAuditPoolData(ReportInnerTradeRuleCheckDTO checkDTO);

    /** Checks the reports before a submit; a failing check cancels the operation. */
    void ruleCheck(List<ReportInnerTradeRuleCheckDTO> checkDTOs, BeforeDoOperationEventArgs args);

    /** Writes the pool rows waiting for cells into the report. */
    void generateReportDataCell(ReportInnerTradeGenerateDataParamDTO param);
}
