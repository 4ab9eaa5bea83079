/*
 * Tests of the subject edit form against the "fpm" fixture. They cover how flow drives the
 * cash-flow kind and the parent lookup, locking on the forecast form, formula editing, carrying
 * the parent into a new subject, and balance-subject links. The id helper reduces references to
 * their primary key and leaves other values as they are.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.tmc.fpm.formplugin.FormTestCase;

class MemberSubjectEditPluginTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
    }

    private Object id(FormView form, String key) {
        Object value = form.getModel().getValue(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Test
    void flowSetsTheCashFlowKind() {
        FormView form = open("fpm_membersubject", null);
        // Flow "3" gives cash-flow kind "2", while flow "1" gives "1".
        session.set("flow", "3", 0);
        assertEquals("2", form.getModel().getValue("cashflowattr"));
        session.set("flow", "1", 0);
        assertEquals("1", form.getModel().getValue("cashflowattr"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void savedSubjectShowsItsWaysAndLinks() {
        FormView parent = open("fpm_membersubject", 84L);
        List<ComboItem> ways = (List<ComboItem>) parent.getClientProperty("ways", "comboItems");
        // Joining the combo values into "12" shows that subject 84 offers only ways 1 and 2.
        assertEquals("12", ways.stream().map(ComboItem::getValue).collect(Collectors.joining()));
        FormView balance = open("fpm_membersubject", 86L);
        // Balance subject 86 links to 84 and 85 through fbasedataid_id, and loading those links
        // leaves the model unchanged.
        List<Object> linked = balance.getModel().getDataEntity().getDynamicObjectCollection("linkendsubject").stream()
                .map(row -> row.get("fbasedataid_id")).collect(Collectors.toList());
        assertEquals(Arrays.asList(84L, 85L), linked);
        assertFalse(balance.getModel().getDataChanged());
    }

    @Test
    void forecastFormLocksASubjectOfAPlanSystem() {
        FormView form = open("cff_membersubject", 85L);
        // Opened from the forecast form, a subject of a plan system has flow and formula locked
        // and no save button; the plan form still shows save.
        assertFalse(form.isEnabled("flow"));
        assertFalse(form.isEnabled("formula"));
        assertFalse(form.isVisible("bar_save"));
        assertTrue(open("fpm_membersubject", 85L).isVisible("bar_save"));
    }

    @Test
    void formulaEditorReturnsTheFormula() {
        FormView form = open("fpm_membersubject", 85L);
        session.click("formula");
        FormView editor = session.current();
        assertEquals("fpm_subjectformula", editor.getFormShowParameter().getFormId());
        assertEquals(10L, (Long) editor.getFormShowParameter().getCustomParam("model"));
        assertEquals("计划科目", editor.getFormShowParameter().getCustomParam("rootName"));
        Map<String, String> formula = new HashMap<>();
        StringBuilder longText = new StringBuilder();
        // 120 repetitions of a 10-character piece give 1200 characters, but the formula field ends
        // up 997 characters long. The raw expression goes to formulavalue_tag.
        for (int i = 0; i < 120; i++) {
            longText.append("[S-IN]+1.");
        }
        formula.put("expressiondesc", longText.toString());
        formula.put("expression", "[84]+1");
        session.close(formula);
        assertEquals(997, form.getModel().getValue("formula").toString().length());
        assertEquals("[84]+1", form.getModel().getValue("formulavalue_tag"));
    }

    @Test
    void newAfterSaveKeepsTheParent() {
        FormView form = open("fpm_membersubject", 85L);
        session.op("save");
        // The save caches parent id "84". New then fills parent 84 and flow "1" from it and clears
        // the cache entry.
        assertEquals("84", form.getPageCache().get("cache_subjectmember_upid"));
        session.op("new");
        assertEquals(84L, id(form, "parent"));
        assertEquals("1", form.getModel().getValue("flow"));
        assertNull(form.getPageCache().get("cache_subjectmember_upid"));
    }

    @Test
    void parentLookupNeedsAFlowAndOffersMatchingSubjects() {
        FormView form = open("fpm_membersubject", null);
        session.set("bodysystem", "10", 0);
        // Without a flow the lookup only records an error. With flow 1 it filters to enabled
        // subjects whose ways are not 3 and whose flow is 1 or 3, offering 84 and 85.
        session.f7("parent", 0);
        assertTrue(form.getRecords().contains("error: 请先选择流向"));
        session.set("flow", "1", 0);
        session.f7("parent", 0);
        ListShowParameter lookup = (ListShowParameter) form.getShownForms().get(form.getShownForms().size() - 1);
        assertEquals("enable = 1 and (ways != 3) and (flow in [1, 3])", lookup.getListFilterParameter().getFilter().toString());
        List<Object> offered = ((ListView) session.current()).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Arrays.asList(84L, 85L), offered);
    }

    @Test
    void balanceSubjectLinksOnlyOnce() {
        FormView form = open("fpm_membersubject", null);
        session.set("bodysystem", "10", 0);
        session.set("dimtype", "Subjects", 0);
        session.set("number", "S-NEW", 0);
        // The link lookup offers only balance subject 86. Selecting it fails because 86 is already
        // linked to another subject, so the field stays empty.
        session.f7("linksubject", 0);
        assertEquals(Collections.singletonList(86L), ((ListView) session.current()).getRows().stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        session.select(null, 0);
        assertTrue(form.getRecords().stream().anyMatch(line -> line.startsWith("error: 保存失败，期初科目“S-BALOpening balance”已被“S-INReceipts”关联")));
        assertNull(form.getModel().getValue("linksubject"));
    }
}
