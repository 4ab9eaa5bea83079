/*
 * Tests the smart fetch operations of the plan report sheet on write pages, using write, fetch,
 * recorded and lastShown from ReportSheetTestCase. Fetching reads bills by match rule 1750. After
 * a fetch with true the sheet cells are filled and the bills are linked back to the report. After
 * a fetch with false the cells stay empty and only the reference amounts are stored. disableRule
 * turns that rule off mid-test so the no-rule error path can be checked.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.Spread;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Smart fetch of the plan report sheet: settings, confirms, the rule, up-track, smart version, the list. */
class ReportPlanSmartFetchTest extends ReportSheetTestCase {

    /**
     * Returns the primary keys of the rows in the list view the session currently shows, in order.
     */
    private List<Object> rows() {
        return ((ListView) session.current()).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Sets enable to "0" on rule 1750 and saves it, leaving no enabled rule for the sheet's fetch
     * or rule display.
     */
    private static void disableRule() {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(1750L, "fpm_matchrule");
        rule.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    @Test
    void planAmountSettingConfirmsThenFillsDetailRowsFromTheRulesBills() {
        FormView sheet = write(1202L);
        // The overwrite confirm comes first. Then detail rows from row 6 on are filled from the
        // bills, and row 10 stays empty.
        fetch(true);
        assertTrue(recorded(sheet, "confirm: 本次操作将会覆盖更新计划表中已填报的计划额度数据信息，请确认是否继续执行。"));
        Spread spread = sheet.getSpread("spreadap");
        assertEquals(Arrays.asList("Retail", "Yuan", "Shop", "200"),
                Arrays.asList(spread.getText(6, 0), spread.getText(6, 2), spread.getText(6, 3), spread.getText(6, 5)));
        assertEquals("70", spread.getText(8, 6));
        assertEquals("30", spread.getText(9, 6));
        assertEquals("", spread.getText(10, 0));
        // The fetch writes the report id back into the first entry of bill 1711; track-up later
        // relies on this link.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1711L, "fpm_inoutcollect");
        assertEquals(1202L, bill.getDynamicObjectCollection("entryentity").get(0).getLong("entry_relateplanreportid"));
    }

    @Test
    void withoutSettingOrEnabledRuleNothingIsFetched() {
        FormView detail = write(41L);
        // Template 41 has no smart fetch setting, so the operation stops with a tip.
        session.op("smartplangetval");
        assertTrue(recorded(detail, "tip: 模板未配置智能编制取值设置。"));
        disableRule();
        FormView fixed = write(1201L);
        fetch(true);
        assertTrue(recorded(fixed, "error: 无可用的智能编报业务取数规则。"));
        assertEquals("", fixed.getSpread("spreadap").getText(3, 1));
    }

    @Test
    void referenceValueSettingKeepsPlanAmountsOnNoAndFillsThemOnYes() {
        FormView sheet = write(1201L);
        fetch(false);
        Spread spread = sheet.getSpread("spreadap");
        assertEquals("", spread.getText(3, 1));
        // Sums the stored reference amounts over all main dimension rows. compareTo is used
        // because BigDecimal equals would also compare the scale.
        BigDecimal references = BusinessDataServiceHelper.loadSingle(1201L, "fpm_report").getDynamicObjectCollection("maindimentry").stream()
                .map(row -> row.getBigDecimal("planreferenceamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        assertEquals(0, new BigDecimal("350").compareTo(references));
        // A second fetch, with true, now writes plan amounts into the cells, for example 250 in B4
        // and 500 in B5.
        fetch(true);
        assertEquals(Arrays.asList("250", "30", "500", "70"),
                Arrays.asList(spread.getText(3, 1), spread.getText(3, 4), spread.getText(4, 1), spread.getText(5, 3)));
    }

    @Test
    void matchRuleOpensReadOnlyOrIsMissing() {
        FormView sheet = write(1201L);
        // The rule opens in view status, showing rule 1750. Once the rule is disabled, the same
        // operation reports that no rule is available.
        session.op("showmapset");
        FormShowParameter shown = lastShown(sheet);
        assertEquals("fpm_matchrule", shown.getFormId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(1750L, session.current().getModel().getDataEntity().getLong("id"));
        session.close(null);
        disableRule();
        session.op("showmapset");
        assertTrue(recorded(sheet, "error: 无可用的智能编报业务取数规则。"));
    }

    @Test
    void trackUpListsTheBillsRelatedToTheReportByItsFetch() {
        FormView sheet = write(1201L);
        // Before any fetch the report has no related bills. After it, track-up lists the four
        // bills it touched.
        session.op("trackupop");
        assertTrue(recorded(sheet, "tip: 无关联数据。"));
        fetch(true);
        session.op("trackupop");
        assertEquals(Arrays.asList(1711L, 1712L, 1713L, 1716L), rows());
    }

    @Test
    void smartVersionShowsTheReferenceValues() {
        FormView sheet = write(1201L);
        // The smart version form is flagged ISSMARTVER. It shows the reference value 250 in B4
        // even though fetch(false) left the sheet's own B4 empty.
        session.op("showsmartgetversion");
        assertTrue(recorded(sheet, "tip: 无关联数据。"));
        fetch(false);
        session.op("showsmartgetversion");
        FormView smart = session.current();
        assertEquals(Boolean.TRUE, smart.getFormShowParameter().getCustomParam("ISSMARTVER"));
        assertEquals("250", smart.getSpread("spreadap").getText(3, 1));
        assertEquals("", smart.getSpread("spreadap").getText(4, 1));
    }

    @Test
    void collectionListOpensInANewTab() {
        write(1201L);
        // containsAll is used because the list may hold further collection bills besides 1711 and
        // 1714.
        session.op("showinoutcoll");
        assertEquals("fpm_inoutcollect", ((ListView) session.current()).getBillFormId());
        assertTrue(rows().containsAll(Arrays.asList(1711L, 1714L)));
    }
}
