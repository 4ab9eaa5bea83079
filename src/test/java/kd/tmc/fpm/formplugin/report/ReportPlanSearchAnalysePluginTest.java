/*
 * Tests the query analysis opened from a plan summary. analysis() first runs the summary search
 * through ReportPlanSummaryPluginTest.searched. It then opens fpm_plansearchanalyse with that
 * summary view as parent, passing the params the summary passes, and each test drives the opened
 * form through the session. The selected row and column members in those params set the form's
 * subjects, org and period fields, and the search turns these into the spread. The text and
 * recorded helpers come from the summary test.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.tmc.fpm.formplugin.report.ReportPlanSummaryPluginTest.recorded;
import static kd.tmc.fpm.formplugin.report.ReportPlanSummaryPluginTest.text;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.FormView;
import host.Spread;
import kd.bos.form.IPageCache;
import kd.tmc.fpm.formplugin.FormTestCase;

/**
 * The query analysis opened from the plan summary of body system 1600, on Sales (1631) of North
 * shop (1611) in 2026-12 (1622).
 */
class ReportPlanSearchAnalysePluginTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("plansummary");
    }

    /** The analysis opened from a searched summary, with the params the summary passes. */
    private FormView analysis() {
        // The summary must be searched first because the analysis form is opened with it as parent
        // view.
        FormView summary = ReportPlanSummaryPluginTest.searched(session);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("parenttype", "multi");
        params.put("bodysystem", 1600L);
        params.put("reporttype", 1650L);
        params.put("period", Arrays.asList(1621L, 1622L));
        params.put("containdetailreporttype", false);
        params.put("amountunit", "yuan");
        params.put("reportcurrency", 1641L);
        params.put("metric", Arrays.asList(1661L, 1662L));
        params.put("filterDimMemberIds", Collections.emptyMap());
        // The selected row is subject member 1631 under dimension 1603.
        params.put("selectedRowDimList", Collections.singletonList(Collections.singletonMap("r", cell(1603L, 1631L))));
        Map<String, JSONObject> col = new LinkedHashMap<>();
        // The selected column pairs org member 1611 under dimension 1601 with period member 1622
        // under dimension 1602.
        col.put("c", cell(1601L, 1611L));
        col.put("p", cell(1602L, 1622L));
        params.put("selectedColDimList", Collections.singletonList(col));
        // Three orgs are passed, but the form opens narrowed to the one in the column selection.
        params.put("org", Arrays.asList(1610L, 1611L, 1612L));
        params.put("planstatus", "1");
        params.put("billstatus", "A,B,C");
        // Passing the summary as the fourth argument makes it the parent of the analysis form.
        session.open("fpm_plansearchanalyse", null, params, summary);
        return session.current();
    }

    /** A selected cell of the summary: its dimension and member. */
    private static JSONObject cell(Long dimensionId, Long memberId) {
        // Each selection entry holds a dimension id and the chosen member id under the key value.
        JSONObject cell = new JSONObject();
        cell.put("dimensionId", dimensionId);
        cell.put("value", memberId);
        return cell;
    }


    @Test
    void opensOnTheSummarysSelectionAndSearches() {
        FormView form = analysis();
        // Field values read back as bracketed id lists.
        assertEquals("[1611]", text(form, "org"));
        assertEquals("[1631]", text(form, "subjects"));
        assertEquals("[1622]", text(form, "period"));
        assertEquals("Org", text(form, "dimtype"));
        assertFalse(form.isVisible("currency"));
        assertFalse(form.isVisible("custommember1"));
        // The dimension type combo offers Org, Subjects and Currency, in that order.
        assertTrue(recorded(form, "client: dimtype.comboItems=[{\"caption\":{\"zh_CN\":\"编报主体\"},\"value\":\"Org\"}, "
                + "{\"caption\":{\"zh_CN\":\"计划科目\"},\"value\":\"Subjects\"}, {\"caption\":{\"zh_CN\":\"币种\"},\"value\":\"Currency\"}]"));
        assertFalse(form.isVisible("distinctcurrency"));
        Spread spread = form.getSpread("spreadap");
        // Header rows hold the org (row 0), the period (row 1) and the metrics (row 2). Data
        // starts at row 3: Sales 200 as the amount and 100 as the half amount.
        assertEquals(Arrays.asList("North shop", "2026-12", "Amount", "Half amount"),
                Arrays.asList(spread.getText(0, 1), spread.getText(1, 1), spread.getText(2, 1), spread.getText(2, 2)));
        assertEquals(Arrays.asList("Sales", "200", "100"), Arrays.asList(spread.getText(3, 0), spread.getText(3, 1), spread.getText(3, 2)));
        assertTrue(spread.isLocked("Sheet1"));
    }

    @Test
    void lookupsKeepToThePassedMetricsAndOrgs() {
        analysis();
        // The metric lookup keeps to the two passed metrics, while the org lookup lists four orgs
        // including 1613.
        assertEquals(Arrays.asList(1661L, 1662L), lookup("metric"));
        assertEquals(Arrays.asList(1610L, 1611L, 1612L, 1613L), lookup("org"));
        assertEquals(Arrays.asList(1630L, 1631L, 1632L, 1633L), lookup("subjects"));
    }

    @Test
    void groupDrillsDownToItsShops() {
        FormView form = analysis();
        // Each org takes two columns, amount then half amount. The group sits at column 1 and its
        // shops at columns 3 and 5, and the group's 320 is North 200 plus South 120.
        session.set("org", Collections.singletonList(1610L), 0);
        session.search();
        Spread spread = form.getSpread("spreadap");
        assertEquals(Arrays.asList("Retail group", "320", "North shop", "200", "South shop", "120"), Arrays.asList(spread.getText(0, 1),
                spread.getText(3, 1), spread.getText(0, 3), spread.getText(3, 3), spread.getText(0, 5), spread.getText(3, 5)));
    }

    @Test
    void searchNeedsOneSubjectInTheRowsAndTheRequiredFields() {
        FormView form = analysis();
        // An empty subject field is refused before any search runs, so print stays hidden.
        // Restoring the subject and clearing the bill status then fails the required-field check.
        session.set("subjects", null, 0);
        session.search();
        assertTrue(recorded(form, "error: 请选择一个计划科目成员进行多维查询分析。"));
        assertFalse(form.isVisible("print"));
        session.set("subjects", Collections.singletonList(1631L), 0);
        session.set("billstatus", null, 0);
        session.search();
        assertTrue(recorded(form, "error: 必录项“单据状态”不能为空。"));
    }

    @Test
    void severalSubjectsInTheRowsAreRefused() {
        FormView form = analysis();
        // Picking two subjects in the lookup is refused with a tip, and the field keeps 1631.
        session.f7("subjects", 0);
        session.select(null, 1, 2);
        assertTrue(recorded(form, "tip: 请选择一个计划科目成员进行多维查询分析。"));
        assertEquals("[1631]", text(form, "subjects"));
    }

    @Test
    void computedMetricNeedsItsBaseMetric() {
        FormView form = analysis();
        // Choosing 1662 without 1661 triggers the tip, and the field is set back to both metrics.
        session.set("metric", Collections.singletonList(1662L), 0);
        assertTrue(recorded(form, "tip: 分析指标中若含计算类的指标成员，需要将对应的计算因子基础度量也选择上。"));
        assertEquals("[1661, 1662]", text(form, "metric"));
    }

    @Test
    void dimensionTypeChangeSearchesByCurrency() {
        FormView form = analysis();
        // Changing the dimension type searches on its own, without session.search. Columns then
        // split by currency, Yuan at column 1 and Dollar at column 3, and the group org sums to
        // 320.
        session.set("dimtype", "Currency", 0);
        Spread spread = form.getSpread("spreadap");
        assertEquals(Arrays.asList("Yuan", "Dollar", "200"), Arrays.asList(spread.getText(0, 1), spread.getText(0, 3), spread.getText(3, 1)));
        session.set("org", Collections.singletonList(1610L), 0);
        session.search();
        assertEquals("320", spread.getText(3, 1));
    }

    @Test
    void emptyRowsExportAndPrint() {
        FormView form = analysis();
        // The export records a download whose file name ends with the analysis title and .xlsx.
        // Print is recorded as a client call on the spread.
        session.op("exportexcel");
        assertTrue(form.getRecords().stream().anyMatch(line -> line.startsWith("download: ") && line.endsWith("方案内查询分析.xlsx")));
        session.op("print");
        assertTrue(recorded(form, "client: spreadap.print []"));
        // Org 1613 has no data, so data row 3 is empty and the hide and show operations toggle it.
        session.set("org", Collections.singletonList(1613L), 0);
        session.search();
        session.op("hideemptyrow");
        assertTrue(form.getSpread("spreadap").isRowHidden(3));
        session.op("showemptyrow");
        assertFalse(form.getSpread("spreadap").isRowHidden(3));
    }

    @Test
    void closingForgetsTheSheetSize() {
        FormView form = analysis();
        IPageCache cache = form.getPageCache();
        // maxrow is 3, the index of the only data row, and closing removes it from the cache the
        // test still holds.
        assertEquals("3", cache.get("maxrow"));
        session.close(null);
        assertNull(cache.get("maxrow"));
    }
}
