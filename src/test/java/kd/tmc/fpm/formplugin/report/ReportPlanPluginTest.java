/*
 * Exercises the plan report sheet through the test session. Each test opens a report by id and
 * drives it with session calls: cell edits sent as spread updateValue events, operations, field
 * sets, clicks and confirm answers. It then checks the spread, the model, the page cache or the
 * view's recorded client lines. The cell helper sends to the session without naming a view, so
 * each edit goes to whichever sheet the session currently shows. Tests that open a second sheet
 * close the first with session.close beforehand.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FormView;
import host.Spread;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.formplugin.FormTestCase;

/** The plan report sheet (fpm_reportplan) opened from reports 44 (fixed) and 41 (detail). */
class ReportPlanPluginTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        // Both fixture sets are loaded before every test, so reports 41, 42 and 44 and their
        // members are present in each test.
        load("fpm");
        load("reportplan");
    }

    /**
     * Opens the stored report by id in form fpm_report. Tests that need extra params such as
     * pageType open fpm_reportplan with a report_id param instead.
     */
    private FormView sheet(long reportId) {
        return open("fpm_report", reportId);
    }

    private static Spread spread(FormView sheet) {
        return sheet.getSpread("spreadap");
    }

    /**
     * Builds the single-cell payload of the updateValue event with a 0-based row and column. For
     * example, cell(2, 2, ...) edits the cell the sheet names C3 in its messages: row 2 becomes 3
     * and column 2 becomes C.
     */
    private void cell(int row, int col, Object value) {
        Map<String, Object> cell = new LinkedHashMap<>();
        cell.put("r", row);
        cell.put("c", col);
        cell.put("v", value);
        session.spread("updateValue", Collections.singletonList(cell));
    }

    /**
     * Matches a whole record line of the form "kind: text", so an expected message must agree
     * character for character.
     */
    private static boolean recorded(FormView view, String line) {
        return view.getRecords().contains(line);
    }

    @Test
    void fixedReportOpensWithHeaderPageMemberAndSheet() {
        FormView sheet = sheet(44L);
        // The report id reaches the model as the string "44", not as a number.
        assertEquals("44", sheet.getModel().getValue("reportid"));
        assertEquals("A", sheet.getModel().getValue("billstatus"));
        assertEquals("view", sheet.getPageCache().get("pageType"));
        // Member 96 is the page dimension member the fixed report opens on.
        assertEquals(96L, sheet.getModel().getDataEntity().getLong("pagedim1.id"));
        assertEquals("币种：", sheet.getClientProperty("pagedim1", "caption").toString());
        Spread spread = spread(sheet);
        assertEquals(Arrays.asList("pasteall", "clearcontents", "linksearchsubreportrecord", "linksearchexecrecord", "linksearchinoutcollect"),
                spread.getMenuItems());
        assertEquals(Arrays.asList("单据状态：暂存", "计划状态：未生效"), spread.getStatusBar());
        assertEquals("Receipts", spread.getText(1, 0));
        assertEquals("100", spread.getText(1, 1));
        // B2 is locked because it is derived from the rows below. The later edit of B3 to 150
        // turns it into 150, while B3 itself stays editable.
        assertTrue(spread.getCell(1, 1).isLocked());
        assertFalse(spread.getCell(2, 1).isLocked());
        // Save is hidden because the sheet opens as a view page, as the pageType cache entry above
        // shows.
        assertFalse(sheet.isVisible("save"));
    }

    @Test
    void detailReportHidesItsMetaRowAndTotalsByFlowWithFormulas() {
        FormView sheet = sheet(41L);
        Spread spread = spread(sheet);
        // Row 0 of the detail report is a meta row, so it is hidden.
        assertTrue(spread.isRowHidden(0));
        assertEquals("流入合计", spread.getText(2, 0));
        assertEquals("40", spread.getText(2, 5));
        assertEquals("25", spread.getText(4, 5));
        // Shows that the 40 in F3 is a live SUMIF over rows 6 to 11, selected by the code in
        // column B, rather than a typed value.
        assertTrue(spread.lines().stream().anyMatch(line -> line.contains("F3=40 (=SUMIF($B$6:$B$11,-101,F6:F11))#")));
        assertEquals(Arrays.asList("pasteall", "clearcontents", "deleterows", "linksearchinoutcollect"), spread.getMenuItems());
        assertFalse(sheet.isVisible("dataverify"));
    }

    @Test
    void submittedReportHidesPasteDeleteAndClear() {
        // Compared with report 44, submitted report 42 keeps only the link-search items; paste and
        // clear are gone.
        assertEquals(Arrays.asList("linksearchsubreportrecord", "linksearchexecrecord", "linksearchinoutcollect"), spread(sheet(42L)).getMenuItems());
    }

    @Test
    void missingReportIsRefused() {
        // Report 999 is not in the loaded data, so opening it fails with a business exception
        // saying the sheet has been deleted.
        KDBizException error = assertThrows(KDBizException.class,
                () -> session.open("fpm_reportplan", null, Collections.singletonMap("report_id", 999L)));
        assertEquals("当前编制表已被删除。", error.getMessage());
    }

    @Test
    void pageAndFilterLookupsOfferTheTemplatesMembers() {
        sheet(44L);
        // Each lookup returns member ids in list order, so the expected lists also fix that order.
        assertEquals(Arrays.asList(96L, 301L), lookup("pagedim1"));
        assertEquals(Arrays.asList(84L, 85L, 86L, 302L), lookup("filter_row_01"));
        assertEquals(Arrays.asList(87L, 88L), lookup("filter_col_01"));
        assertEquals("计划科目：", session.current().getClientProperty("filter_row_01", "caption").toString());
    }

    @Test
    void buttonsFollowTheBillStatusOnAWritePage() {
        Map<String, Object> params = new HashMap<>();
        params.put("report_id", 44L);
        // On a write page the buttons follow the bill status rather than the view-only layout.
        params.put("pageType", "write");
        session.open("fpm_reportplan", null, params);
        FormView saved = session.current();
        assertTrue(saved.isVisible("submit"));
        assertTrue(saved.isVisible("dataverify"));
        assertFalse(saved.isVisible("innertradepool"));

        // The same params map is reused with submitted report 42. Its sheet is locked and only the
        // audit path stays open.
        params.put("report_id", 42L);
        session.open("fpm_reportplan", null, params);
        FormView submitted = session.current();
        assertTrue(spread(submitted).isLocked("Sheet1"));
        assertTrue(submitted.isEnabled("audit"));
        assertFalse(submitted.isVisible("save"));
    }

    @Test
    void sideEntriesListAdjustmentsAndBiasAnalysesOrHideTheirPanels() {
        // Report 44 has one adjustment and two bias analyses in its side entries. Detail report 41
        // has none, so its two panels are hidden.
        FormView fixed = sheet(44L);
        assertEquals("ADJ-350", fixed.getModel().getValue("changeno", 0));
        assertEquals("EB-340", fixed.getModel().getValue("execbiasanalysno1", 0));
        assertEquals("EB-341", fixed.getModel().getValue("execbiasanalysno", 0));
        session.close(null);
        FormView detail = sheet(41L);
        assertFalse(detail.isVisible("flexpanelap2"));
        assertFalse(detail.isVisible("flexpanelap211"));
    }

    @Test
    void closingTheSheetReleasesItsReport() {
        FormView sheet = sheet(44L);
        session.close(null);
        // Closing removes the report data manager entry from the page cache, which the closed view
        // still lets the test read.
        assertNull(sheet.getPageCache().get("reportdatamanager_cache"));
    }

    @Test
    void editedCellsUpdateTheirTotalsOutOfRangeIsRevertedAndSavedValuesReopen() {
        // B3 set to 150 raises total B2 from 100 to 150. The out-of-range value in C3 is refused
        // with a tip and the cell keeps 120. The edit at row 40, column 40 lies outside the sheet
        // and changes nothing shown. After saving and reopening, B2 still reads 150.
        FormView sheet = sheet(44L);
        cell(2, 1, "150");
        cell(2, 2, "20000000000000");
        cell(40, 40, "1");
        assertEquals("150", spread(sheet).getText(1, 1));
        assertEquals("120", spread(sheet).getText(2, 2));
        assertTrue(recorded(sheet, "tip: 当前单元格【C3】填入的数值20000000000000超出范围，请重新录入。"));
        session.op("save");
        assertTrue(recorded(sheet, "success: 保存成功。"));
        session.close(null);
        assertEquals("150", spread(sheet(44L)).getText(1, 1));
    }

    @Test
    void submitUnsubmitAuditAndUnauditMoveTheStatusAndLockTheSheet() {
        // Walks the status: A goes to B on submit, which also locks Sheet1, and back again on
        // unsubmit. Submit then audit stores C. Unaudit returns the model straight to A, so a
        // second unaudit is rejected because the report is no longer audited.
        FormView sheet = sheet(44L);
        session.op("submit");
        assertEquals("B", BusinessDataServiceHelper.loadSingle(44L, "fpm_report").getString("billstatus"));
        assertEquals("B", sheet.getModel().getValue("billstatus"));
        assertTrue(spread(sheet).isLocked("Sheet1"));
        session.op("unsubmit");
        assertFalse(spread(sheet).isLocked("Sheet1"));
        session.op("submit");
        session.op("audit");
        assertEquals("C", BusinessDataServiceHelper.loadSingle(44L, "fpm_report").getString("billstatus"));
        session.op("unaudit");
        assertEquals("A", sheet.getModel().getValue("billstatus"));
        session.op("unaudit");
        assertTrue(recorded(sheet, "error: 只有已审核的报表才能反审核。"));
    }

    @Test
    void detailSubmitWithoutInnerTradeRulesSubmits() {
        // The detail report has no inner trade rules, so submit goes straight to status B.
        FormView sheet = sheet(41L);
        session.op("submit");
        assertEquals("B", sheet.getModel().getValue("billstatus"));
    }

    @Test
    void refreshDropsUnsavedEditsOnThePageShown() {
        // The page member is switched to 301 before the edit, so refresh reloads page 301. It
        // discards the unsaved 150 (B3 reads 10 again), keeps 301 selected and clears the
        // REFRESHING flag afterwards.
        FormView sheet = sheet(44L);
        session.set("pagedim1", 301L, 0);
        cell(2, 1, "150");
        session.op("refresh");
        assertEquals("10", spread(sheet).getText(2, 1));
        assertEquals(301L, sheet.getModel().getDataEntity().getLong("pagedim1.id"));
        assertNull(sheet.getPageCache().get("REFRESHING"));
    }

    @Test
    void anotherPageMemberReloadsUnlessEditsAreUnsaved() {
        // An unsaved edit blocks the page switch with a save tip, and the page stays on 96. After
        // saving, the switch succeeds and page 301 shows its own values: 10 in B3 and nothing in
        // C3.
        FormView sheet = sheet(44L);
        cell(2, 1, "150");
        session.set("pagedim1", 301L, 0);
        assertTrue(recorded(sheet, "tip: 有发生数据变更，请先保存。"));
        assertEquals(96L, sheet.getModel().getDataEntity().getLong("pagedim1.id"));
        session.op("save");
        session.set("pagedim1", 301L, 0);
        assertEquals("10", spread(sheet).getText(2, 1));
        assertEquals("", spread(sheet).getText(2, 2));
    }

    @Test
    void queryHidesWhatTheFilterMembersLeaveOut() {
        // Keeping only row member 86 hides rows 1, 2 and 4 and leaves row 3 visible.
        FormView fixed = sheet(44L);
        session.set("filter_row_01", Collections.singletonList(86L), 0);
        session.op("queryreport");
        assertTrue(spread(fixed).isRowHidden(1) && spread(fixed).isRowHidden(2) && spread(fixed).isRowHidden(4));
        assertFalse(spread(fixed).isRowHidden(3));
        session.close(null);

        // On the detail report, column member 85 hides rows 3 and 6. The total in F5 becomes 40
        // where it read 25 before the query.
        FormView detail = sheet(41L);
        session.set("filter_col_01", Collections.singletonList(85L), 0);
        session.op("queryreport");
        assertTrue(spread(detail).isRowHidden(6));
        assertTrue(spread(detail).isRowHidden(3));
        assertEquals("", spread(detail).getText(3, 5));
        assertEquals("40", spread(detail).getText(4, 5));
    }

    @Test
    void emptyRowsHideAndShowAgain() {
        // Page 301 has values only in row 2 (10 in B3), so hiding empty rows hides rows 3 and 4.
        // Showing them again brings row 3 back.
        FormView sheet = sheet(44L);
        session.op("save");
        session.set("pagedim1", 301L, 0);
        session.op("hideemptyrow");
        assertTrue(spread(sheet).isRowHidden(3) && spread(sheet).isRowHidden(4));
        assertFalse(spread(sheet).isRowHidden(2));
        session.op("showemptyrow");
        assertFalse(spread(sheet).isRowHidden(3));
    }

    @Test
    void filterLabelTogglesThePanel() {
        FormView sheet = sheet(44L);
        // Each click flips the filter panel, and the label text follows its state.
        session.click("openfilter");
        assertTrue(sheet.isVisible("filterflex"));
        assertEquals("收起过滤", sheet.getClientProperty("openfilter", "text"));
        session.click("openfilter");
        assertFalse(sheet.isVisible("filterflex"));
    }

    @Test
    void lookupCellsTakeTypedTextTypeAheadListPicksAndFillBack() {
        // Typing the number S-IN-1 into A8 resolves to the member's name, Retail, and fills its
        // flow in B8.
        FormView sheet = sheet(41L);
        cell(7, 0, "S-IN-1");
        assertEquals("Retail", spread(sheet).getText(7, 0));
        assertEquals("流入", spread(sheet).getText(7, 1));

        // lookUpData with the partial text Pay returns the matches as [id, number, name] rows for
        // that cell, here only member 302.
        Map<String, Object> typed = new LinkedHashMap<>();
        typed.put("r", 8);
        typed.put("c", 0);
        typed.put("value", "Pay");
        session.spread("lookUpData", typed);
        assertEquals("{\"r\":8,\"c\":0,\"data\":[[\"302\",\"S-OUT\",\"Payments\"]]}", JSON.toJSONString(spread(sheet).getLookupData()));

        // setF7Item writes the picked member into A9 by its name.
        Map<String, Object> picked = new LinkedHashMap<>();
        picked.put("r", 8);
        picked.put("c", 0);
        picked.put("id", 302L);
        picked.put("number", "S-OUT");
        picked.put("name", "Payments");
        session.spread("setF7Item", picked);
        assertEquals("Payments", spread(sheet).getText(8, 0));

        Map<String, Object> click = new LinkedHashMap<>();
        click.put("r", 9);
        click.put("c", 0);
        // f7Click opens a list of members 85 and 302. Picking list row 0 fills A10 with Retail.
        session.spread("f7Click", click);
        assertEquals(Arrays.asList(85L, 302L), lookupRows());
        session.select(null, 0);
        assertEquals("Retail", spread(sheet).getText(9, 0));
        // Filtering columns to 302 keeps the Payments row 8 and hides the Retail row 9.
        session.set("filter_col_01", Collections.singletonList(302L), 0);
        session.op("queryreport");
        assertFalse(spread(sheet).isRowHidden(8));
        assertTrue(spread(sheet).isRowHidden(9));
    }

    /**
     * Returns the primary keys of the rows in the list view the session currently shows, in their
     * shown order.
     */
    private List<Object> lookupRows() {
        return ((ListView) session.current()).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void deleteRowsAsksThenMovesTheRowsBelowUp() {
        FormView sheet = sheet(41L);
        // The params are 0-based rows 0 and 5. The confirm names them 1 and 6 and notes that the
        // header row is not deleted, so after yes only row 5 goes. Payments moves up into row 5,
        // row 6 empties and the F3 total clears.
        Map<String, Object> ask = new LinkedHashMap<>();
        ask.put("cmd", "deleteRows");
        ask.put("params", Arrays.asList(0, 5));
        session.spread("askExecute", ask);
        assertTrue(recorded(sheet, "confirm: 确定删除1,6行(标头行不删除)吗?"));
        session.answer(true);
        assertEquals("Payments", spread(sheet).getText(5, 0));
        assertEquals("", spread(sheet).getText(6, 0));
        assertEquals("", spread(sheet).getText(2, 5));
    }

    @Test
    void severalErrorsShowInOneMessageBox() {
        FormView sheet = sheet(41L);
        // Both cells of row 7 get NONE, a value outside their choices. The two errors (A8 and C8)
        // are joined with ";" into one message box instead of two.
        Map<String, Object> first = new LinkedHashMap<>();
        first.put("r", 7);
        first.put("c", 0);
        first.put("v", "NONE");
        Map<String, Object> second = new LinkedHashMap<>(first);
        second.put("c", 2);
        session.spread("updateValue", Arrays.asList(first, second));
        assertTrue(recorded(sheet, "message: 有多条错误消息需要确认。 单元格A8的值NONE不在可选范围内。;单元格C8的值NONE不在可选范围内。"));
    }
}
