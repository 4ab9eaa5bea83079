/*
 * Works the fpm_plansummary form for body system 1600. It covers the form's defaulting and
 * clearing of dependent fields, its F7 lookups, and a search that fills the spreadap spreadsheet
 * with amounts summed per shop and month. summary opens the form and picks system 1600. searched
 * is static and takes a Session, so it can run with any session; it also picks both shops and both
 * months, then searches. text reads a field as text, and recorded looks for a whole line among the
 * form's records, which hold client calls, messages and downloads. Each step acts on the form the
 * earlier steps left open, so the order of set, search and op calls matters.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Session;
import host.Spread;
import host.Values;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.formplugin.FormTestCase;

/**
 * The plan summary (fpm_plansummary) of body system 1600: North (1611) and South shop (1612) in
 * 2026-11 (1621) and 2026-12 (1622).
 */
class ReportPlanSummaryPluginTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("plansummary");
    }

    private FormView summary() {
        // The form opens with no record id; choosing system 1600 afterwards is what fills the
        // dependent fields checked by the tests.
        FormView form = open("fpm_plansummary", null);
        session.set("bodysystem", 1600L, 0);
        return form;
    }

    private FormView searched() {
        return searched(session);
    }

    /** The summary of both shops in both months. */
    static FormView searched(Session session) {
        // The form is opened through the given session with an empty parameter map, so this helper
        // does not use the test's own open.
        session.open("fpm_plansummary", null, Collections.emptyMap());
        session.set("bodysystem", 1600L, 0);
        session.set("org", Arrays.asList(1611L, 1612L), 0);
        session.set("period", Arrays.asList(1621L, 1622L), 0);
        session.search();
        // After the search, the session's current form is the searched summary.
        return session.current();
    }

    static String text(FormView form, String key) {
        // Base data reads as "#id number name" and a multi-select reads as a bracketed id list,
        // such as "[1622]".
        return Values.text(form.getModel().getValue(key));
    }

    static boolean recorded(FormView form, String line) {
        // This matches a whole record line, not a substring.
        return form.getRecords().contains(line);
    }

    @Test
    void opensOnTheDefaultSystemAndRemembersTheOneChosen() {
        FormView form = open("fpm_plansummary", null);
        // Before any system has been chosen, the form opens on system 10 and the spreadsheet has
        // no menu items.
        assertEquals("#10 SYS-1 Group plan", text(form, "bodysystem"));
        assertEquals(Collections.emptyList(), form.getSpread("spreadap").getMenuItems());
        session.set("bodysystem", 1600L, 0);
        // Choosing 1600 sets dimtype Org, report type 1650, its latest period 1622 and currency
        // 1641.
        assertEquals("Org", text(form, "dimtype"));
        assertEquals("#1650 RT-S Monthly summary", text(form, "reporttype"));
        assertEquals("[1622]", text(form, "period"));
        assertEquals("#1641 CNY Yuan", text(form, "reportcurrency"));
        // The first custom member gets its caption on the client, and the second stays hidden.
        assertTrue(recorded(form, "client: custommember1.caption=项目"));
        assertFalse(form.isVisible("custommember2"));
        // After the close, a new open starts on 1600, the system chosen last.
        session.close(null);
        assertEquals("#1600 SYS-6 Retail plan", text(open("fpm_plansummary", null), "bodysystem"));
    }

    @Test
    void lookupsKeepToTheSystemTheUserAndTheFlow() {
        summary();
        // Each lookup returns the ids it offers, in order.
        assertEquals(Arrays.asList(9L, 10L, 11L, 1600L), lookup("bodysystem"));
        assertEquals(Arrays.asList(1610L, 1611L, 1612L), lookup("org"));
        assertEquals(Arrays.asList(1621L, 1622L), lookup("period"));
        session.set("flow", "2", 0);
        // With flow 2, only subject 1633 is offered.
        assertEquals(Collections.singletonList(1633L), lookup("subjects"));
        session.set("reporttype", null, 0);
        // With no report type, the period lookup throws KDBizException and nothing opens.
        assertEquals("请先选择编报类型。", assertThrows(KDBizException.class, () -> session.f7("period", 0)).getMessage());
    }

    @Test
    void systemChangeClearsTheFieldsHangingOnIt() {
        FormView form = summary();
        session.set("org", Collections.singletonList(1611L), 0);
        session.set("flow", "1", 0);
        // Switching to system 10 empties org, resets flow to 0 and plan version to new, and
        // defaults report type 50.
        session.set("bodysystem", 10L, 0);
        assertEquals("[]", text(form, "org"));
        assertEquals("0", text(form, "flow"));
        assertEquals("new", text(form, "plannversion"));
        assertEquals("#50 RT-M1 Monthly plan", text(form, "reporttype"));
    }

    @Test
    void dimensionTypeChangeOffersTheFlowsAgain() {
        FormView form = summary();
        session.set("flow", "1", 0);
        // Changing the dimension type resets flow to 0 and sends the three flow options to the
        // client again, with the value 0 last.
        session.set("dimtype", "Project", 0);
        assertEquals("0", text(form, "flow"));
        assertTrue(recorded(form, "client: flow.comboItems=[{\"caption\":{\"zh_CN\":\"流入\"},\"value\":\"1\"}, "
                + "{\"caption\":{\"zh_CN\":\"流出\"},\"value\":\"2\"}, {\"caption\":{\"zh_CN\":\"不限\"},\"value\":\"0\"}]"));
    }

    @Test
    void reportTypeChangeTakesItsLatestStartedPeriodAndNeedsASystem() {
        FormView form = summary();
        session.set("period", Collections.singletonList(1621L), 0);
        session.set("reporttype", null, 0);
        // Setting 1650 again replaces the chosen period 1621 with 1622.
        session.set("reporttype", 1650L, 0);
        assertEquals("[1622]", text(form, "period"));
        // With no system chosen, setting any report type throws KDBizException.
        session.set("bodysystem", null, 0);
        assertEquals("请先选择资金计划体系。", assertThrows(KDBizException.class, () -> session.set("reporttype", 50L, 0)).getMessage());
    }

    @Test
    void flowChangeKeepsTheSubjectsOfThatFlow() {
        FormView form = summary();
        session.set("subjects", Arrays.asList(1631L, 1633L), 0);
        // Flow 1 keeps 1631 out of {1631, 1633}. Flow 2 then drops 1631, and because 1633 is
        // already gone, the list ends empty.
        session.set("flow", "1", 0);
        assertEquals("[1631]", text(form, "subjects"));
        session.set("flow", "2", 0);
        assertEquals("[]", text(form, "subjects"));
    }

    @Test
    void searchSumsTheShopsByMonthIntoALockedSheet() {
        FormView form = searched();
        Spread spread = form.getSpread("spreadap");
        // The sheet is locked. Row 0 holds a shop header above every two month columns (North at
        // column 1, South at column 3), and row 1 holds the months, with 2026-12 at column 2.
        assertTrue(spread.isLocked("Sheet1"));
        assertEquals(Arrays.asList("North shop", "South shop"), Arrays.asList(spread.getText(0, 1), spread.getText(0, 3)));
        assertEquals("2026-12", spread.getText(1, 2));
        // Receipts read North 100 and 200, then South 100 and 120.
        assertEquals(Arrays.asList("Receipts", "100", "200", "100", "120"), Arrays.asList(spread.getText(2, 0), spread.getText(2, 1),
                spread.getText(2, 2), spread.getText(2, 3), spread.getText(2, 4)));
        assertEquals("70", spread.getText(5, 2));
        // The search also fills the amount unit, the rate table and the rate date.
        assertEquals("yuan", text(form, "amountunit"));
        assertEquals("#6 RATE-1 Daily rates", text(form, "exratetable"));
        assertEquals("2026-12-01 00:00:00", text(form, "exchangeratedate"));
        assertTrue(form.isVisible("exportexcel"));
        // With subjects narrowed to 1630, the sheet is laid out again: Rents lands in row 4 with
        // 50 under South shop's first month.
        session.set("subjects", Collections.singletonList(1630L), 0);
        session.search();
        assertEquals(Arrays.asList("Receipts", "100", "Rents", "50"), Arrays.asList(spread.getText(2, 0), spread.getText(2, 1),
                spread.getText(4, 0), spread.getText(4, 3)));
        // With org cleared, the search fails its required-field check, and the error is the newest
        // record.
        session.set("org", null, 0);
        session.search();
        assertEquals("error: 请填写必录项。", form.getRecords().get(form.getRecords().size() - 1));
    }

    @Test
    void refreshSearchesAgainWithTheDetailPeriods() {
        FormView form = searched();
        // Including detail report types and refreshing makes cell (3,2) read 230.
        session.set("containdetailreporttype", true, 0);
        session.op("refresh");
        assertEquals("230", form.getSpread("spreadap").getText(3, 2));
    }

    @Test
    void amountUnitChangeSearchesAgainInThatUnit() {
        FormView form = searched();
        // Changing the unit alone searches again. 0.2 thousand at (3,2) is 200 yuan, and 0.01
        // ten-thousand at (2,3) is South shop's 100.
        session.set("amountunit", "thousand", 0);
        assertEquals("0.2", form.getSpread("spreadap").getText(3, 2));
        session.set("amountunit", "tenthousand", 0);
        assertEquals("0.01", form.getSpread("spreadap").getText(2, 3));
    }

    @Test
    void exportOffersTheLastSearchAsAFile() throws Exception {
        FormView form = searched();
        session.set("amountunit", "tenthousand", 0);
        session.op("exportexcel");
        // The newest record is "download: " followed by a path; substring(10) drops that
        // ten-character prefix.
        String file = form.getRecords().get(form.getRecords().size() - 1);
        assertTrue(file.startsWith("download: ") && file.endsWith("计划汇总表.xlsx"));
        try (Workbook workbook = WorkbookFactory.create(Files.newInputStream(Paths.get(file.substring(10))))) {
            // The exported sheet's header carries the unit chosen before the export.
            assertEquals("万元", AbsReportFormsExportExcel.getHeaders(workbook.getSheetAt(0)).get("金额单位"));
        }
    }

    @Test
    void printAndEmptyRowsOfTheProjectSummary() {
        FormView form = summary();
        // In a project summary, the columns come from custom member 1652, so the first header is
        // Online.
        session.set("dimtype", "Project", 0);
        session.set("custommember1", Collections.singletonList(1652L), 0);
        session.set("org", Arrays.asList(1611L, 1612L), 0);
        session.search();
        assertEquals("Online", form.getSpread("spreadap").getText(0, 1));
        // Row 3 is empty, so hideemptyrow hides it and showemptyrow shows it again.
        session.op("hideemptyrow");
        assertTrue(form.getSpread("spreadap").isRowHidden(3));
        session.op("showemptyrow");
        assertFalse(form.getSpread("spreadap").isRowHidden(3));
        // Print records a client print call on spreadap with no arguments.
        session.op("print");
        assertTrue(recorded(form, "client: spreadap.print []"));
    }

    @Test
    void closingForgetsTheSheetSize() {
        FormView form = searched();
        // The cache reference is kept so it can still be read after the form closes.
        IPageCache cache = form.getPageCache();
        // The search stores the sheet size (maxrow 5 here), and closing removes both maxrow and
        // maxcol.
        assertEquals("5", cache.get("maxrow"));
        session.close(null);
        assertNull(cache.get("maxrow"));
        assertNull(cache.get("maxcol"));
    }
}
