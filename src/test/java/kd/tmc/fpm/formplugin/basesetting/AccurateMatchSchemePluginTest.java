/*
 * Checks the accurate-match scheme dialog as a rule of body system 10 opens it. Tests pass a
 * purpose and an optional saved scheme as JSON. They then read the match-field combo options, the
 * values of row 0, and which cells are visible or enabled. The last test walks the confirm checks
 * in the order they fire: duplicate own-side field, duplicate other-side field, empty field,
 * missing counterparty-org flag. Once all pass, the dialog returns an AccurateMatchScheme and
 * closes.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.form.field.ComboItem;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.formplugin.FormTestCase;

class AccurateMatchSchemePluginTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        // Runs after the base class has reset the store and opened a session, so each test starts
        // from these two fixtures only.
        load("fpm");
        load("innertraderule");
    }

    /** The dialog as a rule of system 10 opens it. */
    private FormView scheme(String purpose, String json) {
        // The three pass_param entries hand the dialog its system, purpose and saved scheme. A
        // null purpose or scheme is passed as it is.
        Map<String, Object> params = new HashMap<>();
        params.put("pass_param_system", 10L);
        params.put("pass_param_purpose", purpose);
        params.put("pass_param_accuratematchscheme", json);
        session.open("fpm_accuratematchscheme", null, params);
        return session.current();
    }

    @SuppressWarnings("unchecked")
    private String items(FormView form, String key) {
        return ((List<ComboItem>) form.getClientProperty(key, "comboItems")).stream().map(ComboItem::getValue).collect(Collectors.joining(","));
    }

    /**
     * Every read here is of row 0 of the entry grid.
     */
    private Object value(FormView form, String key) {
        return form.getModel().getValue(key, 0);
    }

    @Test
    void newInnerAuditSchemePairsTheOrgWithTheCounterpartyByNumber() {
        // For inneraudit with no saved scheme, one default row is filled. Our side is limited to
        // Org, and the other side offers Company, Custom1 and counterpartyname. The row matches on
        // number with equal. The attribute and relation cells are locked, and the counterparty-org
        // column is hidden.
        FormView form = scheme("inneraudit", null);
        assertEquals("Org", items(form, "entry_our_match_field"));
        assertEquals("Company,Custom1,counterpartyname", items(form, "entry_other_match_field"));
        assertEquals("Org", value(form, "entry_our_match_field"));
        assertEquals("counterpartyname", value(form, "entry_other_match_field"));
        assertEquals(true, value(form, "entry_correspondence_org"));
        assertEquals("number", value(form, "entry_match_attr"));
        assertEquals("equal", value(form, "entry_match_relation"));
        assertFalse(form.isVisible("entry_correspondence_org"));
        assertFalse(form.isEnabled("entry_match_attr#0"));
        assertFalse(form.isEnabled("entry_match_relation#0"));
    }

    @Test
    void passedSchemeFillsTheRowsAndInnerCancelLocksTheCounterpartyFlag() {
        // The passed relation is upper-case EQUAL. For innercancel, the counterparty-org cell of
        // row 0 is disabled even though its flag is false.
        FormView form = scheme("innercancel", "{\"schemeEntrys\":[{\"ourSideField\":\"Org\",\"otherSideField\":\"Company\","
                + "\"attr\":\"name\",\"relation\":\"EQUAL\",\"correspondenceOrg\":false}]}");
        assertEquals(1, form.getModel().getEntryEntity("entryentity").size());
        assertEquals("Company", value(form, "entry_other_match_field"));
        assertEquals("name", value(form, "entry_match_attr"));
        assertEquals(false, value(form, "entry_correspondence_org"));
        assertFalse(form.isEnabled("entry_correspondence_org#0"));
    }

    @Test
    void confirmChecksTheRowsThenReturnsTheScheme() {
        // With no purpose, the dialog still starts with a default row 0. The added row 1 is
        // changed step by step to trip each confirm check in turn.
        FormView form = scheme(null, null);
        session.op("addrow");
        session.set("entry_our_match_field", "Org", 1);
        session.set("entry_other_match_field", "Company", 1);
        session.op("confirm");
        // Row 2 repeats row 1's own-side Org, so the message names rows 2 and 1.
        assertTrue(form.getRecords().contains("error: 请确认第“2”行及第“1”行分录中，本方匹配字段设置不允许重复。"));
        // Clearing the own side and choosing counterpartyname on the other side moves the failure
        // to the other-side duplicate check against row 1.
        session.set("entry_our_match_field", "", 1);
        session.set("entry_other_match_field", "counterpartyname", 1);
        session.op("confirm");
        assertTrue(form.getRecords().contains("error: 请确认第“2”行及第“1”行分录中，对方匹配字段设置不允许重复。"));
        // Custom1 is unique, so the remaining failure is the empty own-side field of row 2.
        session.set("entry_other_match_field", "Custom1", 1);
        session.op("confirm");
        assertTrue(form.getRecords().contains("error: 保存失败。第“2”行分录中，本方及对方匹配的维度/字段不允许为空，请确认。"));
        // Deleting row 2 leaves only the default row. With its counterparty-org flag off, no row
        // marks the counterparty org, which fails.
        session.select(null, 1);
        session.op("deleterow");
        session.set("entry_correspondence_org", false, 0);
        session.op("confirm");
        assertTrue(form.getRecords().contains("error: 保存失败，请设置唯一的一组匹配字段记录作为往来组织标识。"));
        session.set("entry_correspondence_org", true, 0);
        session.set("entry_match_relation", "equal", 0);
        session.op("confirm");
        // The returned scheme is named from its row: the caption of our side, compared with the
        // other side.
        AccurateMatchScheme scheme = (AccurateMatchScheme) form.getReturnData();
        assertEquals("'编报主体' 等于 'Counterparty'", scheme.getName());
        assertEquals("counterpartyname", scheme.getSchemeEntrys().get(0).getOtherSideField());
        assertTrue(form.isClosed());
    }
}
