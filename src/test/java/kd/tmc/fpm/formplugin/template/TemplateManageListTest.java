/*
 * Works the fpm_template list of model 10: which rows it shows, and its new, link, copy, assign,
 * query and release operations with the forms each opens. Before each test the fpm and template
 * data sets are loaded, the list is opened and model.id is set to 10 in the filter. assign runs
 * the whole org-picker flow for one row. users reads a template's assigned orgs from storage, so
 * assertions see what was saved. The list records the message of whichever check stops an
 * operation, and lastRecord reads the newest one.
 */
package kd.tmc.fpm.formplugin.template;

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
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.formplugin.FormTestCase;

class TemplateManageListTest extends FormTestCase {

    private ListView list;

    @BeforeEach
    void openList() throws Exception {
        load("fpm");
        load("template");
        list = session.list("fpm_template");
        // Setting the model filter fills the list and stores modelId in its page cache.
        session.set("model.id", 10L, 0);
    }

    private List<Object> ids(ListView view) {
        // Keys come back in list order; this also works for the popup list of sub-templates.
        return view.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private FormShowParameter current() {
        // This is the show parameter of the form now on top of the session.
        return session.current().getFormShowParameter();
    }

    private String lastRecord(FormView view) {
        return view.getRecords().get(view.getRecords().size() - 1);
    }

    /** Assigns the template of the row: opens the org picker, removes and adds orgs there, confirms. */
    private void assign(int row, List<String> removed, String... added) {
        // Selects the row of the current list, then opens the org picker on it.
        session.select(null, row);
        session.op("assignop");
        // The right tree is touched only when orgs are to be removed. Added orgs are then checked
        // in the left tree, and confirm sends the result.
        if (!removed.isEmpty()) {
            session.check("righttree", removed.toArray(new String[0]));
            session.op("removeop");
        }
        session.check("lefttree", added);
        session.op("confirmop");
    }

    private List<Object> users(long templateId) {
        // Takes the ids of the base data in the template's user collection, in stored order.
        return BusinessDataServiceHelper.loadSingle(templateId, "fpm_template").getDynamicObjectCollection("user").stream()
                .map(user -> user.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void listShowsPlanningAndSummaryTemplatesOfAuthorizedSystemsAndKeepsTheModel() {
        // Six templates show, and the filter's use options are limited to plan and summary.
        assertEquals(Arrays.asList(200L, 201L, 202L, 203L, 204L, 205L), ids(list));
        assertEquals("10", list.getPageCache().get("modelId"));
        List<ValueMapItem> uses = (List<ValueMapItem>) list.getClientProperty("templateuses", "compareItems");
        assertEquals(Arrays.asList("plan", "summary"), uses.stream().map(ValueMapItem::getValue).collect(Collectors.toList()));
        // Clearing the model filter removes modelId from the cache.
        session.set("model.id", null, 0);
        assertNull(list.getPageCache().get("modelId"));
    }

    @Test
    void newTemplateOpensItsEditorFromTheBaseInfoDialogAndTheListRefreshesWhenItCloses() {
        // New first opens the base info dialog and passes it model 10.
        session.op("newop");
        assertEquals("fpm_templatebaseinfo", current().getFormId());
        assertEquals("10", current().getCustomParam("modelId"));
        session.set("templatetype", "detail", 0);
        session.set("templateuses", "plan", 0);
        session.set("name", "Payments detail", 0);
        // OK opens the detail editor in ADDNEW. It receives a TemplateBaseInfo, keyed by its class
        // name, that carries type, system 10 and the name typed.
        session.op("btnok");
        assertEquals("fpm_template_detail", current().getFormId());
        assertEquals(OperationStatus.ADDNEW, current().getStatus());
        TemplateBaseInfo baseInfo = current().getCustomParam(TemplateBaseInfo.class.getName());
        assertEquals(TemplateType.DETAIL, baseInfo.getTemplateType());
        assertEquals(10L, baseInfo.getSystemId());
        assertEquals("Payments detail", session.current().getModel().getValue("name"));
        // Closing the saved editor refreshes the list, and the new template is the seventh row.
        session.op("save");
        session.close(null);
        assertTrue(list.getRecords().contains("op: refresh done []"));
        assertEquals("Payments detail", list.getRows().get(6).getString("name"));
    }

    @Test
    void numberLinkOpensTheEditorOfTheStoredType() {
        // The number link of row 0 opens template 200 in the fixed editor in EDIT.
        session.link("number", 0);
        assertEquals("fpm_template_fixed", current().getFormId());
        assertEquals(OperationStatus.EDIT, current().getStatus());
        assertEquals(200L, (Long) current().getCustomParam("templateId"));
        assertEquals("TPL-P1", session.current().getModel().getValue("number"));
    }

    @Test
    void subTemplateCountOpensTheOneSubTemplateOrAPopupListOfThem() {
        // Row 5 has a single sub-template, so its count link opens 201 directly.
        session.link("subtemplatecount", 5);
        assertEquals(201L, (Long) current().getCustomParam("templateId"));
        session.close(null);
        // Row 0 has two sub-templates, so its count link opens a popup list of 201 and 203 with no
        // OK button.
        session.link("subtemplatecount", 0);
        ListView popup = (ListView) session.current();
        assertEquals(Arrays.asList(201L, 203L), ids(popup));
        assertFalse(popup.isVisible("btnok"));
        // A number link inside the popup opens in VIEW.
        session.link("number", 0);
        assertEquals(OperationStatus.VIEW, current().getStatus());
        session.close(null);
        // Selecting row 1 of the popup opens 203 in the detail editor in EDIT.
        session.select(null, 1);
        assertEquals("fpm_template_detail", current().getFormId());
        assertEquals(OperationStatus.EDIT, current().getStatus());
        assertEquals(203L, (Long) current().getCustomParam("templateId"));
    }

    @Test
    void copyAndAssignTakeOneTemplate() {
        // With two rows selected, copy refuses with a tip and assign is cancelled.
        session.select(null, 0, 1);
        session.op("copyop");
        assertTrue(list.getRecords().contains("tip: 只能复制一条记录。"));
        session.op("assignop");
        assertEquals("op: assignop cancelled", lastRecord(list));
        session.select(null, 5);
        session.op("copyop");
        // The copy of 205 opens in ADDNEW as a new entity: pk 0, no number, status A, and its one
        // subject entry.
        assertEquals(OperationStatus.ADDNEW, current().getStatus());
        assertEquals(205L, (Long) current().getCustomParam("templateId"));
        DynamicObject copy = session.current().getModel().getDataEntity();
        assertEquals(Arrays.asList(0L, null, "A", 1), Arrays.asList(copy.getPkValue(), copy.get("number"), copy.get("status"),
                copy.getDynamicObjectCollection("subjecttentry").size()));
        session.op("save");
        // After saving, the copy keeps the source name.
        assertEquals("Receipts plan", BusinessDataServiceHelper.loadSingle(copy.getPkValue(), "fpm_template").getString("name"));
    }

    @Test
    void assignPicksOrgsInTheAssignableRangeAndReplacesTheAssignedOnes() {
        session.select(null, 2);
        session.op("assignop");
        FormView picker = session.current();
        // For row 2, the left tree offers Head office, and the right tree shows the orgs already
        // held.
        assertEquals("[80 ORG-1 Head office]", String.valueOf(picker.getClientProperty("lefttree", "nodes")));
        assertEquals("[80 ORG-1 Head office, 142 ORG-5 Region East]", String.valueOf(picker.getClientProperty("righttree", "nodes")));
        session.close(null);
        // Adding 140 to template 205 succeeds.
        assign(5, Arrays.asList(), "140");
        assertEquals("success: 分配成功", lastRecord(list));
        assertEquals(Arrays.asList(140L), users(205L));
        // Removing 140 and adding it back leaves just [140], because confirm replaces the assigned
        // set.
        assign(5, Arrays.asList("140"), "140");
        assertEquals(Arrays.asList(140L), users(205L));
    }

    @Test
    void assignStopsAtTheFirstFailingCheck() {
        // Each call below trips a different check, and the message of the first failing one is the
        // newest record.
        assign(4, Arrays.asList());
        assertEquals("error: 模板引用的所有编报类型已被Group plan禁用。", lastRecord(list));
        // Adding Head office is refused because it is a summary audit node under Monthly plan.
        assign(0, Arrays.asList(), "80");
        assertTrue(lastRecord(list).contains("编报主体“Head office”在“Monthly plan”下已开启作为汇总审核节点"));
        // Row 0 unchanged is refused because it holds the disabled Closed branch.
        assign(0, Arrays.asList());
        assertEquals("error: Closed branch组织已禁用，暂不可进行模板分配，请确认后再次操作。", lastRecord(list));
        // Removing Old shop is refused because bills were already generated for it.
        assign(0, Arrays.asList("81", "141"));
        assertEquals("error: Old shop组织已分配并生成单据。不允许取消分配。", lastRecord(list));
        // Moving to Region East is refused because that org would sit in both a plan template and
        // a summary template.
        assign(0, Arrays.asList("141"), "142");
        assertTrue(lastRecord(list).contains("Region East不能同时存在于计划编制和汇总编制的模板用途中"));
        // Row 2 is refused because Region East is not a common parent of all its fixed members.
        assign(2, Arrays.asList());
        assertTrue(lastRecord(list).contains("编报主体“Region East”不是所有固定成员的共同上级"));
        // Moving to 140 is refused because the parent summary template's currency and subject
        // range do not include Retail.
        assign(0, Arrays.asList("141"), "140");
        assertTrue(lastRecord(list).contains("上级汇总模板“Group summary”（编报主体“Head office”）的币种和计划科目范围未包含本模板的“Retail”"));
        // Adding Old shop to 205 clashes with its history on TPL-P1.
        assign(5, Arrays.asList(), "81");
        assertTrue(lastRecord(list).contains("Old shop组织本次待关联的模板与历史已分配TPL-P1模板"));
        // None of the refused calls changed storage.
        assertEquals(Arrays.asList(81L, 141L), users(200L));
        assertEquals(Arrays.asList(), users(205L));
    }

    @Test
    void assignQueryOpensTheAssignReportOfTheModelAndTheListRefreshes() {
        // Without a selection, both assignop and releaseconfirm stop with a tip.
        session.op("assignop");
        assertEquals("tip: 请选择要执行的数据。", lastRecord(list));
        session.op("releaseconfirm");
        assertEquals("tip: 请选择要执行的数据。", lastRecord(list));
        // The assign query needs no selection. It opens fpm_templateassignrpt for system 10, and
        // the list records six rows.
        session.op("assignquery");
        assertEquals("fpm_templateassignrpt", current().getFormId());
        assertEquals("10", current().getCustomParam("system"));
        assertTrue(lastRecord(list).startsWith("rows: 6"));
    }

    @Test
    void releaseAfterTheConfirmSetsTheStatusOfTemplatesThatKeepTheRules() {
        session.select(null, 5);
        // Answering no to the confirm leaves status A; answering yes releases the template to C.
        session.op("releaseconfirm");
        session.answer(false);
        assertEquals("A", BusinessDataServiceHelper.loadSingle(205L, "fpm_template").getString("status"));
        session.op("releaseconfirm");
        session.answer(true);
        assertEquals("C", BusinessDataServiceHelper.loadSingle(205L, "fpm_template").getString("status"));
        // Template 200 fails the parent-summary range check on release, and its status stays A.
        session.select(null, 0);
        session.op("releaseconfirm");
        session.answer(true);
        assertTrue(list.getRecords().contains("error: 发布失败，上级汇总模板“Group summary”（编报主体“Head office”）的币种和计划科目范围未包含本模板的“Retail”，请确认后再次操作。"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(200L, "fpm_template").getString("status"));
    }
}
