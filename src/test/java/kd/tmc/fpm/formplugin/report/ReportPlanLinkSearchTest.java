/*
 * Tests the link searches of the plan report sheet, using the helpers of ReportSheetTestCase to
 * open reports in the write page and run context-menu operations over cell ranges. Each search
 * either records a tip on the sheet or shows a form. The form is checked through its form id,
 * custom parameters, target panel or the record it loaded. Report 1201 has linked data for these
 * searches, and report 44 is used where none exists.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;

/** Link searches of the plan report sheet: sub-reports, execution records, collection bills, child-template reports, side entries. */
class ReportPlanLinkSearchTest extends ReportSheetTestCase {

    @Test
    void subReportsOfTheMainTableOpenInTheLinkForm() {
        FormView main = write(1201L);
        session.op("linksearchchild");
        FormShowParameter shown = lastShown(main);
        assertEquals("fpm_linksubreport", shown.getFormId());
        assertEquals(Collections.singletonList(1202L), shown.getCustomParam("ENTITY_IDS"));
        // Report 44 has no linked sub-reports, so the operation only records a tip and the sheet
        // shows no form.
        FormView withoutPeriods = write(44L);
        session.op("linksearchchild");
        assertTrue(recorded(withoutPeriods, "tip: 没有关联数据"));
        assertTrue(withoutPeriods.getShownForms().isEmpty());
    }

    @Test
    void execRecordsOpenForAtMostTenCellsOfTheDataBlockInAPeriodInForce() {
        FormView sheet = write(1201L);
        // Two ranges are refused: one for not being non-subtotal plan-amount cells, one for
        // covering more than ten cells. The third opens the exec-record form with one org and one
        // period.
        menu("linksearchexecrecord", 0, 1, 0, 1);
        menu("linksearchexecrecord", 3, 1, 5, 4);
        assertTrue(recorded(sheet, "tip: 联查失败，请选择“非小计”的计划额度单元格操作联查执行记录。"));
        assertTrue(recorded(sheet, "tip: 联查失败，一次最多可支持选择10个单元格数值进行联查执行记录，请确认查询范围。"));
        menu("linksearchexecrecord", 3, 1, 4, 2);
        FormShowParameter shown = lastShown(sheet);
        assertEquals("fpm_linkexecrecord", shown.getFormId());
        assertEquals(Collections.singletonList(80L), shown.getCustomParam("org"));
        assertEquals(Collections.singletonList(87L), shown.getCustomParam("period"));
        // Report 44's reporting period is not in force, so its exec records are refused even for
        // an allowed cell.
        FormView notInForce = write(44L);
        menu("linksearchexecrecord", 2, 1, 2, 1);
        assertTrue(recorded(notInForce, "tip: 当前编报期间未生效，不支持查看当前期间的执行记录。"));
    }

    @Test
    void collectionBillsOfSelectedCellsEmbedInThePanelWhoseCloseHidesIt() {
        FormView sheet = write(1201L);
        menu("linksearchinoutcollect", 3, 1, 3, 1);
        assertTrue(recorded(sheet, "tip: 无关联数据。"));
        menu("linksearchinoutcollect", 5, 1, 5, 1);
        assertTrue(recorded(sheet, "tip: 对应收支计划池采集单已不存在，请确认。"));
        // Before fetch(true), the first cell has no bills and row 5's collection bill no longer
        // exists, each giving its own tip.
        fetch(true);
        menu("linksearchinoutcollect", 3, 1, 3, 1);
        // The bill list embeds in panel flexpanelap6. The sheet records the selected cell as B4
        // and shows flexpanelap5, and closing the list hides that panel again.
        ListView bills = (ListView) session.current();
        assertEquals("flexpanelap6", bills.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(Arrays.asList(1711L, 1712L), bills.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals("B4", sheet.getModel().getValue("reportcell"));
        assertTrue(sheet.isVisible("flexpanelap5"));
        session.close(null);
        assertFalse(sheet.isVisible("flexpanelap5"));
    }

    @Test
    void childTemplateReportsEmbedForSubjectsWithASubTemplate() {
        FormView sheet = write(1201L);
        // Row 4's subject has no child template, so only a tip is recorded. Row 3 opens child
        // report 1202 embedded in flexpanelap6, filtered to member 85 under key 75.
        menu("linksearchsubreportrecord", 4, 1, 4, 1);
        assertTrue(recorded(sheet, "tip: 无关联数据。"));
        menu("linksearchsubreportrecord", 3, 1, 3, 1);
        FormView child = session.current();
        assertEquals(1202L, child.getFormShowParameter().<Long>getCustomParam("report_id"));
        Map<?, ?> filter = child.getFormShowParameter().getCustomParam("transParamFilterInfo");
        assertEquals(Collections.singletonList(85L), filter.get(75L));
        assertEquals("flexpanelap6", child.getFormShowParameter().getOpenStyle().getTargetKey());
    }

    @Test
    void sideEntryLinksOpenTheAdjustmentAndTheBiasAnalysis() {
        FormView sheet = write(1201L);
        // The changeno and execbiasanalysno1 entry fields link on row 0 to adjustment 1261 and
        // bias analysis 1262, each read from the loaded model.
        session.link("changeno", 0);
        assertEquals("fpm_reportplan_adjust", lastShown(sheet).getFormId());
        assertEquals(1261L, session.current().getModel().getDataEntity().getLong("id"));
        session.close(null);
        session.link("execbiasanalysno1", 0);
        assertEquals(1262L, session.current().getModel().getDataEntity().getLong("id"));
    }
}
