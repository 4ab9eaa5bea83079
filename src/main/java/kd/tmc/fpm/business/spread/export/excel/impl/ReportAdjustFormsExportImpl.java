package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.spread.datamanager.impl.PlanChangeSheet;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportSheet;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Exports the adjustment sheets of a plan adjustment bill to an Excel file: a sheet for each page
 * of each report given (in that order), laid out as the adjustment sheet with the header's
 * reference items and the bill's stored adjustments, under the header lines of the report and of
 * the bill's number and reason. With the header's showAdjustSubjects, the rows without an
 * adjustment are hidden; a phone's export (mobExport) leaves the hidden rows out instead.
 */
public class ReportAdjustFormsExportImpl extends AbsReportFormsExportExcel {

    private final List<Long> reportIds;
    private final Long adjustId;
    private final PlanChangeHeader header;
    private final DynamicObject bill;

    /** An unsaved bill (adjust id 0) exports the reports without adjustments. */
    public ReportAdjustFormsExportImpl(List<Long> reportIds, Long adjustId, PlanChangeHeader header) {
        this.reportIds = reportIds;
        this.adjustId = adjustId;
        this.header = header;
        this.bill = adjustId == null || adjustId == 0L ? null : BusinessDataServiceHelper.loadSingle(adjustId, "fpm_reportplan_adjust");
    }

    @Override
    protected String getFileName() {
        return bill != null ? bill.getString("billno") : ResManager.loadKDString("计划调整表", "ReportAdjustFormsExportImpl_0", "tmc-fpm-business", new Object[0]);
    }

    @Override
    protected List<ExportSheet> getSheets() {
        List<ExportSheet> sheets = new ArrayList<>();
        for (Long reportId : reportIds) {
            PlanChangeSheet sheet = new PlanChangeSheet(adjustId, reportId, header);
            for (Map<Long, Long> page : sheet.getPages().getPages()) {
                ReportSheet built = sheet.build(page, sheet.loadAdjustments(page));
                Set<Integer> hidden = new TreeSet<>(built.getBook().getSheet().getHiddenRows());
                if (Boolean.TRUE.equals(header.getShowAdjustSubjects())) {
                    hidden.addAll(sheet.getUnadjustedRows(built));
                }
                ExportSheet exportSheet = ReportPlanFormsExportImpl.newSheet(sheet.getPages(), page);
                if (bill != null) {
                    exportSheet.addHeader(ResManager.loadKDString("调整单号", "ReportAdjustFormsExportImpl_1", "tmc-fpm-business", new Object[0]),
                            bill.getString("billno"))
                            .addHeader(ResManager.loadKDString("调整原因", "ReportAdjustFormsExportImpl_2", "tmc-fpm-business", new Object[0]),
                                    bill.getString("adjustreason"));
                }
                sheets.add(exportSheet.setBook(header.isMobExport() ? withoutRows(built.getBook(), hidden) : withHiddenRows(built.getBook(), hidden)));
            }
        }
        return sheets;
    }

    private static Book withHiddenRows(Book book, Set<Integer> hidden) {
        book.getSheet().getHiddenRows().addAll(hidden);
        return book;
    }

    /** The book without the rows given; the rows below them move up. */
    private static Book withoutRows(Book book, Set<Integer> rows) {
        Book shown = new Book();
        for (Cell cell : book.getSheet().getCellList()) {
            if (!rows.contains(cell.getRow())) {
                cell.setRow(cell.getRow() - (int) rows.stream().filter(row -> row < cell.getRow()).count());
                shown.getSheet().getCellList().add(cell);
            }
        }
        return shown;
    }
}
