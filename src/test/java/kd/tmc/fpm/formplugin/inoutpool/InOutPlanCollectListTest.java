/*
 * Tests for the in-out plan collect list fpm_inoutcollect, opened afresh for each test after two
 * data loads. The tests select rows by index, run toolbar operations and dialogs through session,
 * and check rows, record lines, shown forms and stored bills reloaded with
 * BusinessDataServiceHelper. They cover list params, the link-search child, cron generation,
 * abandon, copy, searches, the upgrade job and approval.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.formplugin.FormTestCase;

class InOutPlanCollectListTest extends FormTestCase {

    private ListView list;

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("inoutlist");
        list = session.list("fpm_inoutcollect");
    }

    private Object bill(long id, String field) {
        // Reloads the stored bill, so checks see what an operation saved instead of the list's
        // row.
        return BusinessDataServiceHelper.loadSingle(id, "fpm_inoutcollect").get(field);
    }

    private boolean recorded(FormView view, String line) {
        return view.getRecords().contains(line);
    }

    @Test
    void rowsShowThePeriodsOfTheirReports() {
        List<Object> periods = list.getRows().stream().map(row -> row.get("entryentity.list_relperiod")).collect(Collectors.toList());
        // Periods are compared in row order, including a null first row and an empty last one;
        // init is cached as the text true once the list loads.
        assertEquals(Arrays.asList(null, "2027-01", "2027-02", "2027-01", "2027", "2027-02", ""), periods);
        assertEquals("true", list.getPageCache().get("init"));
    }

    @Test
    void paramsHideTheOkButtonAndTheCollectItems() {
        // The plain list hides nothing; okBtnVisible false hides btnok, and sourceApp tr hides the
        // smart-collect and collect-log items.
        assertFalse(list.getRecords().stream().anyMatch(line -> line.startsWith("hidden")));
        ListView opened = session.list("fpm_inoutcollect", Collections.singletonMap("okBtnVisible", false));
        assertTrue(recorded(opened, "hidden: btnok"));
        opened = session.list("fpm_inoutcollect", Collections.singletonMap("sourceApp", "tr"));
        assertTrue(recorded(opened, "hidden: bar_intelligentcollect, bar_viewcollectlog"));
    }

    @Test
    void linkSearchChildHidesItsPanelAndIgnoresItsFilters() {
        // On the plain list the applyorg filter 1601 leaves 2 rows; the child hides its panel and
        // toolbar items and still shows all 7 rows under the same filter.
        session.set("applyorg.id", 1601L, 0);
        assertEquals(2, list.getRows().size());
        ListView child = session.list("fpm_inoutcollect", Collections.singletonMap("param_from_link_search_child", true));
        assertTrue(recorded(child, "hidden: filtercontainerap, bar_new, bar_submit, bar_audit, bar_generatebill, bar_del, "
                + "bar_approval, bar_linksearch, baritemap"));
        session.set("applyorg.id", 1601L, 0);
        assertEquals(7, child.getRows().size());
    }

    @Test
    void smartCollectAndCollectLogOpenTheirForms() {
        // intelligentcollect reports failure yet opens fpm_execsmartcollect; viewcollectlog then
        // opens the collect-log list as the list's second shown form.
        assertFalse(session.op("intelligentcollect").isSuccess());
        assertEquals("fpm_execsmartcollect", session.current().getFormShowParameter().getFormId());
        session.close(null);
        session.op("viewcollectlog");
        assertEquals("fpm_log_collectlog", ((ListShowParameter) list.getShownForms().get(1)).getBillFormId());
    }

    private void generate(List<Long> orgs) {
        // Runs the whole dialog: opens it from the list, sets the org range and 7 future days, and
        // confirms, so the list records the outcome.
        session.op("crongenerate");
        session.set("applyorgrange", orgs, 0);
        session.set("futuredays", 7, 0);
        session.op("confirm");
    }

    @Test
    void cronGenerationMakesTheBillsOfEnabledPlansOnce() {
        // Org 3 has no usable template and gets the tip; orgs 1601 and 1602 produce 8 bills, 7 of
        // them from source 1631 starting tomorrow and flagged inner.
        generate(Collections.singletonList(3L));
        assertTrue(recorded(list, "tip: 申请组织“Treasury”下没有可用的模板。"));
        generate(Arrays.asList(1601L, 1602L));
        assertTrue(recorded(list, "success: 已生成8张收支计划采集单。"));
        DynamicObject[] daily = BusinessDataServiceHelper.load("fpm_inoutcollect", "id",
                new QFilter[]{new QFilter("sourcebillid", "=", 1631L)});
        Date tomorrow = Date.from(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        assertEquals(7, daily.length);
        assertEquals(tomorrow, daily[0].getDate("expectdate"));
        assertTrue(daily[0].getBoolean("innerinoutflag"));
        // A second run makes 0 bills, so each bill is generated once, and the list grows from 7 to
        // 15 rows.
        generate(Arrays.asList(1601L, 1602L));
        assertTrue(recorded(list, "success: 已生成0张收支计划采集单。"));
        assertEquals(15, list.getRows().size());
    }

    @Test
    void abandonChecksTheBillsBeforeAndAfterTheReason() {
        // With nothing selected abandon fails with the general tip; rows 3 and 5 open the reason
        // dialog, which refuses an empty reason, and with a reason 1611 is abandoned while IO-102
        // is refused and 1612 stays unabandoned.
        assertFalse(session.op("abandon").isSuccess());
        assertTrue(recorded(list, "tip: 当前所选收支计划采集单废弃失败。仅支持未废弃、已审核且未申报的单据。请确认。"));
        session.select(null, 3, 5);
        session.op("abandon");
        session.op("confirm");
        assertTrue(recorded(session.current(), "tip: 请填写废弃原因。"));
        session.set("abandonreason", "Plan withdrawn", 0);
        session.op("confirm");
        assertTrue(recorded(list, "tip: 当前所选收支计划采集单“IO-102”废弃失败。仅支持未废弃、已审核且未申报的单据。请确认。"));
        assertEquals(true, bill(1611L, "abandonstatus"));
        assertEquals("Plan withdrawn", bill(1611L, "abandonreason"));
        assertEquals(false, bill(1612L, "abandonstatus"));
    }

    @Test
    void copyOfTheSelectedBillStartsWithoutNumberAndReports() {
        // Copying row 3 starts a bill with no billno and no entry rows.
        session.select(null, 3);
        session.op("copy");
        FormView copy = session.current();
        assertNull(copy.getModel().getValue("billno"));
        assertTrue(copy.getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void searchesTakeOneSelectedBill() {
        // Two selected rows give the single-row tip for upsearch; one row opens the fpm_report
        // list for downsearch, and approvalrecord finds none.
        session.select(null, 3, 5);
        session.op("upsearch");
        assertTrue(recorded(list, "tip: 请选择一条数据。"));
        session.select(null, 3);
        session.op("downsearch");
        FormShowParameter down = list.getShownForms().get(0);
        assertEquals("fpm_report", ((ListShowParameter) down).getBillFormId());
        session.close(null);
        session.op("approvalrecord");
        assertTrue(recorded(list, "tip: 当前单据没有审批记录。"));
    }

    @Test
    void upgradeJobSetsTheInnerFlagOfOrgCounterparties() {
        // The job sets the flag on 1611, whose counterparty is an org, and leaves 120 false.
        session.op("upgradeinnerinoutflag");
        assertTrue(recorded(list, "job: 执行历史数据升级任务"));
        assertEquals(true, bill(1611L, "innerinoutflag"));
        assertEquals(false, bill(120L, "innerinoutflag"));
    }

    @Test
    void approvalItemRunsTheApprovalOfTheSelection() {
        // bar_approval on row 5 runs approval on pk 1612, as the bracketed ids in the record show.
        session.select(null, 5);
        session.item("bar_approval");
        assertTrue(recorded(list, "op: approval done [1612]"));
    }
}
