/*
 * Tests the plan report list fpm_report over the reports of four loaded data sets. It covers
 * filtering by org and declare range, batch submit with its confirms and check dialogs, status
 * operations, template export and import, link searches and the recalculation job. A fresh list is
 * opened for each test. Helpers turn report ids into row indexes of the current rows, and outcomes
 * are read from the list's records, the form it showed last and the stored bill status. Status A
 * is checked before a submit, B after it and C after an audit.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fpm.formplugin.FormTestCase;

/**
 * The plan report list (fpm_report): reports RL-01 (1410, 2027-01, saved, in force), RL-02 (1411,
 * 2027-01, saved, not filled), RL-03 (1412, 2027-02, submitted), RL-04 (1413, audited), RL-05
 * (1414, the yearly type), R-003 (42, submitted) and R-IT-3 (1212, under the inner-audit rule of
 * innertrade.json) of orgs the user may see.
 */
class ReportPlanListTest extends FormTestCase {

    /**
     * Opened anew in each set-up after all data is loaded, so every test starts from the same
     * rows.
     */
    private ListView list;

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("reportplan");
        load("innertrade");
        load("reportlist");
        list = session.list("fpm_report");
    }

    /**
     * Primary keys in list order; select finds row indexes here, and an id not on the list gives
     * index -1.
     */
    private List<Object> rows() {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private void select(Long... ids) {
        // Indexes are passed in the order the ids are given, each looked up against the rows as
        // they are at that moment.
        session.select(null, Arrays.stream(ids).mapToInt(id -> rows().indexOf(id)).toArray());
    }

    private List<String> records() {
        return list.getRecords();
    }

    private FormShowParameter lastShown() {
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    private static String status(long reportId) {
        return BusinessDataServiceHelper.loadSingle(reportId, "fpm_report").getString("billstatus");
    }

    @Test
    void theListShowsReportsOfAuthorizedOrgsAndRefusesADeclareRangeOverAYear() {
        // reports 40, 41, 44 and R-IT-2 belong to Old shop, whose org is no fund org
        assertEquals(Arrays.asList(42L, 1212L, 1410L, 1411L, 1412L, 1413L, 1414L, 1415L, 1416L), rows());
        // A declare range longer than 365 days is refused with a tip and empties the list; a
        // one-month range leaves reports 1410, 1411, 1414 and 1415.
        session.set("declarestartdate", Arrays.asList("2026-01-01", "2027-06-30"), 0);
        assertTrue(records().contains("tip: 申报开始日期自定义时间不能超过365天。"));
        assertTrue(rows().isEmpty());
        session.set("declarestartdate", Arrays.asList("2027-01-01", "2027-01-31"), 0);
        assertEquals(Arrays.asList(1410L, 1411L, 1414L, 1415L), rows());
    }

    @Test
    void batchSubmitRefusesMixedPeriodsAndTypesAndAsksForReportsNeverFilled() {
        // 1410 with 1412 differ in period and 1410 with 1414 differ in type, so both batches get
        // the same tip, counted as two records.
        select(1410L, 1412L);
        session.op("submitop");
        select(1410L, 1414L);
        session.op("submitop");
        assertEquals(2, records().stream().filter(line -> line.equals("tip: 请勾选同一个编报类型以及同一个编报期间下的资金计划单据做批量提交处理。")).count());
        // RL-02 was never filled, so submit asks first. Answering no keeps status A, and a second
        // submit answered yes moves it to B.
        select(1411L);
        session.op("submitop");
        assertTrue(records().contains("confirm: 对应计划编制表“RL-02”尚未填报，请确定是否提交。"));
        session.answer(false);
        assertEquals("A", status(1411L));
        session.op("submitop");
        session.answer(true);
        assertEquals("B", status(1411L));
    }

    @Test
    void aFailedVerifyRuleStopsTheSubmitAndItsDialogSubmitsUnlessARuleDisablesIt() throws Exception {
        load("reportverify");
        select(1410L);
        session.op("submitop");
        assertEquals("fpm_reportrulechecknotify", session.current().getFormShowParameter().getFormId());
        assertEquals("A", status(1410L));
        // only a warning rule failed: OK submits without the rules
        session.op("confirm");
        assertEquals("B", status(1410L));
        // For report 1414, confirming the rule-check notice does not submit, so its status stays
        // A.
        select(1414L);
        session.op("submitop");
        session.op("confirm");
        assertEquals("A", status(1414L));
    }

    @Test
    void theInnerTradeCheckRefusesABatchAndItsDialogSubmitsOneReport() {
        // With the inner-trade check on, a batch containing 1212 is refused. 1212 alone opens the
        // inner-trade notice instead of submitting, and confirming that notice submits it.
        select(1212L, 1410L);
        session.op("submitop");
        session.answer(true);
        assertTrue(records().contains("tip: 已开启内部往来勾稽校验，不允许在列表批量提交报表数据，请检查。"));
        select(1212L);
        session.op("submitop");
        session.answer(true);
        assertEquals("fpm_innertrade_notify", session.current().getFormShowParameter().getFormId());
        assertEquals("A", status(1212L));
        session.op("confirm");
        assertEquals("B", status(1212L));
    }

    @Test
    void statusOperationsDropRefusedReportsShowTheirMessageAndRefresh() {
        // submitlist submits the reports it can and records an error for the rest: submitted 42 is
        // refused and 1410 moves to B. Audit then moves 1410 to C and leaves saved 1411 at A;
        // unaudit brings 1410 back to A.
        select(42L, 1410L);
        session.op("submitlist");
        assertTrue(records().contains("error: 报表R-003不是暂存状态，不能提交。"));
        assertTrue(records().contains("success: 提交成功。"));
        assertEquals("B", status(1410L));
        select(1410L, 1411L);
        session.op("audit");
        assertEquals(Arrays.asList("C", "A"), Arrays.asList(status(1410L), status(1411L)));
        session.op("unaudit");
        assertTrue(records().contains("success: 反审核成功。"));
        assertEquals("A", status(1410L));
    }

    @Test
    void trackdownchangeOpensTheAdjustmentsOfOneReport() {
        // With nothing selected the operation fails with a tip, and two rows get a tip to pick
        // one. 1410 opens its adjustments 1420 and 1421 with its bill number in the caption, and
        // 1412 has none.
        assertFalse(session.op("trackdownchange").isSuccess());
        assertTrue(records().contains("tip: 请选择要执行的数据。"));
        select(1410L, 1411L);
        session.op("trackdownchange");
        assertTrue(records().contains("tip: 请选择一条记录进行联查。"));
        select(1410L);
        session.op("trackdownchange");
        assertEquals("单据(RL-01)下查调整单", lastShown().getCaption());
        assertEquals(Arrays.asList(1420L, 1421L), lastShown().getCustomParam("ENTITY_IDS"));
        session.close(null);
        select(1412L);
        session.op("trackdownchange");
        assertTrue(records().contains("tip: 无关联单据。"));
    }

    @Test
    void execBiasOperationsOpenTheNewAndTheNewestAnalysis() {
        // execbiasrecord errors before any analysis exists. execbiasanalys creates an analysis
        // numbered from the report's bill number plus EB1 and opens it, after which execbiasrecord
        // opens that same record.
        select(1410L, 1411L);
        session.op("execbiasanalys");
        assertTrue(records().contains("tip: 仅支持选择一笔记录发起执行偏差分析。"));
        select(1411L);
        session.op("execbiasrecord");
        assertTrue(records().contains("error: 计划编制表RL-02尚无执行偏差分析记录。"));
        session.op("execbiasanalys");
        DynamicObject analysis = BusinessDataServiceHelper.loadSingle("fpm_execbiasanalys", "id,billno,reportorg",
                new QFilter[]{new QFilter("sourcebill", "=", 1411L)});
        assertEquals("RL-02-EB1", analysis.getString("billno"));
        assertEquals(1201L, analysis.getLong("reportorg.id"));
        assertEquals(analysis.getPkValue(), ((BillShowParameter) lastShown()).getPkId());
        session.close(null);
        session.op("execbiasrecord");
        assertEquals(analysis.getPkValue(), ((BillShowParameter) lastShown()).getPkId());
    }

    @Test
    void exporttplRefusesOtherPeriodsAndStatusesAndDownloadsTheTemplate() {
        // 1410 and 1412 lie in different periods and 1412 is not in saved status, so two checks
        // fail at once.
        select(1410L, 1412L);
        session.op("exporttpl");
        // of two failed checks only the last message shows
        assertTrue(records().contains("error: 无法导出模板。所选计划编制单据“RL-03”不是暂存状态，暂不支持导出作为模板。请确认需要导出模板的资金计划单据范围。"));
        // Two saved reports of one period export the template through a job to a fixed temp path,
        // which later tests read back.
        select(1410L, 1411L);
        session.op("exporttpl");
        assertTrue(records().contains("job: 执行模板导出调度任务"));
        assertTrue(records().contains("download: target/host-files/temp/计划编制表_模板.xlsx"));
        // no currency of the template's page left: nothing to export
        DeleteServiceHelper.delete("fpm_member", new QFilter[]{new QFilter("id", "in", Arrays.asList(96L, 301L))});
        session.op("exporttpl");
        assertTrue(records().contains("error: 导出导入模板任务异常：没有可导出的数据。"));
    }

    @Test
    void importreportReadsAFileIntoTheReportsItNamesOrNoneOfThem() {
        // The file exported here at the fixed temp path is imported back into reports 1410 and
        // 1411 and succeeds.
        select(1410L, 1411L);
        session.op("exporttpl");
        session.op("importreport");
        session.current().upload("attachmentpanel", Paths.get("target/host-files/temp/计划编制表_模板.xlsx"));
        session.op("confirm");
        assertTrue(records().contains("success: 导入成功。"));
        // the template is empty: RL-01's values are cleared
        assertTrue(BusinessDataServiceHelper.loadSingle(1410L, "fpm_report").getDynamicObjectCollection("maindimentry").stream()
                .allMatch(row -> row.get("planamt") == null));
        // Once 1411 is submitted through submitlist, importing the same file reports that RL-02 is
        // not in saved status.
        select(1411L);
        session.op("submitlist");
        session.op("importreport");
        session.current().upload("attachmentpanel", Paths.get("target/host-files/temp/计划编制表_模板.xlsx"));
        session.op("confirm");
        assertTrue(records().contains("error: 执行导入数据任务异常：计划编制表RL-02不是暂存状态，不能导入数据。"));
    }

    /** The recalculation of the reports, both confirms answered Yes. */
    private void recalculate(Long... ids) {
        select(ids);
        // beforerecalculateamt asks two confirms, and both are answered yes before any outcome is
        // read.
        session.op("beforerecalculateamt");
        session.answer(true);
        session.answer(true);
    }

    @Test
    void recalculationAsksTwiceChecksTheSelectionAndRunsAsAJob() {
        // 1410 with 1412 span two periods and are refused, and 1411 alone is not in force. 1410
        // with 1411 share a period and count 2, under the limit of 50, so the job starts and
        // writes one task record per report.
        recalculate(1410L, 1412L);
        assertTrue(records().contains("tip: 操作失败，批量执行数据修复时，系统限制同一个编报期间下且数量不超过50单，请确认所选单据范围。"));
        recalculate(1411L);
        assertTrue(records().contains("tip: 操作失败，请选择已生效的计划表执行数据修复。"));
        recalculate(1410L, 1411L);
        assertTrue(records().contains("success: 已开始执行计划额度重算任务，请稍后查看。"));
        DynamicObject[] tasks = BusinessDataServiceHelper.load("fpm_taskrecord", "objectid,success",
                new QFilter[]{new QFilter("name", "=", "recalculateamttask"), new QFilter("objectid", "in", Arrays.asList(1410L, 1411L))});
        assertEquals(2, tasks.length);
    }

    @Test
    void linksearchtaskOpensTheTaskRecordsOfTheReport() {
        // 1410 has no task records and gets a tip, while 1412 opens its task record 1460 in
        // fpm_taskrecord.
        select(1410L);
        session.op("linksearchtask");
        assertTrue(records().contains("tip: 无关联数据。"));
        select(1412L);
        session.op("linksearchtask");
        assertEquals("fpm_taskrecord", lastShown().getFormId());
        assertEquals(1460L, ((BillShowParameter) lastShown()).getPkId());
    }
}
