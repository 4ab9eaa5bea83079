/*
 * Drives the abnormal-condition dialog through the test session and checks how its launch
 * parameters shape it. The tests cover which fields the filter grid offers, which panels and
 * buttons show, the title, what OK does with a bad and a good filter row, and how clicks on tree
 * nodes build the expression. Each test opens the dialog through the local open with its own
 * parameter map, and that open supplies the entity when the test gives none.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FormView;
import kd.bos.form.control.FilterGrid;
import kd.tmc.fpm.formplugin.FormTestCase;

class AbnormalConditionEditTest extends FormTestCase {

    /**
     * Opens the dialog without a primary key. putIfAbsent keeps an entity that a test passes and
     * otherwise binds the dialog to fpm_inoutcollect. The caller's map is changed in place.
     */
    private FormView open(Map<String, Object> params) {
        params.putIfAbsent("entitynumber", "fpm_inoutcollect");
        session.open("fpm_abnormal_condition", null, params);
        return session.current();
    }

    /**
     * Reads the field name of each filter-grid column, which is the set of fields a user may
     * filter on.
     */
    private List<Object> columns(FormView dialog) {
        return dialog.<FilterGrid>getControl("ffiltergrid").getFilterColumns().stream().map(column -> column.get("fieldName")).collect(Collectors.toList());
    }

    @Test
    void gridIsBoundToTheEntityAndItsSelectableCaptionedFields() {
        // With no limit on entry entities, an entry field such as entryentity.entry_relatereportno
        // is offered, while sourcebill is not.
        List<Object> all = columns(open(new HashMap<>()));
        assertTrue(all.contains("entryentity.entry_relatereportno"));
        assertFalse(all.contains("sourcebill"));
        // When only the header entity is passed as selectable, the entry fields drop out and eight
        // columns remain.
        Map<String, Object> params = new HashMap<>();
        params.put("SELECTABLE_ENTRY_ENTITY", JSON.parseArray("[\"fpm_inoutcollect\"]"));
        List<Object> header = columns(open(params));
        assertEquals(8, header.size());
        assertFalse(header.contains("entryentity.entry_relatereportno"));
    }

    @Test
    void panelsFollowTheParams() {
        // SHOW_BASE_PANEL is passed as the string "false" while the other two flags are booleans,
        // so the dialog must read either form.
        Map<String, Object> params = new HashMap<>();
        params.put("SHOW_ADVANCE_PANEL", false);
        params.put("SHOW_BASE_PANEL", "false");
        params.put("SHOW_OP_BTN", true);
        FormView dialog = open(params);
        assertFalse(dialog.isVisible("tabpageap_expression"));
        assertFalse(dialog.isVisible("tabpageap_condition"));
        assertTrue(dialog.getRecords().contains("shown: fs_operation"));
    }

    @Test
    void titleComesFromTheParam() {
        Map<String, Object> params = new HashMap<>();
        params.put("FORM_TITLE", "Plan condition");
        assertTrue(open(params).getRecords().contains("title: Plan condition"));
    }

    @Test
    void clickFailuresAreShownAsErrors() {
        // sourcebill is not a grid column, as the first test shows, so OK records an error and the
        // dialog stays open.
        FormView dialog = open(new HashMap<>());
        session.set("ffiltergrid", "{\"filterRow\":[{\"fieldName\":\"sourcebill\",\"compareType\":\"105\",\"value\":[]}]}", 0);
        session.click("btnok");
        assertTrue(dialog.getRecords().contains("error: 条件字段“sourcebill”不在可选字段中。"));
        assertFalse(dialog.isClosed());
        // A row on billno with a value passes. The dialog closes, and its return data carries the
        // readable form of the expression.
        session.set("ffiltergrid", "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"105\",\"value\":[{\"value\":\"B-1\"}]}]}", 0);
        session.click("btnok");
        assertTrue(dialog.isClosed());
        assertTrue(dialog.getReturnData().toString().contains("\"exprTran\":\"单据编号 等于 B-1\""));
    }

    @Test
    void treeNodesGoIntoTheExpressionUnlessExcluded() {
        Map<String, Object> params = new HashMap<>();
        params.put("treenodes", "{\"id\":\"fpm_inoutcollect\",\"parentid\":\"\",\"text\":\"收支计划\",\"children\":[{\"id\":\"applyorg\",\"parentid\":\"fpm_inoutcollect\",\"text\":\"申请组织\"}]}");
        // Listing the root node in non_fields keeps it out of the expression, so after both clicks
        // the expression is just applyorg.
        params.put("non_fields", "[\"fpm_inoutcollect\"]");
        FormView dialog = open(params);
        session.node("fpm_inoutcollect");
        session.node("applyorg");
        assertEquals("applyorg", dialog.getModel().getValue("fexpression"));
    }
}
