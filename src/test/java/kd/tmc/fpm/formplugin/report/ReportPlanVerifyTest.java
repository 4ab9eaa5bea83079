/*
 * Submits and verifies fixed report 44 of the fpm_report sheet against its verify rules, then
 * checks the bill status that results. A submit with a failing rule leaves the status at A and
 * opens the fpm_reportrulechecknotify dialog with one row per failure. That dialog's confirm
 * submits unless a failing rule has effect disable. cell sends the spreadsheet an updateValue
 * event for a single cell, and an edit must be saved before a submit is accepted. billStatus reads
 * from storage, so it shows the saved status and not the form's.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.formplugin.FormTestCase;

/**
 * The verify rules of the plan report sheet (fpm_reportplan) on fixed report 44: VR-10 (opening
 * balance >= payments, effect report) fails for CNY 2027-02 (0 against 30); VR-11 (payments <=
 * receipts, effect disable) holds until payments rise above 120; VR-12 is disabled.
 */
class ReportPlanVerifyTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("reportplan");
        load("reportverify");
    }

    private FormView sheet(long reportId) {
        // Opens the stored report with the given id.
        return open("fpm_report", reportId);
    }

    private static String billStatus(long reportId) {
        // Loads the report again on every call, so each read reflects the latest save.
        return BusinessDataServiceHelper.loadSingle(reportId, "fpm_report").getString("billstatus");
    }

    /** The sheet reports a value entered in a cell. */
    private void cell(int row, int col, int value) {
        // For row 4, column 2 and 200, this sends [{"r":4,"c":2,"v":"200"}]; the value travels as
        // a string.
        session.spread("updateValue", JSON.parseArray(String.format("[{\"r\":%d,\"c\":%d,\"v\":\"%d\"}]", row, col, value)));
    }

    @Test
    void submitWithAFailingRuleIsCancelledAndOpensTheResultDialog() {
        sheet(44L);
        session.op("submit");
        FormView dialog = session.current();
        assertEquals("fpm_reportrulechecknotify", dialog.getFormShowParameter().getFormId());
        // The dialog returns to the sheet under the action id dataverify, and fromCommit true
        // marks it as opened by a submit.
        assertEquals("dataverify", dialog.getFormShowParameter().getCloseCallBack().getActionId());
        assertEquals("true", dialog.getFormShowParameter().getCustomParam("fromCommit"));
        // Only VR-10 fails: rule 360, 0 on the left against 30 on the right, for period 88.
        assertEquals(1, dialog.getModel().getEntryEntity("entryentity").size());
        DynamicObject row = dialog.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(360L, row.getDynamicObject("rulecheck").getPkValue());
        assertEquals(0, row.getBigDecimal("leftvalue").signum());
        assertEquals(30, row.getBigDecimal("rightvalue").intValue());
        assertEquals(88L, row.getDynamicObjectCollection("period").get(0).getDynamicObject("fbasedataid").getPkValue());
        assertEquals("A", billStatus(44L));
    }

    @Test
    void theDialogsConfirmSubmitsUnlessARuleDisablesIt() {
        sheet(44L);
        session.op("submit");
        // Confirm in the dialog carries the submit through, so the status becomes B.
        session.op("confirm");
        assertEquals("B", billStatus(44L));

        session.op("unsubmit");
        // After 200 is entered at (4,2) and saved, two rules fail. One of them has effect disable,
        // so confirm leaves the status at A.
        cell(4, 2, 200);
        session.op("save");
        session.op("submit");
        assertEquals(2, session.current().getModel().getEntryEntity("entryentity").size());
        session.op("confirm");
        assertEquals("A", billStatus(44L));
    }

    @Test
    void dataVerifyShowsTheFailuresWithoutSubmittingOrSaysItPassed() {
        FormView sheet = sheet(44L);
        session.op("dataverify");
        // Run on its own, dataverify opens the same dialog with fromCommit false, and confirming
        // it does not submit.
        assertEquals("false", session.current().getFormShowParameter().getCustomParam("fromCommit"));
        session.op("confirm");
        assertEquals("A", billStatus(44L));

        // With 30 at (3,2), VR-10 compares 30 with 30 and holds, so no dialog opens and the op is
        // reported as cancelled after the success message.
        cell(3, 2, 30);
        session.op("save");
        session.op("dataverify");
        assertTrue(sheet.getRecords().contains("success: 数据校验通过。"));
        assertTrue(sheet.getRecords().contains("op: dataverify cancelled"));
    }

    @Test
    void aDetailReportSubmitsWithoutTheVerifyRules() {
        // Detail report 41 goes straight to B without any rule check.
        sheet(41L);
        session.op("submit");
        assertEquals("B", billStatus(41L));
    }

    @Test
    void aSubmitWithUnsavedEditsIsRefused() {
        FormView sheet = sheet(44L);
        // The edit is not saved, so the submit stops with a tip and the status stays A.
        cell(3, 2, 30);
        session.op("submit");
        assertTrue(sheet.getRecords().contains("tip: 有发生数据变更，请先保存。"));
        assertEquals("A", billStatus(44L));
    }

    @Test
    void aRuleNamingNoSubjectMemberCancelsTheSubmitWithAWarning() {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(361L, "fpm_reportcheckrule");
        // Rule 361 (VR-11) now names S-NONE, a member the sheet does not have. The submit shows a
        // tip naming the rule and the member, opens no dialog, and leaves the status at A.
        rule.set("rightexpress", "S-IN - S-NONE");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        FormView sheet = sheet(44L);
        session.op("submit");
        assertTrue(sheet.getRecords().contains("tip: 校验规则“VR-11”无法识别“S-NONE”，请检查规则。"));
        assertEquals(sheet, session.current());
        assertEquals("A", billStatus(44L));
    }
}
