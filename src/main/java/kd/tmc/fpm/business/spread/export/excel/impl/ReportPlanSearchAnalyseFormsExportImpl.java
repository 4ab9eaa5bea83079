package kd.tmc.fpm.business.spread.export.excel.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;

/**
 * Exports the query analysis of a header to an Excel file laid out as the summary export, named
 * by the caption of the analysis page (or "query analysis").
 */
public class ReportPlanSearchAnalyseFormsExportImpl extends SummaryFormsExportImpl {

    public ReportPlanSearchAnalyseFormsExportImpl(AnalysisHeader header, FormShowParameter parameter) {
        super(header, AnalysisReportType.LINK_SEARCH_ANALYSE, parameter.getCaption() != null ? parameter.getCaption()
                : ResManager.loadKDString("方案内查询分析", "ReportPlanSearchAnalyseFormsExportImpl_0", "tmc-fpm-business", new Object[0]));
    }
}
