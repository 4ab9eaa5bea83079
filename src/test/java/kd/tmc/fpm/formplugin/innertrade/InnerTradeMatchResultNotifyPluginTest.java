/*
 * Tests for the inner-trade match-result dialog as reached from the write page of a report plan.
 * Each test opens fpm_reportplan with report_id and pageType write, runs innertradepool or submit,
 * and inspects the dialog that opens. With innertradepool it lists pool rows and returns chosen
 * unmatched rows on confirm; with submit it shows a banner whose text, colours and buttons depend
 * on whether the rule forces control; a report with billstatus B opens it read-only.
 */
package kd.tmc.fpm.formplugin.innertrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.formplugin.FormTestCase;

/** The match-result dialog fpm_innertrade_notify as the report sheet's inner-trade pool opens it. */
class InnerTradeMatchResultNotifyPluginTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("reportplan");
        load("innertrade");
    }

    /** Opens the write page of a report and runs an operation that opens the dialog; gives the dialog. */
    private FormView dialog(long reportId, String op) {
        Map<String, Object> params = new HashMap<>();
        params.put("report_id", reportId);
        params.put("pageType", "write");
        session.open("fpm_reportplan", null, params);
        session.op(op);
        // The operation's dialog is now the current form, so a caller must pass an operation that
        // opens one.
        return session.current();
    }

    private static boolean recorded(FormView view, String line) {
        return view.getRecords().contains(line);
    }

    @Test
    void generateListsThePoolAndChecksTheSelectionBeforeReturningIt() {
        FormView dialog = dialog(1211L, "innertradepool");
        // Each row reads as match status, plan amount and counterpart plan amount in whole units,
        // for example "3 10000/0" for a status-3 row with no counterpart amount.
        List<String> rows = dialog.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("entry_matchsts") + " " + row.getBigDecimal("entry_planamt").intValue() + "/" + row.getBigDecimal("entry_corrplanamt").intValue())
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("1 100000/100000", "2 50000/40000", "1 30000/30000", "3 10000/0", "3 0/25000"), rows);
        assertEquals(1201L, dialog.getModel().getEntryEntity("entryentity").get(0).getLong("entry_corrorg.id"));
        assertFalse(dialog.isVisible("flexpanelap"));
        // No selection gives the select-data tip; rows 0 and 4 mix status 1 with status 3 and are
        // refused; rows 3 and 4, both status 3, pass to a question whose no keeps the dialog open
        // and whose yes closes it with those two rows under waitGenerateData.
        session.op("confirm");
        assertTrue(recorded(dialog, "tip: 请选择要执行的数据。"));
        session.select(null, 0, 4);
        session.op("confirm");
        assertTrue(recorded(dialog, "tip: 仅支持对未匹配的内部交易数据进行确认，请检查。"));
        session.select(null, 3, 4);
        session.op("confirm");
        session.answer(false);
        assertFalse(dialog.isClosed());
        session.op("confirm");
        session.answer(true);
        assertTrue(dialog.isClosed());
        assertEquals(2, ((List<?>) ((Map<?, ?>) dialog.getReturnData()).get("waitGenerateData")).size());
    }

    @Test
    void verifyBannerCountsTheFailedRowsAndItsOkAllowsTheSubmit() {
        FormView dialog = dialog(1211L, "submit");
        // Three rows fail the check; without forced control the banner is amber, an #FDC200 icon
        // on #FFFBF2, OK stays visible, and confirming returns useType verify with allowCommit
        // true.
        assertEquals("内部交易数据存在3条校验未通过的记录，请确认是否继续提交。", dialog.getClientProperty("message", "text"));
        assertEquals("#FDC200", dialog.getClientProperty("vectorap", "fc"));
        assertEquals("#FFFBF2", dialog.getClientProperty("flexpanelap", "bc"));
        assertTrue(dialog.isVisible("btnok"));
        session.op("confirm");
        assertEquals("{useType=verify, allowCommit=true}", host.Values.text(dialog.getReturnData()));
    }

    @Test
    void forcedControlBannerIsRedWithoutButtons() {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(1220L, "fpm_innertraderule");
        // Setting entry_forced_control_amt on the first entry of rule 1220 turns report 1212's
        // banner into a failed-submit message with a #FB2323 icon and removes both buttons.
        rule.getDynamicObjectCollection("entryentity").get(0).set("entry_forced_control_amt", true);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        FormView dialog = dialog(1212L, "submit");
        assertEquals("提交失败，内部交易数据存在3条校验未通过的记录，请确认后再操作。", dialog.getClientProperty("message", "text"));
        assertEquals("#FB2323", dialog.getClientProperty("vectorap", "fc"));
        assertFalse(dialog.isVisible("btnok"));
        assertFalse(dialog.isVisible("btncancel"));
    }

    @Test
    void viewHidesOkAndTheBanner() {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(1211L, "fpm_report");
        // billstatus B on report 1211 opens the pool with useType view, hiding OK and the banner
        // panel.
        report.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{report});
        FormView dialog = dialog(1211L, "innertradepool");
        assertEquals("view", dialog.getFormShowParameter().getCustomParam("useType"));
        assertFalse(dialog.isVisible("btnok"));
        assertFalse(dialog.isVisible("flexpanelap"));
    }
}
