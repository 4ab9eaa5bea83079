package kd.tmc.fpm.business.mvc.controller.impl;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;

/**
 * Checks reports against the verify rules of their body system and reports to its view.
 */
public class ReportVerifyControllerImpl implements IReportVerifyController {

    private final IReportVerifyView view;

    public ReportVerifyControllerImpl(IReportVerifyView view) {
        this.view = view;
    }

    /** A report without a check (its body system has no enabled rule) is not checked. */
    @Override
    public void ruleCheck(ReportRuleCheckDTO checkDTO, BeforeDoOperationEventArgs args) {
        if (checkDTO == null) {
            return;
        }
        throw new UnsupportedOperationException("The check of the verify rules comes with the rules' evaluation (the report sheet, part 2).");
    }
}
