/*
 * Tests for the metric member form fpm_member_metric, each starting from a new member whose
 * bodysystem is set to 10. The tests set fields through session and read back client properties,
 * combo items, model values and the form's record lines. They check the required flags, how metric
 * type narrows the use and data-type combos, the formula editor round trip, the cap on non-preset
 * metrics at save, and which system a new member takes from the list search.
 */
package kd.tmc.fpm.formplugin.dimmanager;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.formplugin.FormTestCase;

class MetricMemberEditTest extends FormTestCase {

    private FormView form;

    @BeforeEach
    void openNew() throws Exception {
        load("fpm");
        // A null id opens a new member; session calls act on the form opened last, so a test that
        // opens another form afterwards drives that one instead.
        form = open("fpm_member_metric", null);
        // System 10 is the value the formula editor later receives as its model parameter and the
        // system the 19 saved members below join.
        session.set("bodysystem", "10", 0);
    }

    @SuppressWarnings("unchecked")
    private String items(String key) {
        // Joins the values of a combo's items with no separator, so items "1" and "2" read as
        // "12"; the comboItems property is cast unchecked to a list of ComboItem.
        return ((List<ComboItem>) form.getClientProperty(key, "comboItems")).stream().map(ComboItem::getValue).collect(Collectors.joining());
    }

    @Test
    void typeUseAndDataTypeAreRequiredAndANewMemberIsAMoneyMetric() {
        for (String key : new String[]{"metrictype", "metricuse", "metricdatatype"}) {
            assertEquals(true, form.getClientProperty(key, "mustInput"));
        }
        // A new member offers uses 1 and 2 and defaults its data type to 1; stored member 82
        // disables flexpanelap1 while 83 enables it.
        assertEquals("12", items("metricuse"));
        assertEquals("1", form.getModel().getValue("metricdatatype"));
        assertEquals("Metric", form.getModel().getValue("dimtype"));
        assertFalse(open("fpm_member_metric", 82L).isEnabled("flexpanelap1"));
        assertTrue(open("fpm_member_metric", 83L).isEnabled("flexpanelap1"));
    }

    @Test
    void metricTypeNarrowsTheCombosAndTheFormula() {
        // Metric type 1 leaves only use 2 and data type 1 and makes the formula optional; type 2
        // offers use 1 and data types 1 to 3 and makes the formula required.
        session.set("metrictype", "1", 0);
        assertEquals("2", items("metricuse"));
        assertEquals("1", items("metricdatatype"));
        assertEquals(false, form.getClientProperty("computeformula", "mustInput"));
        session.set("metrictype", "2", 0);
        assertEquals("1", items("metricuse"));
        assertEquals("123", items("metricdatatype"));
        assertEquals(true, form.getClientProperty("computeformula", "mustInput"));
        // Keeps every record line that pushed metricuse combo items; the regex on the last one
        // requires 选用 and forbids the character 分 anywhere in that line.
        List<String> shown = form.getRecords().stream().filter(line -> line.startsWith("client: metricuse.comboItems")).collect(Collectors.toList());
        assertTrue(shown.get(shown.size() - 1).matches("[^分]*选用[^分]*"), shown.toString());
    }

    @Test
    void formulaEditorReturnsTheFormula() {
        // Clicking computeformula opens the editor with the current text as expressiondesc and the
        // bodysystem id 10 as model; closing it with a map writes that map's expressiondesc back
        // into the field.
        session.set("computeformula", "old", 0);
        session.click("computeformula");
        FormView editor = session.current();
        assertEquals("fpm_valueformulaconfig", editor.getFormShowParameter().getFormId());
        assertEquals(10L, (Long) editor.getFormShowParameter().getCustomParam("model"));
        assertEquals("old", editor.getFormShowParameter().getCustomParam("expressiondesc"));
        session.close(Collections.singletonMap("expressiondesc", "Amount * 2"));
        assertEquals("Amount * 2", form.getModel().getValue("computeformula"));
    }

    @Test
    void atMostTwentyNonPresetMetrics() {
        session.set("metrictype", "1", 0);
        session.set("metricuse", "2", 0);
        // Nineteen new members of system 10 with dimtype Metric, so saving this new form would
        // exceed the limit of 20.
        DynamicObject[] members = new DynamicObject[19];
        for (int i = 0; i < members.length; i++) {
            members[i] = BusinessDataServiceHelper.newDynamicObject("fpm_member");
            members[i].set("bodysystem", 10L);
            members[i].set("dimtype", "Metric");
        }
        // with M-RATE there are 20 non-preset metrics
        SaveServiceHelper.save(members);
        // The save records the limit error and ends with the cancelled record as the last line.
        session.op("save");
        assertTrue(form.getRecords().contains("error: 新增度量及指标记录失败。当前体系下非预置指标数量不可超过20个，请确认。"));
        assertEquals("op: save cancelled", form.getRecords().get(form.getRecords().size() - 1));
        // Renaming stored member 83 under the same count saves and is not cancelled, so the limit
        // does not stop saving a member that already exists.
        FormView stored = open("fpm_member_metric", 83L);
        session.set("name", "Rate in percent", 0);
        session.op("save");
        assertEquals("Rate in percent", BusinessDataServiceHelper.loadSingle(83L, "fpm_member").getString("name"));
        assertFalse(stored.getRecords().contains("op: save cancelled"));
    }

    @Test
    void newMemberTakesTheFirstSystemOfTheListSearch() {
        // The list's bodysystem.id filter holds 10 and 11; new takes the first, 10, and fills
        // dimension with 71.
        session.list("fpm_member_metric");
        session.set("bodysystem.id", Arrays.asList(10L, 11L), 0);
        session.op("new");
        FormView created = session.current();
        assertEquals(10L, ((DynamicObject) created.getModel().getValue("bodysystem")).getPkValue());
        assertEquals(71L, ((DynamicObject) created.getModel().getValue("dimension")).getPkValue());
        // Closing returns to the list; with the filter cleared, the next new form has no
        // bodysystem.
        session.close(null);
        session.set("bodysystem.id", null, 0);
        session.op("new");
        assertNull(session.current().getModel().getValue("bodysystem"));
    }
}
