package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;

/**
 * Exports summary plans (fpm_reportplansum) to an Excel file. A plan's data is its summary report
 * (the plan report of its system, org and period of plan type SUMPLAN): its pages, with the data
 * status the plan's header says; when the header shows the approved amount, also the pages of the
 * org's own main report of the period, whose amounts are the limit the summed plans are checked
 * against. Then a sheet for each analysis header of the plan: the plan summary of the header,
 * named after its analysis template.
 */
public class SumPlanFormsExportImpl extends AbsReportFormsExportExcel {

    private final Set<Long> sumPlanIds;
    private final Map<Long, SumPlanHeader> sumPlanHeaders;
    private final Map<Long, Map<Long, AnalysisHeader>> analysisHeaders;
    private final String fileName;
    private final List<String> names = new ArrayList<>();

    /**
     * The plans with their headers and their analysis headers (by analysis template snapshot id),
     * each by plan id; a null fileName names the file after the one plan, or "汇总表" for several.
     */
    public SumPlanFormsExportImpl(Set<Long> sumPlanIds, Map<Long, SumPlanHeader> sumPlanHeaders,
                                  Map<Long, Map<Long, AnalysisHeader>> analysisHeaders, String fileName) {
        this.sumPlanIds = new TreeSet<>(sumPlanIds);
        this.sumPlanHeaders = sumPlanHeaders;
        this.analysisHeaders = analysisHeaders;
        this.fileName = fileName;
    }

    @Override
    protected String getFileName() {
        if (fileName != null) {
            return fileName;
        }
        return names.size() == 1 ? names.get(0) : label("汇总表", 0);
    }

    @Override
    protected List<ExportSheet> getSheets() {
        List<ExportSheet> sheets = new ArrayList<>();
        for (Long sumPlanId : sumPlanIds) {
            DynamicObject sumPlan = BusinessDataServiceHelper.loadSingle(sumPlanId, "fpm_reportplansum");
            names.add(sumPlan.getString("name"));
            sheets.addAll(planSheets(sumPlan, sumPlanHeaders.getOrDefault(sumPlanId, new SumPlanHeader())));
            analysisHeaders.getOrDefault(sumPlanId, Collections.emptyMap()).forEach((templateId, header) -> sheets.addAll(
                    new SummaryFormsExportImpl(header, AnalysisReportType.MULTI, new TemplateRepository().loadTemplateBak(templateId).getName()).getSheets()));
        }
        return sheets;
    }

    /** The sheets of a summary plan's data as its header says (see the class). */
    static List<ExportSheet> planSheets(DynamicObject sumPlan, SumPlanHeader header) {
        String statusLabel = label("数据状态", 1);
        List<ExportSheet> sheets = new ArrayList<>(reportSheets(planReportId(sumPlan, ReportPlanTypeEnum.SUMPLAN)));
        String status = header.getDataStatus() == SumPlanHeader.DATA_STATUS_INNER_CANCEL_BEFORE ? label("内部抵消前", 2) : label("内部抵消后", 3);
        sheets.forEach(sheet -> sheet.addHeader(statusLabel, status));
        if (header.isShowApprovedAmt()) {
            List<ExportSheet> approved = reportSheets(planReportId(sumPlan, ReportPlanTypeEnum.REPORTPLAN));
            approved.forEach(sheet -> sheet.addHeader(statusLabel, label("审批额度", 4)));
            sheets.addAll(approved);
        }
        return sheets;
    }

    private static List<ExportSheet> reportSheets(Long reportId) {
        return new ReportPlanFormsExportImpl(Collections.singleton(reportId)).getSheets();
    }

    /** The main report of the plan's system, org and period of that plan type; none is refused. */
    private static Long planReportId(DynamicObject sumPlan, ReportPlanTypeEnum planType) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle("fpm_report", "id", new QFilter[]{
                new QFilter("bodysys", "=", sumPlan.getLong("bodysys.id")), new QFilter("reportorg", "=", sumPlan.getLong("reportorg.id")),
                new QFilter("reportperiod", "=", sumPlan.getLong("reportperiod.id")), new QFilter("reportplantype", "=", planType.getValue()),
                new QFilter("templatebak.ismaintable", "=", true)});
        if (report == null) {
            throw new KDBizException(String.format(label("汇总计划%s没有对应的计划编制表。", 5), sumPlan.getString("billno")));
        }
        return report.getLong("id");
    }

    private static String label(String text, int index) {
        return ResManager.loadKDString(text, "SumPlanFormsExportImpl_" + index, "tmc-fpm-business", new Object[0]);
    }
}
