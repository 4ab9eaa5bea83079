/*
 * Drives the match rule edit form through a scripted session, the way a user would: each test sets
 * fields, then checks model values, enabled and visible states, combo items read from client
 * properties, and the tip, error and confirm lines the form records. Many tests start from the
 * same new rule, built by newRuleOnTheCollectionBill. That rule is stored in the form field, which
 * every helper reads. The session always acts on the current view. After an action opens a dialog
 * or a new form, a test reaches that view through session.current.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.formplugin.FormTestCase;

class MatchRuleEditTest extends FormTestCase {

    /**
     * Exact text of the tip shown when two rows map to the same bill field. recorded needs an
     * exact line match, so this text must equal the form's message character for character.
     */
    private static final String FLOW_TIP = "维度与业务单据映射关系不允许出现多对一, 请检查。【期间】、【编报主体】对应的业务单据字段配置";

    /**
     * View under test. Every helper reads it, so each test must assign it, from open or from
     * session.current after an operation, before calling a helper.
     */
    private FormView form;

    /**
     * Runs before each test, so every test starts with the fpm and matchrule data loaded. Tests
     * depend on records from them, such as rules 960 and 961 and members 950 and 953.
     */
    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("matchrule");
    }

    /** A new rule of system 10 with the in/out collection bill chosen for execute control. */
    private void newRuleOnTheCollectionBill() {
        // The bill is set after the system and the purpose, and the link entity is set last.
        // Changing the bill resets the link entity and its choices (see
        // billRebuildsLinkEntitiesAndPresetsTheSupplementCondition), so a link entity set earlier
        // would be lost.
        form = open("fpm_matchrule", null);
        session.set("bodysys", "10", 0);
        session.set("fetchpurpose", "2", 0);
        session.set("businessbill", "fpm_inoutcollect", 0);
        session.set("linkentity", "fpm_inoutcollect", 0);
    }

    private Object value(String key, int row) {
        return form.getModel().getValue(key, row);
    }

    /**
     * Returns the primary key of a base data value, or null when the field is empty. This lets
     * tests compare ids such as 950L without loading entities.
     */
    private Object pk(String key, int row) {
        Object value = value(key, row);
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    @SuppressWarnings("unchecked")
    private String items(String key) {
        // Joins the values of the field's combo items with commas, for example "1,2". The
        // comboItems client property is cast to a list and streamed, so the form must have set
        // items for the key or this throws a NullPointerException.
        return ((List<ComboItem>) form.getClientProperty(key, "comboItems")).stream().map(ComboItem::getValue).collect(Collectors.joining(","));
    }

    private String dimensions() {
        // Encodes each entry row as dimension id, map relation and match property joined by
        // colons, with rows separated by spaces. An empty match property leaves a trailing colon,
        // as in "73:contains:".
        return form.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("entry_dimensiondetail_id") + ":" + row.getString("entry_maprelation") + ":" + row.getString("entry_matchprop"))
                .collect(Collectors.joining(" "));
    }

    private boolean recorded(String line) {
        // Needs an exact match against a recorded line. Tests that only know the start of a
        // message use startsWith on getRecords instead.
        return form.getRecords().contains(line);
    }

    @Test
    void newRuleTakesTheSystemOfTheListSearch() {
        session.list("fpm_matchrule");
        // The list filter holds systems 10 and 11. The new rule opened from the list gets system
        // 10 and builds 7 entry rows.
        session.set("bodysys.id", Arrays.asList(10L, 11L), 0);
        session.op("new");
        form = session.current();
        assertEquals(10L, pk("bodysys", 0));
        assertEquals(7, form.getModel().getEntryEntity("entryentity").size());
        // After the form is closed, the filter is cleared, and the next new rule opens without a
        // system.
        session.close(null);
        session.set("bodysys.id", null, 0);
        session.op("new");
        form = session.current();
        assertNull(pk("bodysys", 0));
    }

    @Test
    void purposesFollowTheApp() {
        form = open("fpm_matchrule", null);
        // The purpose choices depend on the form id that opens the plugin: fpm_matchrule offers 1
        // and 2, cff_matchrule offers 3 and 4.
        assertEquals("1,2", items("fetchpurpose"));
        form = open("cff_matchrule", null);
        assertEquals("3,4", items("fetchpurpose"));
    }

    @Test
    void savedRulesAreLockedOrRepairedWhenBound() {
        // Stored rule 960 opens locked: bill, purpose and abnormal condition are disabled, save is
        // hidden, and the row field of row 1 is disabled.
        form = open("fpm_matchrule", 960L);
        assertFalse(form.isEnabled("businessbill"));
        assertFalse(form.isEnabled("fetchpurpose"));
        assertFalse(form.isEnabled("abnormalcondition"));
        assertFalse(form.isVisible("bar_save"));
        assertFalse(form.isEnabled("entry_businessbillfield", 1));
        // Rule 961 loads with link entity entryentity, and its row fields are offered with the
        // entryentity prefix. The last assert shows that whatever the form fills in on load does
        // not mark the model as changed.
        form = open("fpm_matchrule", 961L);
        assertEquals("entryentity", value("linkentity", 0));
        assertTrue(items("entry_businessbillfield").contains("entryentity.entry_relatereportno"));
        assertTrue(form.isEnabled("abnormalcondition"));
        assertFalse(form.isEnabled("entry_matchprop", 1));
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    void systemBuildsOneRowPerDimensionAndVisibleDetailField() {
        form = open("fpm_matchrule", null);
        session.set("bodysys", "10", 0);
        // Seven rows in dimension order. For example "73:contains:" is dimension 73 with relation
        // contains and no match property.
        String grid = "70:equals:name 73:contains: 75:equals:name 74:equals:name 72:equals:name 900:equals: 901:equals:name";
        assertEquals(grid, dimensions());
        assertFalse(form.isEnabled("entry_allowempty", 5));
        assertFalse(form.isEnabled("entry_secondbusinessbill", 1));
        assertTrue(form.isEnabled("entry_dimensionmembermap", 4));
        // Removing row 0 and then running reset_bar gives back the same seven rows. Reset rebuilds
        // the rows from the chosen system, not from the rows left in the grid.
        form.getModel().getEntryEntity("entryentity").remove(0);
        session.item("reset_bar");
        assertEquals(grid, dimensions());
    }

    @Test
    void lookupsOfferAuthorizedSystemsAndBillsOnly() {
        form = open("fpm_matchrule", null);
        // lookup lists the ids offered by a field's F7. Only system 10 and the three named bills
        // are offered.
        assertEquals(Arrays.asList(10L), lookup("bodysys"));
        assertEquals(Arrays.asList("fpm_inoutcollect", "fpm_supplement_bill", "psd_schedulebill"), lookup("businessbill"));
        // Opens the bill F7 and picks its third row (index 2), psd_schedulebill. Choosing it also
        // records a tip.
        session.f7("businessbill", 0);
        session.select(null, 2);
        assertEquals("psd_schedulebill", pk("businessbill", 0));
        assertTrue(form.getRecords().stream().anyMatch(line -> line.startsWith("tip: 付款排程单即付款任务池")));
    }

    @Test
    void purposePresetsOrClearsTheBill() {
        form = open("fpm_matchrule", null);
        session.set("bodysys", "10", 0);
        // Purpose 1 presets the collection bill and an apply condition, and disables allow-empty
        // on row 4.
        session.set("fetchpurpose", "1", 0);
        assertEquals("fpm_inoutcollect", pk("businessbill", 0));
        assertEquals("废弃状态 等于 否", value("applycondition", 0));
        assertFalse(form.isEnabled("entry_allowempty", 4));
        assertEquals("fpm_inoutcollect", items("linkentity"));
        // Clearing the purpose clears the bill but keeps the apply condition. Only the later
        // switch to purpose 2 empties it and swaps which rows allow empty.
        session.set("fetchpurpose", "", 0);
        assertNull(value("businessbill", 0));
        assertEquals("废弃状态 等于 否", value("applycondition", 0));
        session.set("fetchpurpose", "2", 0);
        assertEquals("", value("applycondition", 0));
        assertTrue(form.isEnabled("entry_allowempty", 4));
        assertFalse(form.isEnabled("entry_allowempty", 2));
    }

    @Test
    void billRebuildsLinkEntitiesAndPresetsTheSupplementCondition() {
        newRuleOnTheCollectionBill();
        session.set("entry_businessbillfield", "applyorg", 0);
        // Switching to the supplement bill presets an abnormal condition whose tag holds system
        // 10, clears the row field set on row 0, and clears the link entity.
        session.set("businessbill", "fpm_supplement_bill", 0);
        assertEquals("体系.名称 不等于 Group plan", value("abnormalcondition", 0));
        assertTrue(value("abnormalcondition_tag", 0).toString().contains("\"value\":\"10\""));
        assertEquals("", value("entry_businessbillfield", 0));
        assertNull(value("linkentity", 0));
        // Switching back offers the header and entryentity as link entities and removes the preset
        // condition.
        session.set("businessbill", "fpm_inoutcollect", 0);
        assertEquals("fpm_inoutcollect,entryentity", items("linkentity"));
        assertNull(value("abnormalcondition", 0));
        session.set("entry_businessbillfield", "expectdate", 1);
        // A null bill leaves no link entity choices and clears the row field set on row 1.
        session.set("businessbill", null, 0);
        assertEquals("", items("linkentity"));
        assertEquals("", value("entry_businessbillfield", 1));
    }

    @Test
    void linkEntityNarrowsTheRowFields() {
        newRuleOnTheCollectionBill();
        session.set("entry_businessbillfield", "currency", 3);
        session.set("entry_businessbillfield", "applyorg", 0);
        session.set("entry_dimensionmembermap", "950", 0);
        // Moving to the entryentity link entity clears the fields of rows 0 and 3 without any
        // confirm, even though row 0 has a member map.
        session.set("linkentity", "entryentity", 0);
        assertTrue(items("entry_businessbillfield").contains("entryentity.entry_relatereportperiod"));
        assertEquals("", value("entry_businessbillfield", 0));
        assertEquals("", value("entry_businessbillfield", 3));
        assertFalse(form.getRecords().stream().anyMatch(line -> line.startsWith("confirm:")));
        // Back on the header entity, the secondary field choices no longer carry the entryentity
        // prefix.
        session.set("linkentity", "fpm_inoutcollect", 0);
        assertFalse(items("entry_secondbusinessbill").contains("entryentity."));
    }

    @Test
    void rowFieldChecksTheOtherRowsAndSetsThePeriodMatch() {
        newRuleOnTheCollectionBill();
        session.set("entry_businessbillfield", "applyorg", 0);
        // Row 1 takes the field row 0 already uses, so the many-to-one tip is recorded and row 1's
        // match property becomes number. Choosing expectdate then empties it.
        session.set("entry_businessbillfield", "applyorg", 1);
        assertTrue(recorded("tip: " + FLOW_TIP));
        assertEquals("number", value("entry_matchprop", 1));
        session.set("entry_businessbillfield", "expectdate", 1);
        assertEquals("", value("entry_matchprop", 1));
    }

    @Test
    void rowFieldOfAMappedRowAsksBeforeClearingTheMap() {
        newRuleOnTheCollectionBill();
        session.set("entry_businessbillfield", "applyorg", 0);
        session.set("entry_dimensionmembermap", "950", 0);
        // Row 0 has a member map, so changing its field asks first. Answering no restores applyorg
        // and keeps map 950.
        session.set("entry_businessbillfield", "fundpurpose", 0);
        session.answer(false);
        assertEquals("applyorg", value("entry_businessbillfield", 0));
        assertEquals(950L, pk("entry_dimensionmembermap", 0));
        // Answering yes applies the new field and clears the member map.
        session.set("entry_businessbillfield", "fundpurpose", 0);
        session.answer(true);
        assertEquals("fundpurpose", value("entry_businessbillfield", 0));
        assertNull(value("entry_dimensionmembermap", 0));
        // after a yes the next change of a mapped row asks again
        session.set("entry_dimensionmembermap", "950", 0);
        session.set("entry_businessbillfield", "applyorg", 0);
        assertEquals(3, form.getRecords().stream().filter(line -> line.startsWith("confirm: 重新选择业务基础资料")).count());
    }

    @Test
    void secondaryFieldMustDifferAndClearsTheMap() {
        newRuleOnTheCollectionBill();
        session.set("entry_businessbillfield", "applyorg", 0);
        session.set("entry_dimensionmembermap", "950", 0);
        // A secondary field equal to the main field records a tip and clears the member map.
        session.set("entry_secondbusinessbill", "applyorg", 0);
        assertTrue(recorded("tip: 编报主体对应的业务单据字段与辅助业务字段选项不可相同。"));
        assertNull(value("entry_dimensionmembermap", 0));
    }

    @Test
    void memberMapLookupFollowsTheRowFields() {
        newRuleOnTheCollectionBill();
        // The member map F7 before any row field records a tip instead of a list.
        session.f7("entry_dimensionmembermap", 0);
        assertTrue(recorded("tip: 请选择业务单据字段。"));
        session.set("entry_businessbillfield", "applyorg", 0);
        assertEquals(Arrays.asList(950L, 953L), lookup("entry_dimensionmembermap"));
        // With opusername as the secondary field, the first offered row becomes 953, so the
        // offered members depend on both row fields.
        session.set("entry_secondbusinessbill", "opusername", 0);
        session.f7("entry_dimensionmembermap", 0);
        session.select(null, 0);
        assertEquals(953L, pk("entry_dimensionmembermap", 0));
    }

    @Test
    void conditionDialogReturnsTheCondition() {
        form = open("fpm_matchrule", null);
        // The abnormal condition needs a bill. Without one, an error is recorded and no dialog
        // opens.
        session.click("abnormalcondition");
        assertTrue(recorded("error: 请选择需要操作的业务单据。"));
        newRuleOnTheCollectionBill();
        // The apply condition dialog receives the bill's entity number and hides the advanced
        // panel.
        session.click("applycondition");
        FormView dialog = session.current();
        assertEquals("fpm_inoutcollect", dialog.getFormShowParameter().getCustomParam("entitynumber"));
        assertEquals(Boolean.FALSE, dialog.getFormShowParameter().getCustomParam("SHOW_ADVANCE_PANEL"));
        session.close("");
        session.click("abnormalcondition");
        dialog = session.current();
        // The abnormal condition dialog gets non_fields as a JSON array holding the bill.
        assertEquals("[\"fpm_inoutcollect\"]", dialog.getFormShowParameter().getCustomParam("non_fields"));
        // Enters one filter row in the dialog's grid as JSON. Confirming writes the condition text
        // back to the rule and keeps the field name in the tag.
        session.set("ffiltergrid", "{\"filterRow\":[{\"fieldName\":\"abandonstatus\",\"compareType\":\"83\",\"value\":[{\"value\":\"1\"}]}]}", 0);
        session.click("btnok");
        assertEquals("废弃状态 不等于 是", value("abnormalcondition", 0));
        assertTrue(value("abnormalcondition_tag", 0).toString().contains("abandonstatus"));
    }

    @Test
    void emptiedConditionTextClearsTheStoredCondition() {
        newRuleOnTheCollectionBill();
        // Fills the tag and real value first, so the final step can show that emptying the text
        // clears both.
        session.set("abnormalcondition_tag", "{\"expression\":\"applyorg\"}", 0);
        session.set("abnormalcondition_real", "x", 0);
        session.set("abnormalcondition", "applyorg", 0);
        session.set("abnormalcondition", "", 0);
        assertEquals("", value("abnormalcondition_tag", 0));
        assertEquals("", value("abnormalcondition_real", 0));
    }

    @Test
    void enabledRuleBesideAnotherEnabledOneIsSavedDisabled() {
        newRuleOnTheCollectionBill();
        // Saving an enabled rule while MR-1 is already enabled asks whether to save it disabled,
        // and the question names MR-1.
        session.set("number", "MR-3", 0);
        session.set("enable", "1", 0);
        session.item("bar_save");
        assertTrue(form.getRecords().stream().anyMatch(line -> line.startsWith("confirm: 新增保存记录状态将更新为“禁用”") && line.contains("“MR-1”（Plan collection）")));
        // No cancels the save, so only the 2 stored rules exist.
        session.answer(false);
        assertEquals(2, BusinessDataServiceHelper.load("fpm_matchrule", "id", null).length);
        // Yes saves the rule with enable 0 and all 7 entry rows.
        session.item("bar_save");
        session.answer(true);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(), "fpm_matchrule");
        assertEquals("0", saved.getString("enable"));
        assertEquals(7, saved.getDynamicObjectCollection("entryentity").size());
    }
}
