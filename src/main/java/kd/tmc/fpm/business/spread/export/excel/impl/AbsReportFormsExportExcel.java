package kd.tmc.fpm.business.spread.export.excel.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.spread.export.IReportFormsExport;
import kd.tmc.fpm.common.utils.GlobalIdUtil;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Exports report sheets to an Excel (.xlsx) file in the host's temporary file cache. A subclass
 * gives only its data: the file name and its sheets, each an {@link ExportSheet} with a title,
 * header lines (label and value) and the cells of a book. Each sheet of the file has the title in
 * its first row, a header line a row below, an empty row, then the book's cells where the book has
 * them, shifted down by the rows above ({@link #getBodyStartRow}); the book's hidden rows stay
 * hidden. Header cells (locked) are bold on grey, amounts have two decimals, totals are bold.
 */
public abstract class AbsReportFormsExportExcel implements IReportFormsExport {

    /** How long the host keeps the file, in seconds. */
    private static final int FILE_TIMEOUT = 7200;
    private static final int MAX_COLUMN_CHARS = 60;
    private static final String FILE_TYPE = "xlsx";

    /** One sheet of the file: its name, its title, the header lines and the cells below them. */
    public static class ExportSheet {
        private final String name;
        private final String title;
        private final Map<String, Object> headers = new LinkedHashMap<>();
        private final List<Cell> cells = new ArrayList<>();
        private final Set<Integer> hiddenRows = new TreeSet<>();

        public ExportSheet(String name, String title) {
            this.name = name;
            this.title = title;
        }

        /** A header line above the body: its label and its value. */
        public ExportSheet addHeader(String label, Object value) {
            headers.put(label, value);
            return this;
        }

        /** The body: the cells of the book's sheet and the rows it keeps hidden. */
        public ExportSheet setBook(Book book) {
            cells.addAll(book.getSheet().getCellList());
            hiddenRows.addAll(book.getSheet().getHiddenRows());
            return this;
        }
    }

    /** The name of the file, without its extension; asked after {@link #getSheets}. */
    protected abstract String getFileName();

    /** The sheets to write, in order; a KDBizException tells the person why there are none. */
    protected abstract List<ExportSheet> getSheets();

    /** Whether the export worked, with the url of the file, or the error. */
    @Override
    public Tuple<Boolean, String> export() {
        try {
            List<ExportSheet> sheets = getSheets();
            if (sheets.isEmpty()) {
                return new Tuple<>(false, noDataMessage());
            }
            return new Tuple<>(true, write(sheets));
        } catch (KDBizException e) {
            return new Tuple<>(false, e.getMessage());
        }
    }

    /**
     * Writes the file to the host's temporary files, as a file uploaded there, for a view that
     * attaches it: its url, name, uid, size (bytes) and type (extension).
     */
    public Map<String, Object> uploadFileToCache() {
        List<ExportSheet> sheets = getSheets();
        if (sheets.isEmpty()) {
            throw new KDBizException(noDataMessage());
        }
        String url = write(sheets);
        Map<String, Object> file = new HashMap<>();
        file.put("url", url);
        file.put("name", getFileName() + "." + FILE_TYPE);
        file.put("uid", GlobalIdUtil.genStringId());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            file.put("size", (long) IOUtils.toByteArray(in).length);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        file.put("type", FILE_TYPE);
        return file;
    }

    private static String noDataMessage() {
        return ResManager.loadKDString("没有可导出的数据", "AbsReportFormsExportExcel_0", "tmc-fpm-business", new Object[0]);
    }

    private String write(List<ExportSheet> sheets) {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Styles styles = new Styles(workbook);
            Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (ExportSheet sheet : sheets) {
                String base = WorkbookUtil.createSafeSheetName(sheet.name);
                String name = base;
                for (int n = 2; !names.add(name); n++) {
                    String suffix = "(" + n + ")";
                    name = base.substring(0, Math.min(base.length(), Workbook.MAX_SENSITIVE_SHEET_NAME_LEN - suffix.length())) + suffix;
                }
                writeSheet(workbook.createSheet(name), sheet, styles);
            }
            workbook.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(getFileName() + ".xlsx", new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private void writeSheet(Sheet target, ExportSheet sheet, Styles styles) {
        Map<Integer, Integer> widths = new HashMap<>();
        org.apache.poi.ss.usermodel.Cell title = target.createRow(0).createCell(0);
        title.setCellValue(sheet.title);
        title.setCellStyle(styles.title);
        int rowNo = 1;
        for (Map.Entry<String, Object> header : sheet.headers.entrySet()) {
            Row row = target.createRow(rowNo++);
            row.createCell(0).setCellValue(header.getKey());
            row.getCell(0).setCellStyle(styles.label);
            row.createCell(1).setCellValue(header.getValue() == null ? "" : header.getValue().toString());
            widths.merge(0, header.getKey().length(), Math::max);
        }
        int offset = rowNo + 1;
        for (Cell cell : sheet.cells) {
            Row row = target.getRow(cell.getRow() + offset);
            if (row == null) {
                row = target.createRow(cell.getRow() + offset);
                if (sheet.hiddenRows.contains(cell.getRow())) {
                    row.setZeroHeight(true);
                }
            }
            org.apache.poi.ss.usermodel.Cell written = row.createCell(cell.getCol());
            boolean amount = cell.getCellType() == CellTypeEnum.AMOUNT;
            if (amount && cell.getValue() != null) {
                written.setCellValue(new BigDecimal(cell.getValue().toString()).doubleValue());
            } else if (!amount) {
                Object text = cell.getDisplayValue() != null ? cell.getDisplayValue() : cell.getValue();
                written.setCellValue(text == null ? "" : text.toString());
                widths.merge(cell.getCol(), written.getStringCellValue().length(), Math::max);
            }
            written.setCellStyle(amount ? (cell.isSummary() ? styles.total : styles.amount) : cell.isLocked() ? styles.head : styles.text);
        }
        widths.forEach((col, chars) -> target.setColumnWidth(col, Math.min(MAX_COLUMN_CHARS, Math.max(14, chars * 2 + 2)) * 256));
    }

    /**
     * The first row of the body of a sheet written by this class: the row after the first empty
     * row below the title.
     */
    public static int getBodyStartRow(Sheet sheet) {
        int row = 1;
        while (!getText(sheet, row, 0).isEmpty()) {
            row++;
        }
        return row + 1;
    }

    /** The header lines of a sheet written by this class: label to value. */
    public static Map<String, String> getHeaders(Sheet sheet) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (int row = 1; row < getBodyStartRow(sheet) - 1; row++) {
            headers.put(getText(sheet, row, 0), getText(sheet, row, 1));
        }
        return headers;
    }

    /** The text a cell shows, trimmed; empty for none. */
    public static String getText(Sheet sheet, int row, int col) {
        Row line = sheet.getRow(row);
        return line == null || line.getCell(col) == null ? "" : new DataFormatter().formatCellValue(line.getCell(col)).trim();
    }

    /** The cell styles of a workbook. */
    private static final class Styles {
        private final CellStyle title;
        private final CellStyle label;
        private final CellStyle head;
        private final CellStyle text;
        private final CellStyle amount;
        private final CellStyle total;

        private Styles(Workbook workbook) {
            Font bold = workbook.createFont();
            bold.setBold(true);
            Font big = workbook.createFont();
            big.setBold(true);
            big.setFontHeightInPoints((short) 14);
            title = workbook.createCellStyle();
            title.setFont(big);
            label = workbook.createCellStyle();
            label.setFont(bold);
            text = bordered(workbook);
            head = bordered(workbook);
            head.setFont(bold);
            head.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            head.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            amount = bordered(workbook);
            amount.setDataFormat(workbook.createDataFormat().getFormat("#,##0.00"));
            total = bordered(workbook);
            total.cloneStyleFrom(amount);
            total.setFont(bold);
        }

        private static CellStyle bordered(Workbook workbook) {
            CellStyle style = workbook.createCellStyle();
            style.setBorderTop(BorderStyle.THIN);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.THIN);
            style.setBorderRight(BorderStyle.THIN);
            return style;
        }
    }
}
