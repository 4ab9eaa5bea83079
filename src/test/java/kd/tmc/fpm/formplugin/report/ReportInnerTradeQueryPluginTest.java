/*
 * Checks the inner trade query form opened on its own: the defaults it fills on open, the choices
 * each lookup offers, how changing one filter clears or refills the fields that depend on it, and
 * which fields a search needs. Each test loads the fpm data set and opens a fresh form; text()
 * renders a model value through Values.text so values compare as strings. The first test also
 * shows that the system picked last is remembered across a close and reopen.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.formplugin.FormTestCase;

class ReportInnerTradeQueryPluginTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
    }

    private String text(FormView form, String key) {
        return Values.text(form.getModel().getValue(key));
    }

    @Test
    void opensOnTheDefaultSystemWithItsDefaults() {
        FormView form = open("fpm_innertrade_query", null);
        assertEquals(10L, ((DynamicObject) form.getModel().getValue("bodysys")).getPkValue());
        assertEquals(6L, ((DynamicObject) form.getModel().getValue("exratetable")).getPkValue());
        assertEquals(5L, ((DynamicObject) form.getModel().getValue("orgcurrency")).getPkValue());
        assertEquals(50L, ((DynamicObject) form.getModel().getValue("reporttype")).getPkValue());
        // Period defaults to 88 alone, though the lookup offers both 87 and 88.
        assertEquals("[88]", text(form, "period"));
        session.set("bodysys", 11L, 0);
        session.close(null);
        // The system chosen before closing, 11, replaces the default 10 on the next open.
        assertEquals(11L, ((DynamicObject) open("fpm_innertrade_query", null).getModel().getValue("bodysys")).getPkValue());
    }

    @Test
    void lookupsFollowTheSystemAndTheApp() {
        open("fpm_innertrade_query", null);
        assertEquals(Arrays.asList(10L, 11L), lookup("bodysys"));
        assertEquals(Arrays.asList(50L, 51L, 52L, 53L), lookup("reporttype"));
        assertEquals(Arrays.asList(87L, 88L), lookup("period"));
        assertEquals(Arrays.asList(80L, 81L), lookup("reportorg"));
        assertEquals(Collections.singletonList(96L), lookup("currency"));
        session.set("reporttype", 52L, 0);
        // Report type 52 narrows the period choices to 89 only.
        assertEquals(Collections.singletonList(89L), lookup("period"));
        FormView form = session.current();
        // With the system cleared, the period lookup is cancelled instead of opening, so the
        // current view stays the query form.
        session.set("bodysys", null, 0);
        session.f7("reporttype", 0);
        session.f7("period", 0);
        assertEquals(session.current(), form);
        assertTrue(form.getRecords().contains("f7: period cancelled"));
    }

    @Test
    void changesClearAndDefaultTheDependentFields() {
        FormView form = open("fpm_innertrade_query", null);
        session.set("reporttype", 52L, 0);
        // A new report type empties the chosen periods.
        assertEquals("[]", text(form, "period"));
        session.set("reportorg", 80L, 0);
        session.set("period", Arrays.asList(87L, 88L), 0);
        // Org 80 with periods 87 and 88 gives one rate date and locks includesavedata; org 81
        // gives another and unlocks it.
        assertEquals("2027-01-05 00:00:00", text(form, "exchangeratedate"));
        assertTrue(form.getRecords().contains("locked: includesavedata"));
        session.set("reportorg", 81L, 0);
        assertEquals("2027-01-03 00:00:00", text(form, "exchangeratedate"));
        assertTrue(form.getRecords().contains("unlocked: includesavedata"));
        session.set("bodysys", null, 0);
        // Clearing the system also clears the rate table and the org.
        assertNull(form.getModel().getValue("exratetable"));
        assertNull(form.getModel().getValue("reportorg"));
    }

    @Test
    void queryNeedsTheStatisticalFieldsAndCarriesThem() {
        FormView form = open("fpm_innertrade_query", null);
        session.set("reportorg", 81L, 0);
        session.search();
        // The query line sits second from the end; with org 81 it carries the defaulted rate date
        // and an amount unit of 1.
        assertTrue(form.getRecords().get(form.getRecords().size() - 2).contains("exchangeratedate=2027-01-03 00:00:00, amountunit=1,"));
        session.set("exchangeratedate", null, 0);
        // Without a rate date the search stops after a required-field tip, and no query line is
        // logged.
        assertEquals(Arrays.asList("tip: 请填写必录项。", "query: stopped"), form.getRecords().subList(form.getRecords().size() - 2, form.getRecords().size()));
        session.set("exchangeratedate", "2027-01-01", 0);
        session.set("amountunit", "10000", 0);
        String query = form.getRecords().get(form.getRecords().size() - 2);
        // Setting the unit searches again; the line ends with rate table, org currency, rate date
        // and unit in that order.
        assertTrue(query.endsWith("exratetable=#6 RATE-1 Daily rates, orgcurrency=#5 CNY Yuan, exchangeratedate=2027-01-01 00:00:00, amountunit=10000"));
    }
}
