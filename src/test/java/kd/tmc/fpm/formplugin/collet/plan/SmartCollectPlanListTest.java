/*
 * Tests the smart collect list operations genbill and collectlog, which both fail when two schemes
 * are selected. With one selected, genbill opens the execution form with the scheme id. collectlog
 * opens the linked log list with the log ids, or records a tip when there are none.
 */
package kd.tmc.fpm.formplugin.collet.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.tmc.fpm.formplugin.FormTestCase;

class SmartCollectPlanListTest extends FormTestCase {

    private ListView list;

    @BeforeEach
    void data() throws Exception {
        load("collect");
        list = session.list("fpm_smartcollect");
    }

    @Test
    void genbillTakesOneSchemeAndOpensItsExecution() {
        // Two rows are selected, so genbill fails with a tip to pick a single record.
        session.select(null, 0, 1);
        assertFalse(session.op("genbill").isSuccess());
        assertTrue(list.getRecords().contains("tip: 请选择一条记录，执行智能采集，生成收支计划采集单。"));
        session.select(null, 0);
        session.op("genbill");
        // A tip about several schemes on the same bill is recorded, and the execution form still
        // opens for scheme 1501.
        assertTrue(list.getRecords().contains("tip: 当前业务单据存在多个智能采集方案，为保证数据一致性，系统将自动执行该业务单据下的所有采集方案。"));
        // The first form the list showed in this test.
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("fpm_execsmartcollect", shown.getFormId());
        assertEquals(1501L, (Long) shown.getCustomParam("schemeId"));
    }

    @Test
    void collectlogOpensTheLogsOfOneScheme() {
        session.select(null, 0, 1);
        assertFalse(session.op("collectlog").isSuccess());
        session.select(null, 1);
        // Row 1 has no logs, so a tip is recorded instead of a form opening.
        session.op("collectlog");
        assertTrue(list.getRecords().contains("tip: 无关联数据"));
        session.select(null, 0);
        session.op("collectlog");
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("fpm_linksubreport", shown.getFormId());
        // Row 0's log id 1511 is passed as ENTITY_IDS together with the search kind.
        assertEquals(Collections.singletonList(1511L), (List<?>) shown.getCustomParam("ENTITY_IDS"));
        assertEquals("LINK_SEARCH_GATHER_LOGGER_SEARCH", shown.getCustomParam("LINK_SEARCH_SUB_PARAM"));
    }
}
