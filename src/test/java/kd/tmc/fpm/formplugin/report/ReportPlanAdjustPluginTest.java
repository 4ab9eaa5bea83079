/*
 * Drives the plan adjustment bill from the report list through entry, save, verify, submit, audit,
 * export and close, reading results from the spreadsheet control spreadap, the view's records and
 * the stored fpm_reportplan_adjust and fpm_reportplan_adjustdata rows. Most tests start with
 * adjust(), so each works on a freshly made bill; adjustedAndSaved adds one amount and a reason
 * and saves. Spreadsheet input goes through session.spread: cell() sends a one-element updateValue
 * list, spreadEvent() sends any other event with an argument map built by args(). On the main
 * sheet column 1 is the current plan, column 2 the adjustment and column 3 the adjusted amount.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FormView;
import host.Spread;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.formplugin.FormTestCase;

/**
 * The plan adjustment bill (fpm_reportplan_adjust) of audited report 1401 (fixed, Head office,
 * 2027-01) and its detail sub-report 1402, made by the report list's 'adjust'; stored bill 1450
 * (an adjustment of 20 to Retail 2027-01), bill 1451 whose report is gone; verify rule VR-90
 * (opening balance >= payments).
 */
class ReportPlanAdjustPluginTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("reportplan");
        load("planadjust");
    }

    /** The bill 'adjust' makes for report 1401 (list row 1), as the list opens it. */
    private FormView adjust() {
        session.list("fpm_report");
        // List row 1 is report 1401; exactly one row must be selected or 'adjust' refuses.
        session.select(null, 1);
        session.op("adjust");
        return session.current();
    }

    /** The bill of 'adjust' with an adjustment of 2027-01 in a row and a reason, saved. */
    private FormView adjustedAndSaved(int row, String amount, String reason) {
        FormView bill = adjust();
        // Column 2 of the given sheet row takes the adjustment amount.
        cell(row, 2, amount);
        session.set("adjustreason", reason, 0);
        // The bill is saved through its own operation, not a plain save.
        session.op("saveadjustplan");
        return bill;
    }

    private static Spread spread(FormView bill) {
        return bill.getSpread("spreadap");
    }

    /** The arguments of a spreadsheet event: names and values in turn. */
    private static Map<String, Object> args(Object... namesAndValues) {
        // LinkedHashMap keeps the arguments in the order given.
        Map<String, Object> args = new LinkedHashMap<>();
        // Expects an even count: the name at i and its value at i + 1.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            args.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return args;
    }

    private void cell(int row, int col, Object value) {
        // updateValue takes a list of cell changes; this sends a single change with keys r, c and
        // v.
        session.spread("updateValue", Collections.singletonList(args("r", row, "c", col, "v", value)));
    }

    private void spreadEvent(String name, Object... namesAndValues) {
        session.spread(name, args(namesAndValues));
    }

    private static boolean recorded(FormView view, String line) {
        return view.getRecords().contains(line);
    }

    private static List<Integer> adjustments(Object adjustId) {
        // Returns the amounts of one bill's adjustment rows as ints, dropping any fraction.
        return Arrays.stream(BusinessDataServiceHelper.load("fpm_reportplan_adjustdata", "adjustamt",
                new QFilter[]{new QFilter("adjustid", "=", adjustId)})).map(row -> row.getBigDecimal("adjustamt").intValue())
                .collect(Collectors.toList());
    }

    private static int plan(long reportId, String dimValues) {
        // dimvalues must equal the given JSON text exactly, key order included; get() throws when
        // no row matches.
        return BusinessDataServiceHelper.loadSingle(reportId, "fpm_report").getDynamicObjectCollection("maindimentry").stream()
                .filter(row -> dimValues.equals(row.getString("dimvalues"))).findFirst().get().getBigDecimal("planamt").intValue();
    }

    @Test
    void adjustOnTheListMakesABillThatOpensWithItsCardsAndSheet() {
        FormView bill = adjust();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getModel().getDataEntity().getPkValue(), "fpm_reportplan_adjust");
        // The bill covers the main report and its detail sub-report, ids joined by a comma.
        assertEquals("1401,1402", stored.getString("originalreportids"));
        assertEquals("R-141-TZ02", stored.getString("billno"));
        // The display field joins the report numbers with a semicolon.
        assertEquals("R-141;R-142", bill.getModel().getValue("reportplanadjustbill"));
        assertEquals(1401L, bill.getModel().getEntryEntity("card_entryentity").get(0).getLong("cardreportid"));
        // The first card, the main report, is selected on open.
        assertEquals("[0]", Arrays.toString(bill.getSelectRows("card_entryentity")));
        assertFalse(bill.isEnabled("amountunit"));
        assertFalse(bill.isVisible("filterflex"));
        assertFalse(bill.isVisible("detailperiod"));
        assertEquals("币种", bill.getClientProperty("custompagemember1", "caption").toString());
        assertFalse(bill.isEnabled("adjustrollperiod"));
        Spread spread = spread(bill);
        // Row 1 is the caption row; row 3 holds Retail with a plan of 200.
        assertEquals("调整金额", spread.getText(1, 2));
        assertEquals("200", spread.getText(3, 1));
        assertFalse(spread.getCell(3, 2).isLocked());
        // Only the adjustment column is open for input; column 10 stays locked while roll periods
        // are off.
        assertTrue(spread.getCell(3, 10).isLocked());
        // Columns 4 to 8 and 12 to 16 are hidden in the initial layout.
        assertTrue(recorded(bill, "client: spreadap.setColsVisible cols [4,5,6,7,8,12,13,14,15,16] hidden"));
    }

    @Test
    void adjustOfSeveralReportsIsRefused() {
        session.list("fpm_report");
        session.select(null, 0, 1);
        session.op("adjust");
        // Two selected rows are refused with an error, and no bill is made.
        assertTrue(recorded(session.current(), "error: 请选择一张计划编制表进行调整。"));
    }

    @Test
    void storedBillOpensAsLinkSearchChildWithItsAdjustmentAndABillWithoutReportsFails() {
        Map<String, Object> params = new LinkedHashMap<>();
        // Opened as a link search child, report_id names the stored bill rather than a report.
        params.put("report_id", 1450L);
        params.put("param_from_link_search_child", true);
        session.open("fpm_reportplan_adjust", null, params);
        FormView bill = session.current();
        assertEquals(1450L, bill.getModel().getDataEntity().getLong("id"));
        assertEquals("R-141;R-142", bill.getModel().getDataEntity().getString("reportplanadjustbill"));
        assertEquals("20", spread(bill).getText(3, 2));
        // Worked: the stored 20 plus the plan of 200 shows as 220.
        assertEquals("220", spread(bill).getText(3, 3));
        session.close(null);
        FormView broken = open("fpm_reportplan_adjust", 1451L);
        // Bill 1451's report is gone, so opening it records an error about the main report.
        assertTrue(recorded(broken, "error: 没有默认的主表"));
    }

    @Test
    void adjustmentsAreEnteredSavedAndShownAgain() {
        FormView bill = adjust();
        Object id = bill.getModel().getDataEntity().getPkValue();
        cell(3, 2, "50");
        // Entering 50 updates the adjusted amount at once: 200 + 50 = 250.
        assertEquals("250", spread(bill).getText(3, 3));
        // Row 2 also shows 50 after the entry.
        assertEquals("50", spread(bill).getText(2, 2));
        cell(3, 10, "5");
        // Input into locked column 10 is dropped and the cell stays empty.
        assertEquals("", spread(bill).getText(3, 10));
        // A cell far outside the sheet is sent too; only the one adjustment of 50 is saved.
        cell(40, 2, "5");
        session.op("saveadjustplan");
        assertEquals(Collections.singletonList(50), adjustments(id));
        session.close(null);
        session.list("fpm_reportplan_adjust");
        session.link("billno", 3);
        // Opening the bill from its list link shows the saved 50 again.
        assertEquals("50", spread(session.current()).getText(3, 2));
    }

    @Test
    void rollPeriodSwitchFollowsTheReportTypeAndOpensRollPeriodCells() {
        DynamicObject system = BusinessDataServiceHelper.loadSingle(10L, "fpm_bodysysmanage");
        system.getDynamicObjectCollection("applyrereportentry").get(0).set("isroll", true);
        system.getDynamicObjectCollection("applyrereportentry").get(0).set("rollnumber", 3);
        // isroll with a roll number of 3 on system 10's first report type entry makes the roll
        // period switch available.
        SaveServiceHelper.save(new DynamicObject[]{system});
        FormView bill = adjust();
        assertTrue(bill.isEnabled("adjustrollperiod"));
        session.set("adjustrollperiod", true, 0);
        // Switching it on writes the flag to the stored bill straight away.
        assertTrue(BusinessDataServiceHelper.loadSingle(bill.getModel().getDataEntity().getPkValue(), "fpm_reportplan_adjust").getBoolean("adjustrollperiod"));
        // With roll periods on, column 10 opens for input.
        assertFalse(spread(bill).getCell(3, 10).isLocked());
    }

    @Test
    void cardsSwitchTheReportShownAndTheirLinkOpensTheReport() {
        FormView bill = adjust();
        session.link("cardreportname", 1);
        assertEquals("fpm_reportplan", session.current().getFormShowParameter().getFormId());
        // The card link opens detail report 1402 as a report plan form.
        assertEquals(1402L, session.current().getFormShowParameter().<Long>getCustomParam("report_id"));
        session.close(null);
        session.select("card_entryentity", 1);
        assertEquals("200", spread(bill).getText(3, 1));
        // The card is selected twice; after the second select the sheet shows the detail layout,
        // with the subject caption at row 1.
        session.select("card_entryentity", 1);
        assertEquals("计划科目", spread(bill).getText(1, 0));
        assertEquals("ACME", spread(bill).getText(6, 3));
        // Row deletion is taken off the context menu on this sheet.
        assertTrue(recorded(bill, "client: spreadap.hideContextMenuItems deleterows"));
        cell(6, 6, "7");
        // Selecting cards 0 and 1 together leaves only card 1 selected.
        session.select("card_entryentity", 0, 1);
        assertEquals("[1]", Arrays.toString(bill.getSelectRows("card_entryentity")));
        // The 7 entered on the detail sheet is stored as the bill's one adjustment after the card
        // selection changes.
        assertEquals(Collections.singletonList(7), adjustments(bill.getModel().getDataEntity().getPkValue()));
    }

    @Test
    void detailRowsAreAddedThroughLookupCellsAndDeleted() {
        FormView bill = adjust();
        session.select("card_entryentity", 1);
        session.select("card_entryentity", 1);
        // Typing Ret into an empty lookup cell returns matching members as rows of id, number and
        // name.
        spreadEvent("lookUpData", "r", 8, "c", 0, "value", "Ret");
        assertEquals("[[\"85\",\"S-IN-1\",\"Retail\"]]", JSON.toJSONString(((Map<?, ?>) spread(bill).getLookupData()).get("data")));
        // Choosing member 85 fills its name in column 0 and its direction text in column 1.
        spreadEvent("setF7Item", "r", 8, "c", 0, "id", 85, "number", "S-IN-1", "name", "Retail");
        assertEquals("Retail", spread(bill).getText(8, 0));
        assertEquals("流入", spread(bill).getText(8, 1));
        spreadEvent("f7Click", "r", 8, "c", 2);
        session.select(null, 1);
        // An F7 click on column 2 opens a list, and picking its row 1 sets the currency shown in
        // the cell.
        assertEquals("Dollar", spread(bill).getText(8, 2));
        cell(8, 2, "CNY");
        // A typed currency number is resolved to its name and a success message is recorded.
        assertEquals("Yuan", spread(bill).getText(8, 2));
        assertTrue(recorded(bill, "success: 更新单元格成功。"));
        cell(8, 6, "12");
        // An amount in column 6 shows up as 12 in column 7 as well.
        assertEquals("12", spread(bill).getText(8, 7));
        spreadEvent("askExecute", "cmd", "deleteRows", "params", Collections.singletonList(8));
        // Deleting asks for confirmation first; the message counts rows from 1, so index 8 appears
        // as 9.
        assertTrue(recorded(bill, "confirm: 表头行不能删除，确定删除9行吗？"));
        session.answer(true);
        assertEquals("", spread(bill).getText(8, 0));
        // Answering yes clears both the member and the amount of row 8.
        assertEquals("", spread(bill).getText(8, 6));
    }

    @Test
    void filtersReferencesAndPageMembersChangeWhatTheSheetShows() {
        FormView bill = adjust();
        session.click("openfilter");
        assertTrue(bill.isVisible("filterflex"));
        // openfilter shows the filter panel and changes its caption.
        assertEquals("收起过滤", bill.getClientProperty("openfilter", "text"));
        session.f7("filter_row_01", 0);
        // The row filter's F7 opens a member list captioned for plan subjects.
        assertEquals("计划科目成员", session.current().getFormShowParameter().getCaption());
        session.close(null);
        assertEquals(Arrays.asList(96L, 301L), lookup("custompagemember1"));
        session.set("filter_col_01", Collections.singletonList(87L), 0);
        // A column filter does not mark the model changed; it takes effect only on refreshreport.
        assertFalse(bill.getModel().getDataChanged());
        session.click("refreshreport");
        // After refreshreport, the hidden-column record also lists columns 9 to 11.
        assertTrue(recorded(bill, "client: spreadap.setColsVisible cols [4,5,6,7,8,12,13,14,15,16,16,9,10,11,12,13,14,15] hidden"));
        session.set("filter_col_01", Collections.emptyList(), 0);
        session.set("adjustreference", "AdjustedAvailableAmt", 0);
        // Picking AdjustedAvailableAmt as a reference leaves three comma-separated values in the
        // field.
        assertEquals(3, bill.getModel().getValue("adjustreference").toString().split(",").length);
        session.click("refreshimg");
        // refreshimg applies the references: only columns 4, 7, 12 and 15 stay hidden.
        assertTrue(recorded(bill, "client: spreadap.setColsVisible cols [4,7,12,15] hidden"));
        session.set("custompagemember1", 301L, 0);
        // Page member 301 has no data in this bill, so the preview fails with an error.
        assertTrue(recorded(bill, "error: 当前计划调节表无数据，无法加载预览。"));
        session.set("custompagemember1", 96L, 0);
        session.set("detailperiod", Collections.singletonList(87L), 0);
        assertEquals("", spread(bill).getText(0, 9));
        // A detail period blanks the header cell of column 9 and, like the filters, leaves the
        // model unchanged.
        assertFalse(bill.getModel().getDataChanged());
        session.set("filter_row_01", Collections.singletonList(85L), 0);
        session.click("refreshreport");
        assertTrue(spread(bill).isRowHidden(2) && spread(bill).isRowHidden(4));
        // Filtering rows to member 85 keeps row 3, the Retail row, and hides rows 2 and 4.
        assertFalse(spread(bill).isRowHidden(3));
        session.select("card_entryentity", 1);
        session.select("card_entryentity", 1);
        session.set("filter_col_01", Collections.singletonList(302L), 0);
        session.click("refreshreport");
        assertTrue(spread(bill).isRowHidden(6));
        // On the detail sheet, member 302 as a column filter hides row 6 and keeps row 7.
        assertFalse(spread(bill).isRowHidden(7));
    }

    @Test
    void onlyAdjustedSubjectsAreShownOnceAdjustmentsAreSaved() {
        FormView bill = adjust();
        session.set("showadjustsubjects", true, 0);
        assertTrue(recorded(bill, "error: 无调整项，无法显示。请先保存调整项后再查看。"));
        // Before any save the switch is refused and put back off.
        assertFalse((Boolean) bill.getModel().getValue("showadjustsubjects"));
        cell(3, 2, "50");
        session.op("saveadjustplan");
        session.set("showadjustsubjects", true, 0);
        // After 50 is saved on row 3, the switch hides row 4, which has no adjustment.
        assertTrue(spread(bill).isRowHidden(4));
        assertFalse(spread(bill).isRowHidden(3));
    }

    @Test
    void submitChecksTheReasonTheRulesOnAdjustedValuesAndWhatIsLeftOfThePlans() {
        FormView bill = adjust();
        cell(3, 2, "50");
        cell(4, 2, "-30");
        session.op("saveadjustplan");
        session.op("submitadjustplan");
        // Submit checks the reason before anything else.
        assertTrue(recorded(bill, "tip: 请填写调整原因。"));
        session.set("adjustreason", "More retail sales", 0);
        session.op("dataverify");
        // The -30 cut on row 4 breaks rule VR-90, so dataverify opens the rule check notice.
        assertEquals("fpm_reportrulechecknotify", session.current().getFormShowParameter().getFormId());
        // fromCommit is the string false because the notice came from dataverify, not submit.
        assertEquals("false", session.current().getFormShowParameter().getCustomParam("fromCommit"));
        session.close(null);
        cell(4, 2, "-15");
        session.op("submitadjustplan");
        session.answer(true);
        // A change left unsaved makes submit, after its confirm, ask for a save first.
        assertTrue(recorded(bill, "tip: 有发生数据变更，请先保存。"));
        session.op("saveadjustplan");
        session.op("dataverify");
        // With -15 saved, the rule passes.
        assertTrue(recorded(bill, "success: 数据校验通过。"));
        session.op("submitadjustplan");
        session.answer(true);
        // Submit then warns that an adjusted plan falls below zero, -5.00 here, and needs a second
        // yes.
        assertTrue(recorded(bill, "confirm: 以下计划调整后可用额小于0：R-141 2027-01/Yuan/Opening balance -5.00。是否继续提交？"));
        session.answer(true);
        assertEquals("B", bill.getModel().getValue("billstatus"));
        // After submit the bill is B, its adjustment cells lock and showadjustsubjects is switched
        // on.
        assertTrue(spread(bill).getCell(3, 2).isLocked());
        assertTrue((Boolean) bill.getModel().getValue("showadjustsubjects"));
    }

    @Test
    void aFailingRuleOfEffectReportSubmitsThroughTheDialogAndUnsubmitResetsTheSwitch() {
        FormView bill = adjustedAndSaved(4, "-30", "Less opening balance");
        session.op("submitadjustplan");
        session.answer(true);
        // A failing rule on submit opens the notice with fromCommit set to true.
        assertEquals("true", session.current().getFormShowParameter().getCustomParam("fromCommit"));
        // Confirming the notice still submits the bill.
        session.op("confirm");
        assertEquals("B", bill.getModel().getValue("billstatus"));
        session.op("unsubmit");
        assertEquals("A", bill.getModel().getValue("billstatus"));
        // Unsubmit returns the bill to A and turns showadjustsubjects off again.
        assertFalse((Boolean) bill.getModel().getValue("showadjustsubjects"));
    }

    @Test
    void auditAddsTheAdjustmentsToThePlansAndUnauditIsRefused() {
        FormView bill = adjustedAndSaved(3, "50", "More retail sales");
        session.op("audit");
        // Audit is refused while the bill is still in A.
        assertTrue(recorded(bill, "error: 计划调整单R-141-TZ02未提交，不能审核。"));
        session.op("submitadjustplan");
        session.answer(true);
        session.op("unaudit");
        // Unaudit is refused with a tip.
        assertTrue(recorded(bill, "tip: 计划调整单不支持反审核。若需要修改调整记录，请重新发起计划调整。"));
        session.op("audit");
        assertEquals("C", bill.getModel().getValue("billstatus"));
        // Audit writes the 50 into the stored plan: 200 + 50 = 250.
        assertEquals(250, plan(1401L, "{\"70\":80,\"74\":96,\"75\":85,\"73\":87}"));
        assertEquals("200", spread(bill).getText(3, 1));
        // The sheet still shows 200 as the current plan, with 250 in column 4.
        assertEquals("250", spread(bill).getText(3, 4));
        assertFalse(bill.isVisible("showadjustsubjects"));
        assertEquals("[{\"caption\":{\"zh_CN\":\"指标预算\"},\"value\":\"PlanAmt\"}]",
                JSON.toJSONString(bill.getClientProperty("adjustreference", "comboItems")));
    }

    @Test
    void exportWritesTheAdjustmentSheetsAndUpSearchOpensTheMainReport() throws Exception {
        FormView bill = adjust();
        cell(3, 2, "50");
        session.op("saveadjustplan");
        session.op("exportexcel");
        // 'download: ' is 10 characters long, so substring(10) leaves the file path.
        String url = bill.getRecords().stream().filter(line -> line.startsWith("download: ")).findFirst().get().substring(10);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(url))) {
            // The main report gets one sheet per currency, followed by the detail report's single
            // sheet.
            assertEquals("R-141_CNY, R-141_USD, R-142", workbook.getSheetName(0) + ", " + workbook.getSheetName(1) + ", " + workbook.getSheetName(2));
            Sheet sheet = workbook.getSheetAt(0);
            int body = AbsReportFormsExportExcel.getBodyStartRow(sheet);
            // The 调整单号 header holds the bill number.
            assertEquals("R-141-TZ02", AbsReportFormsExportExcel.getHeaders(sheet).get("调整单号"));
            assertEquals("调整金额", AbsReportFormsExportExcel.getText(sheet, body + 1, 2));
            // Body row 3, column 2 holds the 50 written with two decimals.
            assertEquals("50.00", AbsReportFormsExportExcel.getText(sheet, body + 3, 2));
        }
        session.op("upsearch");
        assertEquals("fpm_reportplan", session.current().getFormShowParameter().getFormId());
        // upsearch opens main report 1401.
        assertEquals(1401L, session.current().getFormShowParameter().<Long>getCustomParam("report_id"));
    }

    @Test
    void closingTheBillReleasesItsSheet() {
        FormView bill = adjust();
        // The sheet data cache entry exists while the bill is open.
        assertTrue(bill.getPageCache().get("adjustbill_reportdata_manager_cache") != null);
        session.close(null);
        // Closing the bill removes that entry from its page cache.
        assertNull(bill.getPageCache().get("adjustbill_reportdata_manager_cache"));
    }
}
