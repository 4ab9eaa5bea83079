package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportPages;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportSheet;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportSheetBuilder;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;

/**
 * Exports summary plans (fpm_reportplansum) to an Excel file. For each plan: a sheet for each
 * page of the template of its first original report, the plan's org on the page, holding the sum
 * of what its original reports (originalreportids) stored (the rows of detail reports one after
 * another); with the approved amounts shown, the pages of the summary report of the plan's org and
 * period (reportplantype SUMPLAN), which holds what that org approved; and a sheet for each
 * analysis header, laid out by its analysis template with the header's members, summing the
 * original reports' amounts over what the layout leaves out.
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
        return names.size() == 1 ? names.get(0) : ResManager.loadKDString("汇总表", "SumPlanFormsExportImpl_0", "tmc-fpm-business", new Object[0]);
    }

    @Override
    protected List<ExportSheet> getSheets() {
        List<ExportSheet> sheets = new ArrayList<>();
        for (Long sumPlanId : sumPlanIds) {
            DynamicObject sumPlan = BusinessDataServiceHelper.loadSingle(sumPlanId, "fpm_reportplansum");
            names.add(sumPlan.getString("name"));
            List<Long> reportIds = Arrays.stream(sumPlan.getString("originalreportids").split(",")).map(Long::valueOf).collect(Collectors.toList());
            SumPlanHeader header = sumPlanHeaders.getOrDefault(sumPlanId, new SumPlanHeader());
            ReportPages pages = new ReportPages(reportIds.get(0));
            List<ReportData> values = sumOfReports(pages, reportIds, sumPlan.getLong("reportorg.id"));
            String status = header.getDataStatus() == SumPlanHeader.DATA_STATUS_INNER_CANCEL_AFTER
                    ? ResManager.loadKDString("抵消后", "SumPlanFormsExportImpl_1", "tmc-fpm-business", new Object[0])
                    : ResManager.loadKDString("抵消前", "SumPlanFormsExportImpl_2", "tmc-fpm-business", new Object[0]);
            addPages(sheets, sumPlan, pages, sumPlan.getString("billno"), sumPlan.getString("name"), status,
                    page -> pages.getBuilder(page).build(values.stream().filter(value -> ReportPages.isOnPage(page, value)).collect(Collectors.toList())));
            DynamicObject approved = header.isShowApprovedAmt() ? BusinessDataServiceHelper.loadSingle("fpm_report", "id", new QFilter[]{
                    new QFilter("bodysys", "=", sumPlan.getLong("bodysys.id")), new QFilter("reportperiod", "=", sumPlan.getLong("reportperiod.id")),
                    new QFilter("reportorg", "=", sumPlan.getLong("reportorg.id")),
                    new QFilter("reportplantype", "=", ReportPlanTypeEnum.SUMPLAN.getValue())}) : null;
            if (approved != null) {
                ReportPages approvedPages = new ReportPages(approved.getLong("id"));
                addPages(sheets, sumPlan, approvedPages, approvedPages.getReport().getString("billno"), ResManager.loadKDString("核定金额", "SumPlanFormsExportImpl_3", "tmc-fpm-business",
                        new Object[0]), status, page -> approvedPages.build(page, true));
            }
            analysisHeaders.getOrDefault(sumPlanId, Collections.emptyMap())
                    .forEach((templateId, analysis) -> sheets.add(analysisSheet(sumPlan, reportIds, templateId, analysis)));
        }
        return sheets;
    }

    /** The values of the reports summed, each with the summary org; the rows of detail reports follow each other. */
    private static List<ReportData> sumOfReports(ReportPages pages, List<Long> reportIds, Long sumOrgId) {
        Map<Long, TemplateDim> dims = pages.getBuilder(pages.getPages().get(0)).getDimsById();
        boolean detail = pages.getTemplate().getTemplateType() == TemplateType.DETAIL;
        List<ReportData> values = new ArrayList<>();
        int rowOffset = 0;
        for (Long reportId : reportIds) {
            int nextOffset = rowOffset;
            for (ReportData value : new ReportRepository().loadReportData(reportId, dims)) {
                for (int i = 0; i < value.getDimList().size(); i++) {
                    if (value.getDimList().get(i).getDimType().isOrgDim()) {
                        value.getDimValList().set(i, sumOrgId);
                    }
                }
                if (detail) {
                    value.setRowNo(value.getRowNo() + rowOffset);
                    nextOffset = Math.max(nextOffset, value.getRowNo() + 1);
                }
                values.add(value);
            }
            rowOffset = nextOffset;
        }
        return sum(values, dims.values());
    }

    /**
     * A sheet for each page (named by the prefix and the page's member numbers), the summary
     * plan's org on it, with the header lines of the plan and the page's members.
     */
    private static void addPages(List<ExportSheet> sheets, DynamicObject sumPlan, ReportPages pages, String prefix, String title, String status,
                                 Function<Map<Long, Long>, ReportSheet> build) {
        List<Long> pageDimIds = pages.getPageDims().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        for (Map<Long, Long> page : pages.getPages()) {
            Map<Long, Long> sumPage = new LinkedHashMap<>(page);
            sumPage.replaceAll((dimId, memberId) -> pageDimIds.contains(dimId) ? memberId : sumPlan.getLong("reportorg.id"));
            String name = prefix + pages.getPageDims().stream()
                    .map(dim -> "_" + pages.getMember(dim, page.get(dim.getDimensionId())).getNumber()).collect(Collectors.joining());
            ExportSheet sheet = headerLines(new ExportSheet(name, title), sumPlan)
                    .addHeader(ResManager.loadKDString("数据状态", "SumPlanFormsExportImpl_4", "tmc-fpm-business", new Object[0]), status);
            pages.getPageDims().forEach(dim -> sheet.addHeader(dim.getDimensionName(), pages.getMember(dim, page.get(dim.getDimensionId())).getName()));
            sheets.add(sheet.setBook(build.apply(sumPage).getBook()));
        }
    }

    /**
     * The sheet of an analysis: its template's layout, each laid-out dimension showing the
     * header's members of its type (the template's own when the header gives none), with the
     * original reports' amounts of the header's members summed over the dimensions not laid out.
     */
    private static ExportSheet analysisSheet(DynamicObject sumPlan, List<Long> reportIds, Long templateId, AnalysisHeader header) {
        ReportTemplate template = new TemplateRepository().loadTemplateBak(templateId);
        Map<Long, TemplateDim> dims = new LinkedHashMap<>();
        for (TemplateDim dim : template.getAllTemplateDim()) {
            List<Long> members = headerMembers(header, dim.getDimType());
            if (!members.isEmpty()) {
                dim.getMemberScope().clear();
                dim.getMemberScope().addAll(members);
            }
            dims.put(dim.getDimensionId(), dim);
        }
        List<ReportData> values = new ArrayList<>();
        for (Long reportId : reportIds) {
            new ReportRepository().loadReportData(reportId, dims).stream().filter(value -> template.getPageDimList().stream()
                    .allMatch(dim -> dim.getMemberScope().isEmpty() || dim.getMemberScope().contains(value.getDimValMap().get(dim.getDimensionId()))))
                    .forEach(values::add);
        }
        template.getPageDimList().clear();
        ReportSheet sheet = new ReportSheetBuilder(template, new DimensionRepository().loadSystem(header.getBodySystemId()), Collections.emptyMap(), false)
                .build(sum(values, template.getAllTemplateDim()));
        return headerLines(new ExportSheet(template.getName(), template.getName()), sumPlan).setBook(sheet.getBook());
    }

    private static List<Long> headerMembers(AnalysisHeader header, DimensionType type) {
        switch (type) {
            case ORG:
                return header.getOrg();
            case SUBJECTS:
                return header.getSubjects();
            case CURRENCY:
                return header.getCurrency();
            case PERIOD:
                return header.getPeriodId();
            default:
                return Collections.emptyList();
        }
    }

    private static ExportSheet headerLines(ExportSheet sheet, DynamicObject sumPlan) {
        return sheet.addHeader(ReportPlanFormsExportImpl.getBillNoLabel(), sumPlan.getString("billno"))
                .addHeader(ResManager.loadKDString("汇总组织", "SumPlanFormsExportImpl_5", "tmc-fpm-business", new Object[0]),
                        sumPlan.getString("reportorg.name"))
                .addHeader(ResManager.loadKDString("编制期间", "SumPlanFormsExportImpl_6", "tmc-fpm-business", new Object[0]),
                        sumPlan.getString("reportperiod.name"));
    }

    /** The values summed by row and by their members of the dimensions given (the others are left out). */
    private static List<ReportData> sum(List<ReportData> values, Collection<TemplateDim> dims) {
        Map<String, ReportData> sums = new LinkedHashMap<>();
        for (ReportData value : values) {
            Map<Long, Object> members = value.getDimValMap();
            ReportData sum = new ReportData();
            dims.stream().filter(dim -> members.containsKey(dim.getDimensionId())).forEach(dim -> sum.addDimVal(dim, members.get(dim.getDimensionId())));
            sum.setRowNo(value.getRowNo());
            ReportData total = sums.computeIfAbsent(sum.getRowNo() + new TreeMap<>(sum.getDimValMap()).toString(), key -> sum);
            if (value.getPlanAmt() != null) {
                total.setPlanAmt(total.getPlanAmt() == null ? value.getPlanAmt() : total.getPlanAmt().add(value.getPlanAmt()));
            }
        }
        return new ArrayList<>(sums.values());
    }
}
