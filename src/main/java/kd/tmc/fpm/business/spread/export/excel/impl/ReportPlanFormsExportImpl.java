package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportPages;

/**
 * Exports plan reports to an Excel file, a sheet for each page of each report (named by the
 * report's number and the numbers of its page members). A sheet's header lines give the report
 * number, org, period and each page member by its dimension; the body is the page laid out as the
 * report sheet shows it, with the stored values, or empty as the template export gives it to be
 * filled in and imported again.
 */
public class ReportPlanFormsExportImpl extends AbsReportFormsExportExcel {

    private final Set<Long> reportIds;
    private final boolean withValues;
    private final List<String> billNos = new ArrayList<>();

    public ReportPlanFormsExportImpl(Set<Long> reportIds) {
        this(reportIds, true);
    }

    /** With withValues false, the pages are laid out empty, a template to fill in. */
    public ReportPlanFormsExportImpl(Set<Long> reportIds, boolean withValues) {
        this.reportIds = new TreeSet<>(reportIds);
        this.withValues = withValues;
    }

    /** The label of the header line that holds the report's number, which an import looks for. */
    public static String getBillNoLabel() {
        return ResManager.loadKDString("单据编号", "ReportPlanFormsExportImpl_0", "tmc-fpm-business", new Object[0]);
    }

    @Override
    protected String getFileName() {
        String name = billNos.size() == 1 ? billNos.get(0)
                : ResManager.loadKDString("计划编制表", "ReportPlanFormsExportImpl_1", "tmc-fpm-business", new Object[0]);
        return withValues ? name : name + "_" + ResManager.loadKDString("模板", "ReportPlanFormsExportImpl_2", "tmc-fpm-business", new Object[0]);
    }

    @Override
    protected List<ExportSheet> getSheets() {
        List<ExportSheet> sheets = new ArrayList<>();
        for (Long reportId : reportIds) {
            ReportPages pages = new ReportPages(reportId);
            DynamicObject report = pages.getReport();
            billNos.add(report.getString("billno"));
            for (Map<Long, Long> page : pages.getPages()) {
                sheets.add(newSheet(pages, page).setBook(pages.build(page, withValues).getBook()));
            }
        }
        return sheets;
    }

    /**
     * The sheet of a page of a report, named by the report's number and the numbers of the page
     * members, with the header lines of the report number, org, period and page members.
     */
    static ExportSheet newSheet(ReportPages pages, Map<Long, Long> page) {
        DynamicObject report = pages.getReport();
        Map<String, String> pageMembers = new LinkedHashMap<>();
        StringBuilder name = new StringBuilder(report.getString("billno"));
        for (TemplateDim dim : pages.getPageDims()) {
            DimMember member = pages.getMember(dim, page.get(dim.getDimensionId()));
            pageMembers.put(dim.getDimensionName(), member.getName());
            name.append('_').append(member.getNumber());
        }
        ExportSheet sheet = new ExportSheet(name.toString(), report.getString("name"))
                .addHeader(getBillNoLabel(), report.getString("billno"))
                .addHeader(ResManager.loadKDString("编制组织", "ReportPlanFormsExportImpl_3", "tmc-fpm-business", new Object[0]),
                        report.getString("reportorg.name"))
                .addHeader(ResManager.loadKDString("编制期间", "ReportPlanFormsExportImpl_4", "tmc-fpm-business", new Object[0]),
                        report.getString("reportperiod.name"));
        pageMembers.forEach(sheet::addHeader);
        return sheet;
    }
}
