/*
 * Reads every report the import covers before saving any of them. For each report, the sheets
 * carrying its bill number are matched to a page, and the page's blank layout is filled from the
 * sheet's editable body cells. The filled layout is then extracted into report data keyed by
 * report and page. Problems are gathered per report and raised as one business exception, which
 * execute turns into the fed-back message.
 */
package kd.tmc.fpm.business.task;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportPages;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportSheet;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportSheetBuilder;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanFormsExportImpl;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;

/**
 * The background job of a report import: the Excel file at reportFileUrl, laid out as the report
 * export writes it, is read into the saved report reportId (without one, a batch: into each report
 * whose number a sheet names). Each sheet whose report number is the
 * report's and whose page members (by dimension name, member name or number) are a page of the
 * report replaces that page's values: the input cells of the page's layout are read (amounts,
 * lookups by number or name, drop-down items by value or text, text). Any cell that cannot be
 * read fails the whole import and nothing is stored. Feeds back {success, errorMessage}.
 */
public class ReportImportDataTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, Object> data = new HashMap<>();
        String url = (String) params.get("reportFileUrl");
        // The upload is read back from the temporary file cache by its url; the try block closes
        // both the stream and the workbook whether the import succeeds or not.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook workbook = WorkbookFactory.create(in)) {
            Object reportId = params.get("reportId");
            // A given reportId imports into that report alone, and sheets naming other reports are
            // then skipped; without it, every report the sheets name is imported.
            List<Long> reportIds = reportId != null ? Collections.singletonList(Long.valueOf(reportId.toString())) : namedReportIds(workbook);
            // Because saving waits for this loop, an error in a later report also keeps the
            // earlier reports from being saved.
            Map<Long, Map<Map<Long, Long>, List<ReportData>>> imported = new LinkedHashMap<>();
            for (Long id : reportIds) {
                imported.put(id, importReport(id, workbook));
            }
            imported.forEach((id, pages) -> pages.forEach((page, values) -> new ReportRepository().saveReportData(id, new LinkedHashMap<>(page), values)));
            data.put("success", true);
        } catch (KDBizException e) {
            data.put("success", false);
            data.put("errorMessage", e.getMessage());
        } catch (IOException | UncheckedIOException e) {
            data.put("success", false);
            data.put("errorMessage", String.format(ResManager.loadKDString("文件%1$s无法读取：%2$s", "ReportImportDataTask_0", "tmc-fpm-business",
                    new Object[0]), url, e.getMessage()));
        }
        feedbackCustomdata(data);
    }

    /** A batch (no reportId): the reports whose numbers the sheets' headers name. */
    private static List<Long> namedReportIds(Workbook workbook) {
        List<String> billNos = new ArrayList<>();
        // A sheet without the bill-number header adds null, which is dropped along with blank
        // numbers below.
        workbook.forEach(sheet -> billNos.add(AbsReportFormsExportExcel.getHeaders(sheet).get(ReportPlanFormsExportImpl.getBillNoLabel())));
        List<Long> reportIds = new ArrayList<>();
        // Distinct keeps the first-seen order and queries each number once: sheets naming R1, R1
        // and R2 give two lookups.
        for (String billNo : billNos.stream().filter(no -> no != null && !no.isEmpty()).distinct().collect(Collectors.toList())) {
            DynamicObject report = QueryServiceHelper.queryOne("fpm_report", "id", new QFilter[]{new QFilter("billno", "=", billNo)});
            // A single unknown bill number fails the whole batch before any sheet is read.
            if (report == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("计划编制表%s不存在。", "ReportImportDataTask_5",
                        "tmc-fpm-business", new Object[0]), billNo));
            }
            reportIds.add(report.getLong("id"));
        }
        if (reportIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("导入文件中没有计划编制表的数据。", "ReportImportDataTask_6", "tmc-fpm-business", new Object[0]));
        }
        return reportIds;
    }

    /** The values of each page of the report that the file gives. */
    private Map<Map<Long, Long>, List<ReportData>> importReport(Long reportId, Workbook workbook) {
        ReportPages pages = new ReportPages(reportId);
        String billNo = pages.getReport().getString("billno");
        // Only reports in SAVE status accept imported values; any other status fails the import.
        if (ReportProcessStatus.getStatusByVal(pages.getReport().getString("billstatus")) != ReportProcessStatus.SAVE) {
            throw new KDBizException(String.format(ResManager.loadKDString("计划编制表%s不是暂存状态，不能导入数据。", "ReportImportDataTask_1",
                    "tmc-fpm-business", new Object[0]), billNo));
        }
        // The errors of all sheets of this report are gathered so that one exception lists them
        // together, joined by spaces.
        List<String> errors = new ArrayList<>();
        Map<Map<Long, Long>, List<ReportData>> imported = new LinkedHashMap<>();
        for (Sheet sheet : workbook) {
            Map<String, String> headers = AbsReportFormsExportExcel.getHeaders(sheet);
            if (!billNo.equals(headers.get(ReportPlanFormsExportImpl.getBillNoLabel()))) {
                continue;
            }
            // A page is a map of dimension id to member id. It matches when, for every page
            // dimension, the header named after that dimension equals the name or number of the
            // page's member; the first matching page is taken.
            Map<Long, Long> page = pages.getPages().stream().filter(candidate -> pages.getPageDims().stream().allMatch(dim -> {
                String text = headers.getOrDefault(dim.getDimensionName(), "");
                return text.equals(pages.getMember(dim, candidate.get(dim.getDimensionId())).getName())
                        || text.equals(pages.getMember(dim, candidate.get(dim.getDimensionId())).getNumber());
            })).findFirst().orElse(null);
            if (page == null) {
                errors.add(String.format(ResManager.loadKDString("工作表%s的页面成员不在计划编制表的范围内。", "ReportImportDataTask_2",
                        "tmc-fpm-business", new Object[0]), sheet.getSheetName()));
            } else {
                // When two sheets match the same page, both are read and the later sheet's values
                // replace the earlier ones.
                imported.put(page, read(pages, page, sheet, errors));
            }
        }
        // A report that no sheet names fails too, so it is never passed over without notice.
        if (imported.isEmpty() && errors.isEmpty()) {
            errors.add(String.format(ResManager.loadKDString("导入文件中没有计划编制表%s的数据。", "ReportImportDataTask_3",
                    "tmc-fpm-business", new Object[0]), billNo));
        }
        if (!errors.isEmpty()) {
            throw new KDBizException(String.join(" ", errors));
        }
        return imported;
    }

    /** The values of a page read from its sheet; the rows of a detail sheet close up. */
    private List<ReportData> read(ReportPages pages, Map<Long, Long> page, Sheet sheet, List<String> errors) {
        // Building with no data gives the page's blank layout: cells with their types, widgets and
        // lock flags but no values.
        ReportSheetBuilder builder = pages.getBuilder(page);
        ReportSheet layout = builder.build(Collections.emptyList());
        CacheCellMeta meta = layout.getMeta();
        // Layout rows are shifted by the sheet's body start row: layout row 3, with the body
        // starting at row 5, is read from sheet row 8.
        int offset = AbsReportFormsExportExcel.getBodyStartRow(sheet);
        Map<String, CacheCell> cells = new HashMap<>();
        for (CacheCell cell : layout.getCells()) {
            cells.put(cell.getRow() + "," + cell.getCol(), cell);
            // Only unlocked cells at or after the meta's row offset are read; locked cells and
            // cells above that offset keep what the layout gave them.
            if (!cell.isLocked() && cell.getRow() >= meta.getRowOffSet()) {
                cell.setValue(value(sheet, cell, cell.getRow() + offset, builder, meta, errors));
            }
        }
        // Extraction reads the filled layout through this data source, which serves the shared
        // meta and the cells indexed by "row,col".
        List<ReportData> data = builder.extract(new CellDataSource(null) {
            @Override
            public CacheCellMeta getMeta() {
                return meta;
            }

            @Override
            public CacheCell getCell(int row, int col) {
                return cells.get(row + "," + col);
            }
        });
        // Row numbers are closed up to their rank among the rows that hold data: rows 4, 4, 7 and
        // 9 become 0, 0, 1 and 2.
        List<Integer> rows = data.stream().map(ReportData::getRowNo).distinct().sorted().collect(Collectors.toList());
        data.forEach(value -> value.setRowNo(rows.indexOf(value.getRowNo())));
        return data;
    }

    /** The value of an input cell as its type reads the file's cell; null (with an error) when it cannot be read. */
    private Object value(Sheet sheet, CacheCell cell, int row, ReportSheetBuilder builder, CacheCellMeta meta, List<String> errors) {
        String text = AbsReportFormsExportExcel.getText(sheet, row, cell.getCol());
        if (text.isEmpty()) {
            return null;
        }
        Object widget = cell.getWidgetValue();
        Object value = null;
        if (cell.getCellType() == CellTypeEnum.AMOUNT) {
            org.apache.poi.ss.usermodel.Cell source = sheet.getRow(row).getCell(cell.getCol());
            // A numeric Excel cell is taken from its double; text is accepted only as a plain
            // decimal once commas are removed, so "1,200.50" gives 1200.50, while "1.2e3" or "12%"
            // is left null.
            if (source.getCellType() == CellType.NUMERIC) {
                value = BigDecimal.valueOf(source.getNumericCellValue());
            } else if (text.replace(",", "").matches("[-+]?\\d+(\\.\\d+)?")) {
                value = new BigDecimal(text.replace(",", ""));
            }
        } else if (widget instanceof Map) {
            value = ((Map<?, ?>) widget).entrySet().stream().filter(item -> text.equals(item.getKey()) || text.equals(String.valueOf(item.getValue())))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
        } else if (widget instanceof String) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("number", "=", text).or("name", "=", text));
            // For members, the search is narrowed to the dimension of the cell's column, found
            // among the top-level column dimension nodes, and to the template dimension's member
            // scope when one is set.
            if ("fpm_member".equals(widget)) {
                Long dimId = meta.getColDimTree().getRoot().getChildren().stream().map(ReportCalcValTreeNode::getCalcVal)
                        .filter(val -> val.getCol() == cell.getCol()).map(ReportCalcVal::getDimensionId).findFirst().orElse(null);
                TemplateDim dim = builder.getDimsById().get(dimId);
                filters.add(new QFilter("dimension", "=", dimId));
                if (dim != null && !dim.getMemberScope().isEmpty()) {
                    filters.add(new QFilter("id", "in", dim.getMemberScope()));
                }
            }
            DynamicObject record = QueryServiceHelper.queryOne((String) widget, "id", filters.toArray(new QFilter[0]));
            value = record == null ? null : record.getLong("id");
        } else {
            value = text;
        }
        // The error names the sheet, the cell's Excel position built from its column and sheet
        // row, and the text that could not be read.
        if (value == null) {
            errors.add(String.format(ResManager.loadKDString("工作表%1$s单元格%2$s的值%3$s无法识别。", "ReportImportDataTask_4", "tmc-fpm-business",
                    new Object[0]), sheet.getSheetName(), ExcelUtils.xy2Pos(cell.getCol(), row), text));
        }
        return value;
    }
}
