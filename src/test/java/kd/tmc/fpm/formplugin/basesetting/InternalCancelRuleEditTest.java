/*
 * Covers the internal-trade rule form, and the lists that create it, on the fpm and innertraderule
 * fixtures. Most tests start from newRule, which sets system 10 and report type 50. The lookups,
 * the layout chosen by purpose and the entry dialogs all depend on those two values. Saved rules
 * 930, 931 and 933 cover locking and the ten-row subject limit. The subject and scheme dialogs
 * write both a display text and a JSON save tag into the row. Clearing the display text, or
 * switching off accurate matching, empties both.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.mvc.list.ListView;
import kd.tmc.fpm.formplugin.FormTestCase;

class InternalCancelRuleEditTest extends FormTestCase {

    /**
     * The fragment that shows a save tag matches on number.
     */
    private static final String BY_NUMBER = "\"attr\":\"number\"";

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("innertraderule");
    }

    /** A new rule of system 10 with report type 50. */
    private FormView newRule() {
        // The system is set before the report type, because the report-type lookup refuses to open
        // without a system.
        FormView rule = open("fpm_innertraderule", null);
        session.set("bodysys", "10", 0);
        session.set("applyreporttype", Arrays.asList(50L), 0);
        return rule;
    }

    private Object value(FormView view, String key, int row) {
        return view.getModel().getValue(key, row);
    }

    /**
     * Ids of the orgs in the summary entry, in row order.
     */
    private List<Object> applyOrgs(FormView rule) {
        return rule.getModel().getEntryEntity("apply_entryentity").stream()
                .map(row -> row.getDynamicObject("apply_reportorg").getPkValue()).collect(Collectors.toList());
    }

    @Test
    void newRuleTakesTheFirstSystemOfTheListSearch() {
        // The list filter holds systems 10 and 11, and new takes the first of them. Before a
        // purpose is chosen, the forced-control amount column is hidden.
        session.list("fpm_innertraderule");
        session.set("bodysys.id", Arrays.asList(10L, 11L), 0);
        session.op("new");
        FormView rule = session.current();
        assertEquals(10L, ((DynamicObject) rule.getModel().getValue("bodysys")).getPkValue());
        assertFalse(rule.isVisible("entry_forced_control_amt"));
        session.close(null);
        // With the list filter cleared, the new rule has no system.
        session.set("bodysys.id", null, 0);
        session.op("new");
        assertNull(session.current().getModel().getValue("bodysys"));
    }

    @Test
    void forecastAppClosesANewRuleOfAPlanSystem() {
        // The forecast app's list refuses a new rule on system 10. It records an error, and no
        // form opens over the list.
        ListView list = session.list("cff_innertraderule");
        session.set("bodysys.id", 10L, 0);
        session.op("new");
        assertTrue(list.getRecords().stream().anyMatch(line -> line.startsWith("error: 操作失败。")));
        assertEquals(list, session.current());
    }

    @Test
    void savedRuleIsLockedWhenEnabledOrUsedByInnerTrades() {
        // Rule 931 is enabled and rule 933 has inner trades, so both load with needlock true. Only
        // 933 explains this in a tip, and for 931 the lock must not mark the model as changed.
        // Rule 930 is not locked.
        FormView enabled = open("fpm_innertraderule", 931L);
        assertEquals(true, enabled.getModel().getValue("needlock"));
        assertFalse(enabled.getModel().getDataChanged());
        FormView used = open("fpm_innertraderule", 933L);
        assertEquals(true, used.getModel().getValue("needlock"));
        assertTrue(used.getRecords().contains("tip: 当前内部往来勾稽规则已存在对应的内部交易数据，当前规则仅支持查看不可修改，如需调整请重新建立新的规则。"));
        assertEquals(false, open("fpm_innertraderule", 930L).getModel().getValue("needlock"));
    }

    @Test
    void lookupsFollowTheSystemItsReportTypesAndFreeDimensions() {
        FormView rule = open("fpm_innertraderule", null);
        // Without a system, the report-type lookup only shows a tip, and the rule stays the
        // current form.
        session.f7("applyreporttype", 0);
        assertTrue(rule.getRecords().contains("tip: 请选择基本信息>体系。"));
        assertEquals(rule, session.current());
        session.set("bodysys", "10", 0);
        session.set("applyreporttype", Arrays.asList(50L), 0);
        // System 10 offers report types 50 and 52, orgs 80, 901 and 902, and only 910 for the
        // first free dimension. Each free-dimension column gets its own caption.
        assertEquals(Arrays.asList(50L, 52L), lookup("applyreporttype"));
        assertEquals(Arrays.asList(80L, 901L, 902L), lookup("apply_reportorg"));
        assertEquals(Arrays.asList(910L), lookup("applydim1"));
        assertEquals("公司", ((LocaleString) rule.getClientProperty("applydim1", "caption")).getLocaleValue());
        assertEquals("Project", ((LocaleString) rule.getClientProperty("applydim2", "caption")).getLocaleValue());
    }

    @Test
    void innerAuditLaysOutTheRowsWithTheDefaultScheme() {
        FormView rule = newRule();
        // Row 1 gets accurate matching and a scheme by name before the purpose is chosen. Choosing
        // inneraudit then resets every row: small difference mode, accurate matching on, and the
        // default scheme by number. The scheme becomes required, and the column and tab layout
        // change.
        session.op("addrow");
        session.set("entry_accurate_match_mode", true, 1);
        session.set("entry_offset_scheme_save_tag", "{\"schemeEntrys\":[{\"attr\":\"name\",\"relation\":\"EQUAL\"}]}", 1);
        session.set("purpose", "inneraudit", 0);
        for (int row = 0; row < 2; row++) {
            assertEquals("small", value(rule, "entry_diff_process_mode", row));
            assertEquals(true, value(rule, "entry_accurate_match_mode", row));
            assertEquals("'编报主体' 等于 'Counterparty'", value(rule, "entry_offset_scheme", row));
            assertTrue(((String) value(rule, "entry_offset_scheme_save_tag", row)).contains(BY_NUMBER));
        }
        assertEquals(true, rule.getClientProperty("entry_offset_scheme", "mustInput"));
        assertFalse(rule.isVisible("entry_diff_process_mode"));
        assertTrue(rule.isVisible("entry_forced_control_amt"));
        assertEquals("计划科目设置", ((LocaleString) rule.getClientProperty("advconap3", "text")).getLocaleValue());
        // Switching to innercancel puts full offset on row 1 and shows the difference-mode column
        // again.
        session.set("purpose", "innercancel", 0);
        assertEquals("fulloffset", value(rule, "entry_diff_process_mode", 1));
        assertTrue(rule.isVisible("entry_diff_process_mode"));
    }

    @Test
    void subjectDialogNamesTheRowAndEmptyingTheNamesClearsTheSubjects() {
        FormView rule = newRule();
        // The dialog's caption names the outflow side. Confirming a row with subject 906 writes
        // the subject's name as display text, and id 906 into the save tag.
        session.click("entry_outconfig");
        FormView dialog = session.current();
        assertEquals("流出抵消计划科目设置", dialog.getFormShowParameter().getCaption());
        session.op("addrow");
        session.set("subjectid", "906", 0);
        session.op("confirm");
        assertEquals("Payments", value(rule, "entry_outconfig", 0));
        assertTrue(((String) value(rule, "entry_outconfig_save_tag", 0)).contains("\"id\":906"));
        // Reopening and confirming without changes, then clearing the display text, also empties
        // the save tag.
        session.click("entry_outconfig");
        session.op("confirm");
        session.set("entry_outconfig", "", 0);
        assertEquals("", value(rule, "entry_outconfig_save_tag", 0));
    }

    @Test
    void schemeDialogNamesTheRowAndSwitchingAccurateMatchingOffClearsIt() {
        FormView rule = newRule();
        // In the scheme dialog, row 0 is set to match on number with equal. Confirming writes the
        // scheme name and tag back to rule row 0. Turning accurate matching off empties both.
        session.set("entry_accurate_match_mode", true, 0);
        session.click("entry_offset_scheme");
        session.set("entry_match_attr", "number", 0);
        session.set("entry_match_relation", "equal", 0);
        session.op("confirm");
        assertEquals("'编报主体' 等于 'Counterparty'", value(rule, "entry_offset_scheme", 0));
        assertTrue(((String) value(rule, "entry_offset_scheme_save_tag", 0)).contains(BY_NUMBER));
        session.set("entry_accurate_match_mode", false, 0);
        assertEquals("", value(rule, "entry_offset_scheme", 0));
        assertEquals("", value(rule, "entry_offset_scheme_save_tag", 0));
    }

    @Test
    void summaryOrgStaysWhileASummaryDescendantIsListed() {
        FormView rule = newRule();
        // Org 902 is a summary descendant of 80, so deleting row 80 is refused and both rows stay.
        session.op("sumaddentry");
        session.set("apply_reportorg", "80", 0);
        session.op("sumaddentry");
        session.set("apply_reportorg", "902", 1);
        session.select("apply_entryentity", 0);
        session.op("sumdeleteentry");
        assertTrue(rule.getRecords().contains("tip: 汇总编报主体分录中存在汇总编报主体“Head office”的子级汇总节点“East sub-region”，不可删除。请确认。"));
        assertEquals(Arrays.asList(80L, 902L), applyOrgs(rule));
    }

    @Test
    void saveAddsTheMissingSummaryParentsAndShowsTheSavedRule() {
        FormView rule = newRule();
        // Only 902 is entered, and save adds its summary parents 901 and 80, then refreshes the
        // form. The orgs are compared as a set, because the order of the added rows is not fixed
        // here.
        session.op("sumaddentry");
        session.set("apply_reportorg", "902", 0);
        session.op("save");
        assertTrue(rule.getRecords().contains("op: refresh done []"));
        assertEquals(new HashSet<>(Arrays.asList(902L, 901L, 80L)), new HashSet<>(applyOrgs(rule)));
    }

    @Test
    void innerAuditRuleTakesAtMostTenSubjectRows() {
        // Saved rule 930 already holds ten subject rows, so adding one more only shows a tip, and
        // the count stays at ten.
        FormView rule = open("fpm_innertraderule", 930L);
        session.op("addrow");
        assertTrue(rule.getRecords().contains("tip: 内部往来勾稽规则的计划科目设置，最多配置10个。"));
        assertEquals(10, rule.getModel().getEntryEntity("entryentity").size());
    }
}
