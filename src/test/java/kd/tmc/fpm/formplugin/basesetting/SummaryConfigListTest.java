/*
 * Tests the summary config list. The chosen system filter is kept in the page cache under
 * SUMMARY_CONFIG_BODY_SYS_ID_KEY, and rows show only for systems the user is authorized for. A
 * param can preset that filter. Disable asks for confirmation when a config's latest summary
 * period already has effective processing bills for lower orgs. After a yes it disables without
 * asking again.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.formplugin.FormTestCase;

class SummaryConfigListTest extends FormTestCase {

    @BeforeEach
    void loadData() throws Exception {
        load("fpm");
        load("summaryconfig");
    }

    /**
     * Returns row pks in display order. Tests turn a pk into a row index with indexOf before
     * selecting.
     */
    private static List<Object> rows(ListView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Reads enable from storage, so asserts see the saved state rather than the list row.
     */
    private static String enable(long configId) {
        return BusinessDataServiceHelper.loadSingle(configId, "fpm_summaryconfig").getString("enable");
    }

    @Test
    void filterKeepsTheChosenSystemAndShowsOnlyAuthorizedOnes() {
        ListView list = session.list("fpm_summaryconfig");
        assertEquals("10", list.getPageCache().get("SUMMARY_CONFIG_BODY_SYS_ID_KEY"));
        assertEquals(2, rows(list).size());
        // SYS-2 belongs to an org that is no fund org
        session.set("bodysys.id", "11", 0);
        assertEquals("11", list.getPageCache().get("SUMMARY_CONFIG_BODY_SYS_ID_KEY"));
        assertTrue(rows(list).isEmpty());
    }

    @Test
    void theParamPresetsTheFilterWhenTheUserMaySeeTheSystem() {
        // The param holds list text "[12, 10]". Only config 193 shows, so the filter is preset to
        // a system the user may see.
        ListView list = session.list("fpm_summaryconfig", Collections.singletonMap("SUMMARY_CONFIG_BODY_SYS_ID_KEY", "[12, 10]"));
        assertEquals(Collections.singletonList(193L), rows(list));

        // System 11, which the user may not see, is ignored, and the cache falls back to 10.
        list = session.list("fpm_summaryconfig", Collections.singletonMap("SUMMARY_CONFIG_BODY_SYS_ID_KEY", "11"));
        assertEquals("10", list.getPageCache().get("SUMMARY_CONFIG_BODY_SYS_ID_KEY"));
    }

    @Test
    void disableAsksWhenLowerOrgsOfTheLatestSummaryAreNotEffective() {
        ListView list = session.list("fpm_summaryconfig");
        // Disabling config 190 records a confirm naming SUM-2 and period 2027-02. Answering no
        // leaves it enabled.
        session.select(null, rows(list).indexOf(190L));
        session.op("disable");
        assertTrue(list.getRecords().stream().anyMatch(r -> r.startsWith("confirm: SUM-2：当前汇总参数下对应的编报周期2027-02下已存在生效的汇总编报处理单")));
        session.answer(false);
        assertEquals("1", enable(190L));

        // SUM-1 has no snapshot: no question
        session.select(null, rows(list).indexOf(95L));
        assertTrue(session.op("disable").isSuccess());
        assertEquals("0", enable(95L));
    }

    @Test
    void yesDisablesWithoutAskingAgain() {
        ListView list = session.list("fpm_summaryconfig");
        session.select(null, rows(list).indexOf(190L));
        session.op("disable");
        // Counts the records before answering, so only lines added after the yes are checked for a
        // second confirm.
        int records = list.getRecords().size();
        session.answer(true);
        assertEquals("0", enable(190L));
        assertTrue(list.getRecords().subList(records, list.getRecords().size()).stream().noneMatch(r -> r.startsWith("confirm:")));
    }
}
