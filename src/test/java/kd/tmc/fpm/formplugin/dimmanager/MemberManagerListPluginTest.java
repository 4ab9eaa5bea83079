/*
 * Tests of the member list for fpm_member_default, opened after loading the "fpm" fixture. The
 * list has a dimension tree with node ids of the form "root/<Type>#<id>" and a grid of member
 * rows. session.node selects a tree node, session.item clicks a toolbar item, session.answer
 * replies to the latest confirmation, and session.close returns a value to the form that opened
 * the current one. member returns null once a row is deleted, which the delete tests rely on.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.formplugin.FormTestCase;

class MemberManagerListPluginTest extends FormTestCase {

    private ListView list;

    @BeforeEach
    void openList() throws Exception {
        load("fpm");
        list = session.list("fpm_member_default");
    }

    private List<Object> rowIds() {
        // Keeps display order, so the list assertions below check the row order as well as the set
        // of ids.
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private DynamicObject member(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "fpm_member");
    }

    private FormShowParameter lastShown(FormView view) {
        // Returns the most recently shown form, which is the last entry of the view's shown-form
        // list.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    private boolean recorded(FormView view, String line) {
        return view.getRecords().contains(line);
    }

    @Test
    @SuppressWarnings("unchecked")
    void listOpensOnTheSystemWithItsDimensionsAndShowsADimensionsColumnsAndButtons() {
        // The list opens on system 10, which is stored in the page cache under bodysystem.
        assertEquals("10", list.getPageCache().get("bodysystem"));
        List<String> dims = list.getTreeModel().getRoot().getChildren().stream().map(n -> n.getId()).collect(Collectors.toList());
        assertEquals(Arrays.asList("root/Org#70", "root/Metric#71", "root/Company#72", "root/Period#73", "root/Currency#74",
                "root/Subjects#75"), dims);
        // the default list leaves out subject and metric members, and periods of other apps
        assertEquals(Arrays.asList(80L, 81L, 87L, 88L, 89L, 96L), rowIds());
        // Selecting the Period node narrows the grid to that dimension's members, 87 to 89.
        session.node("root/Period#73");
        assertEquals(Arrays.asList(87L, 88L, 89L), rowIds());
        // The Period view shows the reporttype column but not updateresult, and offers batch add
        // while hiding system import.
        assertTrue(list.getColumns().contains("reporttype") && !list.getColumns().contains("updateresult"));
        assertTrue(list.isVisible("btn_batchadd") && !list.isVisible("btn_sysimport"));
        // The updateresult filter offers "0" as its first item; filtering by it still keeps the
        // same three period rows.
        List<ValueMapItem> items = (List<ValueMapItem>) list.getClientProperty("updateresult", "compareItems");
        assertEquals("0", items.get(0).getValue());
        session.set("updateresult", Arrays.asList("0"), 0);
        assertEquals(Arrays.asList(87L, 88L, 89L), rowIds());
    }

    @Test
    void actionsNeedASystem() {
        // Removing both cache entries leaves no system selected, so add-member only records a tip.
        list.getPageCache().remove("bodysystem");
        list.getPageCache().remove("dimInfo");
        session.item("btn_addmember");
        assertTrue(recorded(list, "tip: 请先选择体系"));
    }

    @Test
    void addMemberOpensTheMemberFormUnderTheSelectedParent() {
        session.node("root/Org#70");
        // With Org selected, the first row is member 80, which becomes the parent. The modal form
        // gets its parameters as strings: id "80", level "2", dimension "70" and isSysDim "1".
        session.select(null, 0);
        session.item("btn_addmember");
        FormShowParameter shown = lastShown(list);
        assertEquals("fpm_member_default", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("80", shown.getCustomParam("id"));
        assertEquals("2", shown.getCustomParam("level"));
        assertEquals("70", shown.getCustomParam("dimensionId"));
        assertEquals("1", shown.getCustomParam("isSysDim"));
    }

    @Test
    void addSubjectChecksTheParentSubject() {
        list = session.list("fpm_membersubject");
        session.node("root/Subjects#75");
        // Subject 86 is refused with an error record. Subject 84 instead opens the subject form in
        // the _submaintab_ tab.
        session.node("root/Subjects#75/Subjects#86");
        session.item("btn_addmember");
        assertTrue(recorded(list, "error: Opening balance科目无法新增下级科目。Opening balance科目填报方式为“明细填报”，默认已是叶子节点科目。"));
        session.node("root/Subjects#75/Subjects#84");
        session.item("btn_addmember");
        FormView subject = session.current();
        assertEquals("fpm_membersubject", subject.getFormShowParameter().getFormId());
        assertEquals("_submaintab_", subject.getFormShowParameter().getOpenStyle().getTargetKey());
        // the subject form takes the parent and its flow from the list's page cache
        assertEquals(84L, ((DynamicObject) subject.getModel().getValue("parent")).getPkValue());
        assertEquals("1", subject.getModel().getValue("flow"));
        // The cached subject id is gone once the subject form has taken its parent and flow.
        assertNull(list.getPageCache().get("cache_subjectmember_id"));
    }

    @Test
    void disableAsksBeforeTakingSubjectChildrenAlong() {
        list = session.list("fpm_membersubject");
        session.node("root/Subjects#75");
        // Finds the grid index of member 84 by id instead of assuming a row position.
        session.select(null, list.getRows().indexOf(list.getRows().stream().filter(r -> r.getLong("id") == 84L).findFirst().get()));
        session.item("btn_disable");
        assertTrue(recorded(list, "confirm: 确认是否禁用所选“计划科目”及其下级所有计划科目成员信息。"));
        // Before the answer nothing has changed: child 85 is still enabled.
        assertEquals("1", member(85).getString("enable"));
        // Answering yes disables 84 together with its child 85 and leaves the sibling subject 86
        // enabled.
        session.answer(true);
        assertEquals("0", member(84).getString("enable"));
        assertEquals("0", member(85).getString("enable"));
        assertEquals("1", member(86).getString("enable"));
    }

    @Test
    void enableAndDeleteWidenTheSelection() {
        session.node("root/Org#70");
        session.select(null, 0);
        // Deleting the first Org row, member 80, also removes member 81.
        session.item("btn_delmember");
        assertNull(member(81));
        session.node("root/Period#73");
        session.select(null, 0);
        // Deleting the first period removes periods 87 and 88 as well, leaving only 89.
        session.item("btn_delmember");
        // every period of the report type of 2027-01 goes
        assertEquals(Arrays.asList(89L), rowIds());
    }

    @Test
    void newDimensionIsRefusedPastThreeCustomOnes() {
        // The new-dimension form receives system "10" as a string parameter and is closed without
        // a return value.
        session.item("btnnew");
        FormView form = session.current();
        assertEquals("fpm_dimension", form.getFormShowParameter().getFormId());
        assertEquals("10", form.getFormShowParameter().getCustomParam("bodysystem"));
        session.close(null);
        // Saves dimensions into the custom2 and custom3 slots directly, after which btnnew is
        // refused with a tip instead of opening the form.
        for (String slot : new String[]{"custom2", "custom3"}) {
            DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("fpm_dimension");
            dimension.set("bodysystem", 10L);
            dimension.set("number", slot);
            dimension.set("dimensionrel", slot);
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{dimension});
        }
        session.item("btnnew");
        assertTrue(list.getRecords().stream().anyMatch(line -> line.startsWith("tip: 除了预置的编报主体、期间、币种维度")));
    }

    @Test
    void editDimensionNeedsADimensionNode() {
        // With no node selected, editing only records a tip. A member node gives a different tip,
        // and only a dimension node opens its bill; closing that bill returns control to the list.
        session.item("btnedit");
        assertTrue(recorded(list, "tip: 请先选择维度"));
        session.node("root/Org#70");
        session.node("root/Org#70/Org#80");
        session.item("btnedit");
        assertTrue(recorded(list, "tip: 若需要修改维度成员信息，请在右侧列表中点击相应的维度成员编码链接进行修改。"));
        session.node("root/Company#72");
        session.item("btnedit");
        BillShowParameter shown = (BillShowParameter) session.current().getFormShowParameter();
        assertEquals(72L, Long.valueOf(shown.getPkId().toString()));
        session.close(null);
        assertEquals(list, session.current());
    }

    @Test
    void deleteDimensionKeepsFixedOnesAndTakesMembersAlong() {
        session.node("root/Org#70");
        // Org is refused as a fixed dimension even after the user answers yes.
        session.item("btndel");
        session.answer(true);
        assertTrue(recorded(list, "error: 编报主体为固定维度，不可删除。"));
        session.node("root/Metric#71");
        // Deleting the Metric dimension also deletes its members 82 and 83 and removes its tree
        // node.
        session.item("btndel");
        session.answer(true);
        assertNull(BusinessDataServiceHelper.loadSingle(71L, "fpm_dimension"));
        assertNull(member(82));
        assertNull(member(83));
        assertFalse(list.getTreeModel().getRoot().getChildren().stream().anyMatch(n -> n.getId().contains("Metric")));
    }

    @Test
    void orgInfoSyncAsksWhenOrgsChanged() {
        session.node("root/Org#70");
        session.item("syncorginfo");
        assertTrue(recorded(list, "confirm: 将按业务单元信息，更新内码相同的编报主体名称及编码，是否执行更新？"));
        // Answering no records zero updates and keeps the old name. Answering yes updates one
        // member. A third run finds nothing changed and records a tip without asking.
        session.answer(false);
        assertTrue(recorded(list, "tip: 成功更新数据0条。"));
        assertEquals("Old shop", member(81).getString("name"));
        session.item("syncorginfo");
        session.answer(true);
        assertTrue(recorded(list, "tip: 成功更新1条。"));
        assertEquals("Shop", member(81).getString("name"));
        session.item("syncorginfo");
        assertTrue(recorded(list, "tip: 当前编报主体名称和编码均无任何变化。"));
    }

    @Test
    void orgMemberLinkOpensTheOrgMemberForm() {
        session.node("root/Org#70");
        // The number link on the first row opens the member form for that dimension. Org and
        // Period forms get different captions.
        session.link("number", 0);
        assertEquals("fpm_member_org", session.current().getFormShowParameter().getFormId());
        assertEquals("编报主体成员", session.current().getFormShowParameter().getCaption());
        session.close(null);
        session.node("root/Period#73");
        session.link("number", 0);
        assertEquals("期间成员", session.current().getFormShowParameter().getCaption());
    }

    @Test
    void mapBatchAddAndSummarySync() {
        session.item("baritemap");
        ListShowParameter map = (ListShowParameter) lastShown(list);
        assertEquals("fpm_dimensionmember", map.getBillFormId());
        session.close(null);
        session.node("root/Period#73");
        session.item("btn_batchadd");
        FormView batch = session.current();
        assertEquals("fpm_period_batchadd", batch.getFormShowParameter().getFormId());
        // Closing batch-add with a Pair whose flag is true makes the list record the pair's text
        // as a success.
        session.close(Pair.of(true, "3 periods added"));
        assertTrue(recorded(list, "success: 3 periods added"));
        // The summary sync writes the org members 80 and 81, in that order, into the tree entries
        // of summary config 95.
        session.item("syncsumconfig");
        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(95L, "fpm_summaryconfig").getDynamicObjectCollection("treeentryentity");
        assertEquals(Arrays.asList(80L, 81L), rows.stream().map(r -> r.getDynamicObject("sum_reportorg").getPkValue()).collect(Collectors.toList()));
    }

    @Test
    void orgImportRunsAsAJobAndOffersTheSummarySync() {
        session.node("root/Org#70");
        session.item("btn_sysimport");
        FormView dialog = session.current();
        assertEquals("fpm_orgsysimport", dialog.getFormShowParameter().getFormId());
        // Checking tree node "3" and confirming imports source 3 as an enabled member under parent
        // 80. The list then asks whether to sync the summary config, and answering yes records one
        // synced config.
        session.check("lefttree", "3");
        session.click("baritemconfirm");
        DynamicObject imported = QueryServiceHelper.queryOne("fpm_member", "id,parent,level,enable",
                new QFilter[]{new QFilter("sourceid", "=", 3L)});
        assertEquals(80L, imported.getLong("parent"));
        assertEquals("1", imported.getString("enable"));
        assertTrue(list.getRecords().stream().anyMatch(line -> line.startsWith("confirm: 当前体系下存在可用状态的汇总参数记录“Group summary”")));
        session.answer(true);
        assertTrue(list.getRecords().stream().anyMatch(line -> line.startsWith("success: 已同步1个汇总参数")));
    }

    @Test
    void currencyImportSavesTheNewMembers() {
        session.node("root/Currency#74");
        session.item("btn_sysimport");
        // Importing sources 5 and 8 saves each as a Currency member in status "C" under dimension
        // 74. Source 5 appears in exactly one row.
        session.check("lefttree", "5", "8");
        session.op("confirmop");
        DynamicObject usd = QueryServiceHelper.queryOne("fpm_member", "id,number,dimtype,status,isleaf",
                new QFilter[]{new QFilter("sourceid", "=", 8L), new QFilter("dimension", "=", 74L)});
        assertEquals("USD", usd.getString("number"));
        assertEquals("Currency", usd.getString("dimtype"));
        assertEquals("C", usd.getString("status"));
        assertEquals(1, QueryServiceHelper.query("fpm_member", "id", new QFilter[]{new QFilter("sourceid", "=", 5L)}).size());
    }

    @Test
    void forecastListShowsOnlyPeriodButtonsOfAPlanSystem() {
        // The forecast list hides dimension new/delete and org import, but shows period batch add
        // once Period is selected.
        list = session.list("cff_member_default");
        assertFalse(list.isVisible("btnnew"));
        assertFalse(list.isVisible("btndel"));
        session.node("root/Org#70");
        assertFalse(list.isVisible("btn_sysimport"));
        session.node("root/Period#73");
        assertTrue(list.isVisible("btn_batchadd"));
    }

    @Test
    void duplicateLinksAreShownAndOpenTheSubject() {
        list = session.list("fpm_membersubject");
        // The notice panel lists the duplicate subjects as links; clicking the second link opens
        // subject 84's bill.
        assertTrue(list.isVisible("notifyflexpanel"));
        assertEquals("“S-BALOpening balance”", list.getClientProperty("clicktitle_subject1", "text"));
        assertEquals("“S-INReceipts”", list.getClientProperty("clicktitle_subject2", "text"));
        session.click("clicktitle_subject2");
        BillShowParameter shown = (BillShowParameter) session.current().getFormShowParameter();
        assertEquals("fpm_membersubject", shown.getFormId());
        assertEquals("84", shown.getPkId());
    }

    @Test
    void refreshLoadsTheTreeAndClicksTheFirstDimension() {
        session.node("root/Period#73");
        // Refresh reloads the tree and reselects the first dimension, Org, even though Period was
        // selected, and shows rows 80 and 81.
        session.op("refresh");
        assertEquals("root/Org#70", list.getTreeModel().getCurrentNodeId());
        assertEquals(Arrays.asList(80L, 81L), rowIds());
    }

    @Test
    void closedMemberFormRefreshesAndOffersTheSummarySync() {
        session.node("root/Org#70");
        session.item("btn_addmember");
        // Closing the member form with a return value refreshes the list and asks about syncing
        // the summary config.
        session.close("saved");
        assertTrue(list.getRecords().stream().anyMatch(line -> line.startsWith("confirm: 当前体系下存在可用状态的汇总参数记录")));
    }
}
