package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;

/**
 * Draws analyses of the stored plan reports on an analysis page.
 */
public interface IAnalysisReportManageController {

    /** Sums the reports the header chooses into a book and draws it on the page. */
    void loadAnalysisReport(AnalysisReportType type, AnalysisHeader header);
}
