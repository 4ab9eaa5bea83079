/*
 * Tests the mobile views of a report, a summary plan and an adjustment bill after loading three
 * data sets. The label test reads the name and modify-time texts each view sets on open. The card
 * tests click attachment_card and read back what it made: a bos_attachment row whose fFileId is a
 * file path, the workbook in that file opened through POI and read with AbsReportFormsExportExcel
 * helpers, and 'preview: ' records on the view. Later clicks are expected to reuse the earlier
 * export until the report's modify time changes.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.formplugin.FormTestCase;

/**
 * The mobile views of a report (1410), of a summary plan of two reports (1430) and of an
 * adjustment bill (1440): their labels, and the attachment card that exports the record, attaches
 * the file and previews it.
 */
class ReportMobPluginsTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("reportplan");
        load("reportmob");
    }

    private static DynamicObject[] attachments() {
        // attachedWorkbook takes the last element of this array as the file of the latest click.
        return BusinessDataServiceHelper.load("bos_attachment", "id", new QFilter[0]);
    }

    /** The workbook of the file the last attachment keeps. */
    private static Workbook attachedWorkbook() throws Exception {
        DynamicObject[] attachments = attachments();
        // fFileId holds a local path here; the workbook is built before the stream closes.
        try (InputStream in = Files.newInputStream(Paths.get(attachments[attachments.length - 1].getString("fFileId")))) {
            return WorkbookFactory.create(in);
        }
    }

    /** The texts of a body row of a sheet, from its first column. */
    private static List<String> row(Sheet sheet, int row, int cols) {
        // Row 0 is the first body row, counted from the start row the export helper finds for that
        // sheet, so header rows are never counted.
        return IntStream.range(0, cols).mapToObj(col -> AbsReportFormsExportExcel.getText(sheet, AbsReportFormsExportExcel.getBodyStartRow(sheet) + row, col))
                .collect(Collectors.toList());
    }

    /** The texts of the name and modify time labels of a mobile view of a record. */
    private List<Object> labels(String formId, long pk) {
        FormView view = open(formId, pk);
        // Opening the view is enough: both labels are set as client properties without any click.
        return Arrays.asList(view.getClientProperty("label_name", "text"), view.getClientProperty("label_modifytime", "text"));
    }

    @Test
    void labelsOfAReportASumPlanAndAnAdjustmentNameTheFileAndTheModifyTime() {
        // The name label is the export file name and the time is shown to the minute.
        assertEquals(Arrays.asList("Treasury plan 2027-01.xlsx", "2027-01-03 10:15"), labels("fpm_report_mob", 1410L));
        assertEquals(Arrays.asList("Head office plan sum 2027-01.xlsx", "2027-01-05 16:30"), labels("fpm_reportplansum_mob", 1430L));
        assertEquals(Arrays.asList("调整表详情20270106.xlsx", "2027-01-06 08:45"), labels("fpm_reportplan_adjust_mob", 1440L));
    }

    @Test
    void reportCardAttachesTheExportAndPreviewsItAgainUntilTheReportChanges() throws Exception {
        FormView view = open("fpm_report_mob", 1410L);
        session.click("attachment_card");
        // The first click makes exactly one attachment.
        DynamicObject attachment = attachments()[0];
        assertEquals("fpm_report_mob", attachment.getString("fBillType"));
        assertEquals("R-151.xlsx", attachment.getString("fAttachmentName"));
        // The stored size must equal the bytes written to disk.
        assertEquals(Files.size(Paths.get(attachment.getString("fFileId"))), attachment.getLong("fAttachmentSize"));
        try (Workbook workbook = attachedWorkbook()) {
            // Body row 2 holds Retail with a plan of 200.00 and an empty third column.
            assertEquals(Arrays.asList("Retail", "200.00", ""), row(workbook.getSheet("R-151_CNY"), 2, 3));
        }
        // The preview record carries the file name and a preview.do path with the kd_cs_ticket
        // parameter.
        assertTrue(view.getRecords().stream().anyMatch(line -> line.startsWith("preview: R-151.xlsx ")
                && line.contains("preview.do?path=") && line.contains("&kd_cs_ticket=")));
        // previewMap in the page cache is JSON that names the exported file.
        assertEquals("R-151.xlsx", JSON.parseObject(view.getPageCache().get("previewMap")).getString("fileName"));

        session.click("attachment_card");
        assertEquals(1, attachments().length);
        // A second click with the report unchanged adds no attachment but previews again, giving
        // two preview records.
        assertEquals(2, view.getRecords().stream().filter(line -> line.startsWith("preview: ")).count());

        DynamicObject report = BusinessDataServiceHelper.loadSingle(1410L, "fpm_report");
        // Moving modifytime on by 60000 ms, one minute, is enough for the next click to export
        // afresh and add a second attachment.
        report.set("modifytime", new Date(report.getDate("modifytime").getTime() + 60000));
        SaveServiceHelper.update(new DynamicObject[]{report});
        session.click("attachment_card");
        assertEquals(2, attachments().length);
    }

    @Test
    void sumPlanCardExportsItsSummaryReportTheApprovedLimitAndTheAnalysis() throws Exception {
        FormView view = open("fpm_reportplansum_mob", 1430L);
        session.click("attachment_card");
        assertTrue(view.getRecords().stream().anyMatch(line -> line.startsWith("preview: Head office plan sum 2027-01.xlsx ")));
        try (Workbook workbook = attachedWorkbook()) {
            // The summary report comes per currency, then the approved-limit report per currency,
            // then the analysis sheet.
            assertEquals(Arrays.asList("S-153_CNY", "S-153_USD", "R-154_CNY", "R-154_USD", "Retail by org"),
                    IntStream.range(0, workbook.getNumberOfSheets()).mapToObj(workbook::getSheetName).collect(Collectors.toList()));
            Sheet sum = workbook.getSheet("S-153_CNY");
            // The 数据状态 header tells the sheets apart, one value on the summary sheet and another
            // on the report sheet.
            assertEquals("内部抵消后", AbsReportFormsExportExcel.getHeaders(sum).get("数据状态"));
            // Body row 1 of the summary sheet holds Receipts with 500.00.
            assertEquals(Arrays.asList("Receipts", "500.00", ""), row(sum, 1, 3));
            assertEquals("审批额度", AbsReportFormsExportExcel.getHeaders(workbook.getSheet("R-154_CNY")).get("数据状态"));
            // The approved-limit sheet shows 450.00 for Retail.
            assertEquals(Arrays.asList("Retail", "450.00", ""), row(workbook.getSheet("R-154_CNY"), 2, 3));
            Sheet analysis = workbook.getSheet("Retail by org");
            assertEquals(Arrays.asList("", "Treasury", "New shop"), row(analysis, 0, 3));
            // The analysis sheet puts its captions across body row 0, and the Retail row holds
            // 200.00 and 300.00, one per column.
            assertEquals(Arrays.asList("Retail", "200.00", "300.00"), row(analysis, 2, 3));
        }
    }

    @Test
    void adjustmentCardExportsTheMainReportFirstWithItsAdjustedSubjects() throws Exception {
        FormView view = open("fpm_reportplan_adjust_mob", 1440L);
        session.click("attachment_card");
        assertTrue(view.getRecords().stream().anyMatch(line -> line.startsWith("preview: R-151-TZ01.xlsx ")));
        try (Workbook workbook = attachedWorkbook()) {
            Sheet main = workbook.getSheetAt(0);
            // The main report's CNY sheet comes first in the workbook.
            assertEquals("R-151_CNY", main.getSheetName());
            assertEquals(Arrays.asList("计划科目", "当前计划金额", "调整金额", "调整后金额"), row(main, 1, 4));
            // Worked row: 200.00 current plus 30.00 adjustment gives 230.00 adjusted.
            assertEquals(Arrays.asList("Retail", "200.00", "30.00", "230.00"), row(main, 2, 4));
            // Row 3 starts empty, so only the adjusted subject is listed.
            assertEquals("", row(main, 3, 1).get(0));
        }
    }

    @Test
    void anEffectiveSumPlanShowsNoApprovedAmounts() throws Exception {
        DynamicObject sumPlan = BusinessDataServiceHelper.loadSingle(1430L, "fpm_reportplansum");
        // planstatus 1 makes the plan effective.
        sumPlan.set("planstatus", "1");
        SaveServiceHelper.update(new DynamicObject[]{sumPlan});
        open("fpm_reportplansum_mob", 1430L);
        session.click("attachment_card");
        try (Workbook workbook = attachedWorkbook()) {
            // With the plan effective, both approved-limit sheets are left out: 5 sheets drop to
            // 3, with the analysis last.
            assertEquals(3, workbook.getNumberOfSheets());
            assertEquals("Retail by org", workbook.getSheetName(2));
        }
    }
}
