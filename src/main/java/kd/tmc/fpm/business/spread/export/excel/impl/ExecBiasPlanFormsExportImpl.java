package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;

/**
 * Exports execution-bias analyses (fpm_execbiasanalys) to an Excel file: the sheets of the plan
 * each analysis is made of, as the plan report exporter writes them, each with the analysis
 * number as a header line. A report's analysis gives the report's pages. A summary plan's gives
 * the pages of its summary report (of the plan's system, org and period), with the data status
 * its header says; when the header shows the approved amount, also the pages of the org's own plan
 * report of the period, whose amounts are the limit the summed plans are checked against.
 */
public class ExecBiasPlanFormsExportImpl extends AbsReportFormsExportExcel {

    private final Set<Long> analysisIds;
    private final Long systemId;
    private final String fileName;
    private final Map<Long, SumPlanHeader> sumPlanHeaders;

    /** A null file name gives the system's name with the analyses' caption. */
    public ExecBiasPlanFormsExportImpl(Set<Long> analysisIds, Long systemId, String fileName, Map<Long, SumPlanHeader> sumPlanHeaders) {
        this.analysisIds = new TreeSet<>(analysisIds);
        this.systemId = systemId;
        this.fileName = fileName;
        this.sumPlanHeaders = sumPlanHeaders;
    }

    @Override
    protected String getFileName() {
        if (fileName != null) {
            return fileName;
        }
        DynamicObject system = BusinessDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage");
        return (system == null ? "" : system.getString("name") + "_")
                + ResManager.loadKDString("执行偏差分析", "ExecBiasPlanFormsExportImpl_0", "tmc-fpm-business", new Object[0]);
    }

    @Override
    protected List<ExportSheet> getSheets() {
        List<ExportSheet> sheets = new ArrayList<>();
        String analysisLabel = ResManager.loadKDString("执行偏差分析单号", "ExecBiasPlanFormsExportImpl_1", "tmc-fpm-business", new Object[0]);
        for (Long analysisId : analysisIds) {
            DynamicObject analysis = BusinessDataServiceHelper.loadSingle(analysisId, "fpm_execbiasanalys");
            DynamicObject source = analysis.getDynamicObject("sourcebill");
            List<ExportSheet> analysisSheets = new ArrayList<>();
            SumPlanHeader header = sumPlanHeaders.get(analysisId);
            if (SourceBillType.getStatusByVal(analysis.getString("sourcebilltype")) != SourceBillType.SUMPLAN) {
                analysisSheets.addAll(reportSheets(source.getLong("id")));
            } else {
                analysisSheets.addAll(SumPlanFormsExportImpl.planSheets(source, header));
            }
            analysisSheets.forEach(sheet -> sheet.addHeader(analysisLabel, analysis.getString("billno")));
            sheets.addAll(analysisSheets);
        }
        return sheets;
    }

    private static List<ExportSheet> reportSheets(Long reportId) {
        return new ReportPlanFormsExportImpl(Collections.singleton(reportId)).getSheets();
    }
}
