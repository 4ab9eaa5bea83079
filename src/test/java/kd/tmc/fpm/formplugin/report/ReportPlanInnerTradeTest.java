/*
 * Tests the inner-trade pool of the plan report sheet for the reports and rule in the innertrade
 * data set. Each test opens a report straight in the fpm_reportplan write page and runs
 * innertradepool or submit. It then works the dialog that opens through row selection, confirm and
 * yes-or-no answers. Results are read from the sheet's spread, records and model, and from the
 * stored report; update changes stored records first where a test needs the rule off or another
 * status.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FormView;
import host.Spread;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.formplugin.FormTestCase;

/**
 * The inner-trade pool of the plan report sheet: ORG-2's detail report 1211 against ORG-3's 1212
 * by the inner-audit rule 1220 (Retail in, Payments out, counterparty by org number).
 */
class ReportPlanInnerTradeTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("reportplan");
        load("innertrade");
    }

    private FormView sheet(long reportId) {
        Map<String, Object> params = new HashMap<>();
        params.put("report_id", reportId);
        params.put("pageType", "write");
        session.open("fpm_reportplan", null, params);
        return session.current();
    }

    /**
     * Loads one record, sets a single field and saves it, so the change is in storage before the
     * next sheet is opened.
     */
    private static void update(String entity, long id, String field, Object value) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, entity);
        record.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    @Test
    void savedReportWithoutRuleOpensNoPoolAndSubmittedOneWarns() {
        // With rule 1220 disabled, a saved report gets no pool form and stays the current view.
        // Once the report is set to status B, the same operation only records that there is no
        // pool data.
        update("fpm_innertraderule", 1220L, "enable", "0");
        FormView sheet = sheet(1211L);
        session.op("innertradepool");
        assertSame(sheet, session.current());
        assertTrue(sheet.getShownForms().isEmpty());
        update("fpm_report", 1211L, "billstatus", "B");
        FormView submitted = sheet(1211L);
        session.op("innertradepool");
        assertTrue(submitted.getRecords().contains("tip: 当前报表没有内部交易池数据。"));
    }

    @Test
    void generatedRowNamesTheCounterpartAndIsSaved() {
        FormView sheet = sheet(1211L);
        session.op("innertradepool");
        // The pool opens in generate mode. Selecting pool row 4, confirming and answering yes
        // fills spread row 7 with subject, currency, counterpart org and amount. Saving then
        // stores a row whose dimvalues hold member 301.
        assertEquals("generate", session.current().getFormShowParameter().getCustomParam("useType"));
        session.select(null, 4);
        session.op("confirm");
        session.answer(true);
        Spread spread = sheet.getSpread("spreadap");
        assertEquals("Retail Dollar ORG-3 25000", String.join(" ", spread.getText(7, 0), spread.getText(7, 2), spread.getText(7, 3), spread.getText(7, 6)));
        assertTrue(sheet.getRecords().contains("success: 已生成1行内部交易数据。"));
        session.op("save");
        assertTrue(BusinessDataServiceHelper.loadSingle(1211L, "fpm_report").getDynamicObjectCollection("maindimentry").stream()
                .anyMatch(row -> row.getString("dimvalues").contains("\"74\":301")));
    }

    @Test
    void rowOnlyTheReportPlannedGeneratesNothing() {
        FormView sheet = sheet(1211L);
        session.op("innertradepool");
        // Pool row 3 holds only amounts this report planned itself, so confirming produces a tip
        // instead of rows.
        session.select(null, 3);
        session.op("confirm");
        session.answer(true);
        assertTrue(sheet.getRecords().contains("tip: 所选数据没有可生成的内部交易数据。"));
    }

    @Test
    void submitStopsWhileThePoolDoesNotMatchUnlessTheDialogAllowsIt() {
        FormView sheet = sheet(1211L);
        // Submit first opens the verify dialog listing three entries while the sheet stays at
        // status A; confirming the dialog lets the submit through, and the stored status becomes
        // B.
        session.op("submit");
        assertEquals("verify", session.current().getFormShowParameter().getCustomParam("useType"));
        assertEquals(3, session.current().getModel().getEntryEntity("entryentity").size());
        assertEquals("A", sheet.getModel().getValue("billstatus"));
        session.op("confirm");
        assertEquals("B", BusinessDataServiceHelper.loadSingle(1211L, "fpm_report").getString("billstatus"));
    }

    @Test
    void matchingPoolLetsTheSubmitThrough() {
        FormView sheet = sheet(1211L);
        // fastjson accepts the unquoted keys and single quotes. The edited cells make the report
        // match its counterpart, so submit raises no dialog, the sheet stays current and its
        // status becomes B.
        session.spread("updateValue", JSON.parseArray("[{r:5,c:6,v:'40000'},{r:6,c:6,v:''},{r:7,c:0,v:'S-IN-1'},{r:7,c:2,v:'USD'},"
                + "{r:7,c:3,v:'ORG-3'},{r:7,c:6,v:'25000'}]"));
        session.op("submit");
        assertSame(sheet, session.current());
        assertEquals("B", sheet.getModel().getValue("billstatus"));
    }
}
