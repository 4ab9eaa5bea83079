/*
 * Checks the dimension-member list on the fpm fixture. The body-system filter decides both the
 * rows shown and the KEY_MODEL_ID entry of the page cache. A new member can only be created once
 * that filter is set. Import from the list is refused with a pointer to the standard import.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.fpm.formplugin.FormTestCase;

class DimensionMemberListTest extends FormTestCase {

    /**
     * Opened fresh for each test, after the fixture is loaded.
     */
    private ListView list;

    @BeforeEach
    void openList() throws Exception {
        load("fpm");
        list = session.list("fpm_dimensionmember");
    }

    @Test
    void listShowsAuthorizedSystemsAndKeepsTheChosenOne() {
        // SYS-2 belongs to an org that is no fund org, so the user may not see its map
        assertEquals(1, list.getRows().size());
        assertNull(list.getPageCache().get("KEY_MODEL_ID"));
        // The chosen system id is cached as a string and replaced when the filter changes. System
        // 11 has no rows. Clearing the filter removes the cache entry.
        session.set("bodysysmanage.id", "10", 0);
        assertEquals("10", list.getPageCache().get("KEY_MODEL_ID"));
        session.set("bodysysmanage.id", "11", 0);
        assertEquals("11", list.getPageCache().get("KEY_MODEL_ID"));
        assertTrue(list.getRows().isEmpty());
        session.set("bodysysmanage.id", null, 0);
        assertNull(list.getPageCache().get("KEY_MODEL_ID"));
    }

    @Test
    void newNeedsTheBodySystemFilter() {
        // Without the filter, new fails, records a tip and opens no form. With the filter set, the
        // edit form of the same entity opens.
        assertFalse(session.op("new").isSuccess());
        assertTrue(list.getRecords().contains("tip: 请选择体系过滤条件。"));
        assertTrue(list.getShownForms().isEmpty());

        session.set("bodysysmanage.id", "10", 0);
        assertTrue(session.op("new").isSuccess());
        FormView form = session.current();
        assertEquals("fpm_dimensionmember", form.getFormShowParameter().getFormId());
        assertFalse(form instanceof ListView);
    }

    @Test
    void importIsRedirectedToTheStandardImport() {
        session.set("bodysysmanage.id", "10", 0);
        // Import is refused even when the filter is set.
        assertFalse(session.op("importdata").isSuccess());
        assertTrue(list.getRecords().contains("tip: 请使用标准单据的“导入”功能进行维度成员映射关系的导入。"));
    }
}
