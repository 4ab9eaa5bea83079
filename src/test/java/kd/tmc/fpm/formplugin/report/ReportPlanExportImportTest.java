/*
 * Tests the export, template export and import operations of the plan report sheet, plus its
 * workflow view. Files the sheet offers for download are located through its records, opened with
 * Apache POI, and read through the AbsReportFormsExportExcel helpers for headers and body cells.
 * An import opens the importreport dialog, uploads a file to its attachment panel and confirms.
 * The result is then read from the sheet's records, its spread text or the stored report.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.formplugin.FormTestCase;

/** Export, template export, import and the workflow view of the plan report sheet (reports 44 fixed, 41 detail). */
class ReportPlanExportImportTest extends FormTestCase {

    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards, so hand-made files
     * never leak between tests.
     */
    @TempDir
    Path folder;

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("reportplan");
    }

    private FormView sheet(long reportId) {
        return open("fpm_report", reportId);
    }

    /** Runs an operation of the sheet and gives the path of the file it offered for download. */
    private Path download(FormView sheet, String op) {
        session.op(op);
        List<String> records = sheet.getRecords();
        // The last download record is taken because one sheet may have offered several files
        // during a test; orElseThrow fails the test with an AssertionError when the operation
        // offered none.
        String last = records.stream().filter(line -> line.startsWith("download: ")).reduce((a, b) -> b).orElseThrow(AssertionError::new);
        return Paths.get(last.substring("download: ".length()));
    }

    /**
     * The input stream is closed as soon as the workbook is built; callers close the workbook
     * themselves with try-with-resources.
     */
    private static Workbook workbook(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            return WorkbookFactory.create(in);
        }
    }

    /** The text of a body cell of a sheet (rows and columns of the report sheet). */
    private static String body(Sheet sheet, int row, int col) {
        // Rows count from the first body row that getBodyStartRow finds, so row 2 is the third
        // body row whatever the height of the header block.
        return AbsReportFormsExportExcel.getText(sheet, AbsReportFormsExportExcel.getBodyStartRow(sheet) + row, col);
    }

    /** Imports a file into the sheet through the import dialog and its job. */
    private void importFile(Path file) {
        session.op("importreport");
        session.current().upload("attachmentpanel", file);
        session.op("confirm");
    }

    @Test
    void viewflowworkShowsTheWorkflowEnginesError() {
        // The host has no workflow engine, so viewflowwork only records the engine's error on the
        // sheet.
        FormView sheet = sheet(44L);
        session.op("viewflowwork");
        assertTrue(sheet.getRecords().contains("error: 工作流引擎未配置。"));
    }

    @Test
    void exportexcelDownloadsASheetOfEachPageWithItsHeaderAndValues() throws Exception {
        // Report 44 has one page per currency, so the file holds one worksheet per page, named
        // bill number, underscore and currency, with CNY first.
        Path file = download(sheet(44L), "exportexcel");
        assertEquals("R-004.xlsx", file.getFileName().toString());
        try (Workbook workbook = workbook(file)) {
            assertEquals("R-004_CNY", workbook.getSheetAt(0).getSheetName());
            assertEquals("R-004_USD", workbook.getSheetAt(1).getSheetName());
            Map<String, String> headers = AbsReportFormsExportExcel.getHeaders(workbook.getSheetAt(1));
            assertEquals("R-004", headers.get("单据编号"));
            assertEquals("Dollar", headers.get("币种"));
            assertEquals("Retail", body(workbook.getSheetAt(0), 2, 0));
            assertEquals("100.00", body(workbook.getSheetAt(0), 2, 1));
            assertEquals("10.00", body(workbook.getSheetAt(1), 2, 1));
        }
        DynamicObject report = BusinessDataServiceHelper.loadSingle(44L, "fpm_report");
        // A long bill number tests sheet naming. The first name is cut to 31 characters, the limit
        // Excel sets on sheet names. The second would then be the same name, so it is cut further
        // to fit a "(2)" suffix within the same 31.
        report.set("billno", "R-004-OF-THE-NORTH-REGION-2027-01");
        SaveServiceHelper.save(new DynamicObject[]{report});
        try (Workbook workbook = workbook(download(sheet(44L), "exportexcel"))) {
            assertEquals("R-004-OF-THE-NORTH-REGION-2027-", workbook.getSheetAt(0).getSheetName());
            assertEquals("R-004-OF-THE-NORTH-REGION-20(2)", workbook.getSheetAt(1).getSheetName());
        }
    }

    @Test
    void exporttplRunsItsJobAndDownloadsTheEmptyLayout() throws Exception {
        FormView sheet = sheet(41L);
        Path file = download(sheet, "exporttpl");
        // The template export runs as a job whose name the sheet records; the detail layout keeps
        // the subject header in body row 1 but leaves the data cells of row 5 empty.
        assertTrue(sheet.getRecords().contains("job: 执行模板导出调度任务"));
        try (Workbook workbook = workbook(file)) {
            Sheet detail = workbook.getSheet("R-002");
            assertEquals("计划科目", body(detail, 1, 0));
            assertEquals("", body(detail, 5, 0));
            assertEquals("", body(detail, 5, 5));
        }
    }

    @Test
    void importreportReadsAnExportedFileBackIntoTheReport() {
        FormView sheet = sheet(44L);
        Path file = download(sheet, "exportexcel");
        // The cell is changed to 999 and saved, then the file exported before the change is
        // imported. Reading "100" back, not "100.00", shows the imported value replaced the stored
        // one.
        session.spread("updateValue", JSON.parseArray("[{\"r\": 2, \"c\": 1, \"v\": \"999\"}]"));
        session.op("save");
        importFile(file);
        assertTrue(sheet.getRecords().contains("success: 导入成功。"));
        assertEquals("100", sheet.getSpread("spreadap").getText(2, 1));
    }

    @Test
    void importOfADetailSheetReadsLookupsDropDownsAndTextsAndEmptiesRows() {
        FormView sheet = sheet(41L);
        Path file = download(sheet, "exportexcel");
        // Importing the empty template first clears row 5, so whatever row 5 holds after the
        // second import must come from the earlier export.
        importFile(download(sheet, "exporttpl"));
        assertEquals("", sheet.getSpread("spreadap").getText(5, 0));
        importFile(file);
        // Columns 0 to 6 of row 5 cover a lookup, a drop-down, plain texts and two amounts, and
        // row 6 checks a second lookup value.
        assertEquals(Arrays.asList("Retail", "流入", "Yuan", "ACME", "bank", "40", "60"),
                Arrays.asList(0, 1, 2, 3, 4, 5, 6).stream().map(col -> sheet.getSpread("spreadap").getText(5, col)).collect(Collectors.toList()));
        assertEquals("Supplier B", sheet.getSpread("spreadap").getText(6, 3));
    }

    @Test
    void importDialogWantsOneExcelFile() throws Exception {
        sheet(44L);
        session.op("importreport");
        FormView dialog = session.current();
        // Confirming with no file and then with a .txt file each adds one tip, in that order, to
        // the dialog's records rather than the sheet's.
        session.op("confirm");
        Path text = Files.write(folder.resolve("plan.txt"), new byte[0]);
        dialog.upload("attachmentpanel", text);
        session.op("confirm");
        assertEquals(Arrays.asList("tip: 请上传一个导入文件。", "tip: 请上传Excel文件（.xlsx）。"),
                dialog.getRecords().stream().filter(line -> line.startsWith("tip: ")).collect(Collectors.toList()));
    }

    @Test
    void importRefusesUnreadableCellsOtherReportsAndSubmittedReports() throws Exception {
        FormView fixed = sheet(44L);
        Path file = download(fixed, "exportexcel");
        Path wrong = folder.resolve("wrong.xlsx");
        try (Workbook workbook = workbook(file); OutputStream out = Files.newOutputStream(wrong)) {
            Sheet cny = workbook.getSheetAt(0);
            // Text is written into body row 2, column 1 of the CNY sheet. The error names that
            // cell B9, so the body starts at index 6 and 6 + 2 = 8 is the ninth row. The job fails
            // on that value and the stored row keeps its amount of 100 and its three dimension
            // members.
            cny.getRow(AbsReportFormsExportExcel.getBodyStartRow(cny) + 2).getCell(1).setCellValue("abc");
            workbook.write(out);
        }
        importFile(wrong);
        assertTrue(fixed.getRecords().contains("error: 执行导入数据任务异常：工作表R-004_CNY单元格B9的值abc无法识别。"));
        assertTrue(BusinessDataServiceHelper.loadSingle(44L, "fpm_report").getDynamicObjectCollection("maindimentry").stream()
                .anyMatch(row -> row.getString("dimvalues").contains("\"75\":85") && row.getString("dimvalues").contains("\"73\":87")
                        && row.getString("dimvalues").contains("\"74\":96") && new BigDecimal("100").compareTo(row.getBigDecimal("planamt")) == 0));
        session.close(null);

        FormView detail = sheet(41L);
        // The fixed report's file has no worksheet for R-002, so importing it into detail report
        // 41 fails with that message.
        importFile(file);
        assertTrue(detail.getRecords().contains("error: 执行导入数据任务异常：导入文件中没有计划编制表R-002的数据。"));
        session.close(null);

        // Report 42 is opened straight in the write page so it can export, but as a submitted
        // report it refuses the import of its own file.
        Map<String, Object> params = new HashMap<>();
        params.put("report_id", 42L);
        params.put("pageType", "write");
        session.open("fpm_reportplan", null, params);
        FormView submitted = session.current();
        importFile(download(submitted, "exportexcel"));
        assertTrue(submitted.getRecords().contains("error: 执行导入数据任务异常：计划编制表R-003不是暂存状态，不能导入数据。"));
    }
}
