/*
 * Exercises the body-system edit form on the fpm fixture, mostly on saved system 10 and the four
 * rows of its report-type entry, applyrereportentry. It checks the defaults of a new system, the
 * org lock and summary texts of a saved one, and what choosing an org fills in. It also checks the
 * lookups and the delete, enable, disable and summary-report operations. Each of those operations
 * acts on the rows chosen through select. Messages are read from the form's records as lines of
 * the form "kind: text".
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.tmc.fpm.formplugin.FormTestCase;

class BodySysManageEditTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
    }

    /**
     * Saved system 10 from the fpm fixture.
     */
    private FormView system() {
        return open("fpm_bodysysmanage", 10L);
    }

    private Object entry(FormView view, String key, int row) {
        return view.getModel().getValue(key, row);
    }

    /**
     * Like the base class lookup, but on a chosen row, because the report-type lookup belongs to
     * an entry row. The lookup list is closed again before returning.
     */
    private List<Object> lookupIds(String field, int row) {
        session.f7(field, row);
        List<Object> ids = ((ListView) session.current()).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        session.close(null);
        return ids;
    }

    /**
     * Selects the given rows of the report-type entry, so the next row operation acts on them.
     */
    private void select(FormView view, int... rows) {
        session.select("applyrereportentry", rows);
    }

    @Test
    @SuppressWarnings("unchecked")
    void newSystemIsFilledForTheUserAndApp() {
        FormView form = open("fpm_bodysysmanage", null);
        // A new system has user 1 as creator and manager, and the fpm app as its type. The
        // org-control combo offers 1, 2 and 3 in that order, joined here without separators. The
        // org stays editable.
        assertEquals(1L, ((DynamicObject) form.getModel().getValue("creatormanage")).getPkValue());
        assertEquals(1L, ((DynamicObject) form.getModel().getValue("manager")).getPkValue());
        assertEquals("1", form.getModel().getValue("managertype"));
        assertEquals("1", form.getModel().getValue("source"));
        assertEquals("fpm", form.getModel().getValue("apptype"));
        assertEquals(1, form.getModel().getValue("apptypevalue"));
        List<ComboItem> items = (List<ComboItem>) form.getClientProperty("orgcontrol", "comboItems");
        assertEquals("123", items.stream().map(ComboItem::getValue).collect(Collectors.joining()));
        assertTrue(form.isEnabled("org"));
    }

    @Test
    void savedSystemLocksOrgAndShowsSumReportTexts() {
        FormView form = system();
        // Once saved, the org is locked. Filling the summary-report texts on load must not mark
        // the model as changed.
        assertFalse(form.isEnabled("org"));
        assertEquals("是", entry(form, "issumreporttext", 0));
        assertEquals("否", entry(form, "issumreporttext", 1));
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    void accountingOrgBringsCurrencyAndRateTable() {
        FormView form = open("fpm_bodysysmanage", null);
        // Org 1 brings currency 5 and rate table 6, and org 2 brings the same currency. Org 3
        // clears both fields rather than leaving the values of the previous org.
        session.set("org", "1", 0);
        assertEquals(5L, ((DynamicObject) form.getModel().getValue("currency")).getPkValue());
        assertEquals(6L, ((DynamicObject) form.getModel().getValue("ratetype")).getPkValue());
        session.set("org", "2", 0);
        assertEquals(5L, ((DynamicObject) form.getModel().getValue("currency")).getPkValue());
        session.set("org", "3", 0);
        assertNull(form.getModel().getValue("currency"));
        assertNull(form.getModel().getValue("ratetype"));
    }

    @Test
    void lookupsOfferFundOrgsAndUnusedEnabledReportTypes() {
        FormView form = system();
        // The org lookup offers orgs 1 and 3 only. The report-type lookup on row 0 offers only
        // type 54.
        assertEquals(Arrays.asList(1L, 3L), lookupIds("org", 0));
        assertEquals(Collections.singletonList(54L), lookupIds("rerporttype", 0));
        // Picking the first lookup row for row 1 writes type 54 into that row.
        session.f7("rerporttype", 1);
        session.select(null, 0);
        assertEquals(54L, ((DynamicObject) entry(form, "rerporttype", 1)).getPkValue());
    }

    @Test
    void deleteNeedsASelectionAndATypeNoTemplateUses() {
        FormView form = system();
        // With nothing selected, delete only shows a tip. Row 0 is used by a template, so it stays
        // and four rows remain. Row 3 has no such use and is removed.
        session.op("rereporttypedelete");
        assertTrue(form.getRecords().contains("tip: 请选择一行进行操作。"));
        select(form, 0);
        session.op("rereporttypedelete");
        assertTrue(form.getRecords().contains("error: “RT-M1”（Monthly plan）已被资金计划模板引用，无法删除。"));
        assertEquals(4, form.getModel().getEntryEntity("applyrereportentry").size());
        select(form, 3);
        session.op("rereporttypedelete");
        assertEquals(3, form.getModel().getEntryEntity("applyrereportentry").size());
    }

    @Test
    void enableKeepsOneReportTypeACycle() {
        FormView form = system();
        // Row 3's report type itself is disabled, so enabling the row is refused with a tip.
        select(form, 3);
        session.op("rereporttypeenable");
        assertTrue(form.getRecords().contains("tip: 编报类型“Old plan”已禁用，无法启用。"));
        // Enabling row 1 makes it the enabled row of its cycle. The asserts below check the row it
        // replaces and a row of another cycle.
        select(form, 1);
        session.op("rereporttypeenable");
        // the selected row of the monthly cycle is enabled, the other row of that cycle disabled
        assertEquals("disable", entry(form, "rereporttypestatus", 0));
        assertEquals("enable", entry(form, "rereporttypestatus", 1));
        assertEquals("enable", entry(form, "rereporttypestatus", 2));
        assertTrue(form.getRecords().contains("success: 启用成功。"));
    }

    @Test
    void disableIsRefusedForATypeAnEnabledTemplateUses() {
        FormView form = system();
        // Row 2 is used by an enabled template, so disable is refused and its status stays enable.
        // Row 0 is also used by a template, yet it can be disabled, so only use by an enabled
        // template blocks this.
        select(form, 2);
        session.op("rereporttypedisable");
        assertTrue(form.getRecords().contains("tip: 编报类型“Yearly plan”已被启用的资金计划模板引用，无法禁用。"));
        assertEquals("enable", entry(form, "rereporttypestatus", 2));
        select(form, 0);
        session.op("rereporttypedisable");
        assertEquals("disable", entry(form, "rereporttypestatus", 0));
    }

    @Test
    void sumReportOpensAndClosesOnTheSelectedRows() {
        FormView form = system();
        // Open sets the flag on every selected row, here 1 and 2. Close on row 0 clears its flag
        // and records a success message.
        select(form, 1, 2);
        session.op("issumreportopen");
        assertEquals(true, entry(form, "issumreport", 1));
        assertEquals(true, entry(form, "issumreport", 2));
        select(form, 0);
        session.op("issumreportclose");
        assertEquals(false, entry(form, "issumreport", 0));
        assertTrue(form.getRecords().contains("success: 汇总上报已取消。"));
    }
}
