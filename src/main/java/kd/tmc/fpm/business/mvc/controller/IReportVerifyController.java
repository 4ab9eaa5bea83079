package kd.tmc.fpm.business.mvc.controller;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;

/**
 * Checks reports against the verify rules of their body system.
 */
public interface IReportVerifyController {

    /** Checks the report; a failing rule may cancel the operation and opens the result dialog. Null checks nothing. */
    void ruleCheck(ReportRuleCheckDTO checkDTO, BeforeDoOperationEventArgs args);
}
