/*
 * Tests for the execution-bias analysis list fpm_execbiasanalys, opened after four data loads. The
 * tests select rows and run list operations, then inspect the list's rows, record lines and shown
 * forms. The Excel export is read back with Apache POI, the declare-date filter is checked against
 * its 365-day bound, and a verify-rule failure is driven through a controller that uses the list's
 * plugin as its view.
 */
package kd.tmc.fpm.formplugin.execbiasanalys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.list.ListView;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.formplugin.FormTestCase;
import kd.tmc.fpm.formplugin.helper.ReportRuleCheckHelper;

/**
 * The execution-bias analysis list: EB-RL-01 of report RL-01, EB-SP-2701 of a summary plan not in
 * force whose org checks the sums against its own limit, EB-SP-2702 of one in force, and EB-SHOP
 * of an org the user may not see.
 */
class ReportExecBiasAnalysListTest extends FormTestCase {

    private ListView list;

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("reportplan");
        load("innertrade");
        load("reportlist");
        list = session.list("fpm_execbiasanalys");
    }

    private List<Object> rows() {
        // Primary keys in display order, so assertions check both which rows show and their order.
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void exportexcelWritesThePlansOfTheAnalysesWithTheApprovedLimitWhereTheConfigAsks() throws Exception {
        // Exports the three selected analyses; the file name joins the plan name with a fixed
        // suffix and is written under target/host-files/temp.
        session.select(null, 0, 1, 2);
        session.op("exportexcel");
        assertTrue(list.getRecords().contains("download: target/host-files/temp/Group plan_执行偏差分析.xlsx"));
        try (InputStream in = Files.newInputStream(Paths.get("target/host-files/temp/Group plan_执行偏差分析.xlsx"));
             Workbook workbook = WorkbookFactory.create(in)) {
            // getHeaders reads a sheet's header fields as a map from label to value; sheets are
            // named by plan number and currency.
            assertEquals("EB-RL-01", AbsReportFormsExportExcel.getHeaders(workbook.getSheet("RL-01_CNY")).get("执行偏差分析单号"));
            assertEquals("内部抵消前", AbsReportFormsExportExcel.getHeaders(workbook.getSheet("RLS-2701_CNY")).get("数据状态"));
            // the approved limit of the plan not in force: the org's own plan of the period
            assertEquals("审批额度", AbsReportFormsExportExcel.getHeaders(workbook.getSheet("RL-01_CNY(2)")).get("数据状态"));
            // The plan not in force is written on a second RL-01 sheet, named with a (2) suffix,
            // and carries EB-SP-2701 as its analysis number.
            assertEquals("EB-SP-2701", AbsReportFormsExportExcel.getHeaders(workbook.getSheet("RL-01_CNY(2)")).get("执行偏差分析单号"));
            // The count covers every sheet written for the three analyses, the extra RL-01 sheet
            // included.
            assertEquals(8, workbook.getNumberOfSheets());
        }
    }

    @Test
    void theListShowsAnalysesOfAuthorizedOrgsAndRefusesADeclareRangeOverAYear() {
        assertEquals(Arrays.asList(1440L, 1441L, 1442L), rows());
        // A range of about eighteen months exceeds 365 days, so the list records the tip and shows
        // no rows instead of an unfiltered set; a January 2027 range keeps 1440 and 1441.
        session.set("declarestartdate", Arrays.asList("2026-01-01", "2027-06-30"), 0);
        assertTrue(list.getRecords().contains("tip: 申报开始日期自定义时间不能超过365天。"));
        assertTrue(rows().isEmpty());
        session.set("declarestartdate", Arrays.asList("2027-01-01", "2027-01-31"), 0);
        assertEquals(Arrays.asList(1440L, 1441L), rows());
    }

    @Test
    void aFailedVerifyRuleOpensItsResultDialogFromTheList() throws Exception {
        load("reportverify");
        // the list as the view of a verify controller checking RL-01 (opening balance below payments)
        session.act(() -> {
            // list.fire passes the list's plugin, cast to IReportVerifyView so the controller
            // reports to the list itself; the callable returns null because its result is unused.
            list.fire(plugin -> {
                ReportVerifyControllerImpl controller = new ReportVerifyControllerImpl((IReportVerifyView) plugin);
                // initRuleCheckDTO builds the checks for report 1410, each run through ruleCheck
                // with a before-operation event on the list; the failing rule shows
                // fpm_reportrulechecknotify, both as the list's first shown form and as the
                // session's current form.
                ReportRuleCheckHelper.initRuleCheckDTO(new ReportRepository().getReportForVerifyRule(Collections.singletonList(1410L)),
                        controller, null, true, false).forEach(check -> controller.ruleCheck(check, new BeforeDoOperationEventArgs(list)));
            });
            return null;
        });
        assertEquals("fpm_reportrulechecknotify", list.getShownForms().get(0).getFormId());
        assertEquals("fpm_reportrulechecknotify", session.current().getFormShowParameter().getFormId());
    }
}
