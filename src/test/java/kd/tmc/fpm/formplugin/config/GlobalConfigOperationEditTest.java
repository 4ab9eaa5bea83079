/*
 * Tests drive the global settings form through the shared session. Each test opens a fresh form,
 * changes fields with session.set and runs operations with session.op. It then checks enabled
 * state, model values, recorded messages and the rows stored in fpm_global_config.
 */
package kd.tmc.fpm.formplugin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.formplugin.FormTestCase;

class GlobalConfigOperationEditTest extends FormTestCase {

    private FormView form;

    @BeforeEach
    void openSettings() {
        form = open("fpm_globalconfig", null);
    }

    /**
     * Counts every stored config row by passing an empty filter array. Expecting 2 before and
     * after a repeated save shows that saving updates the existing rows instead of adding new
     * ones.
     */
    private int rows() {
        return QueryServiceHelper.query("fpm_global_config", "id", new QFilter[0]).size();
    }

    @Test
    void queryFollowsSync() {
        // The query switch depends on sync: it is disabled until sync is on. Turning sync off
        // again both disables it and resets its value to false, even after it was set to true.
        assertFalse(form.isEnabled("startmutilquery"));
        session.set("startmutilsync", "true", 0);
        assertTrue(form.isEnabled("startmutilquery"));
        session.set("startmutilquery", "true", 0);
        session.set("startmutilsync", "false", 0);
        assertEquals(false, form.getModel().getValue("startmutilquery"));
        assertFalse(form.isEnabled("startmutilquery"));
    }

    @Test
    void savedSettingsLoadAgainAndSaveUpdatesTheirRows() {
        session.set("startmutilsync", "true", 0);
        session.op("saveop");
        assertEquals(2, rows());
        assertTrue(form.getRecords().contains("success: 保存成功"));
        session.op("saveop");
        assertEquals(2, rows());

        // A second form opened after the save reads the stored values back, so it shows sync on
        // and query enabled without any field being set.
        FormView again = open("fpm_globalconfig", null);
        assertEquals(true, again.getModel().getValue("startmutilsync"));
        assertTrue(again.isEnabled("startmutilquery"));
        assertEquals("true", QueryServiceHelper.queryOne("fpm_global_config", "configvalue",
                new QFilter[]{new QFilter("number", "=", "mutildimensionstartmutilsync")}).getString("configvalue"));
    }

    @Test
    void refreshLoadsTheStoredSettings() {
        session.set("startmutilsync", "true", 0);
        session.op("saveop");
        // This unsaved false is thrown away by refresh, which reloads the stored true.
        session.set("startmutilsync", "false", 0);
        session.op("refresh");
        assertEquals(true, form.getModel().getValue("startmutilsync"));
    }

    @Test
    void testConnectionSavesFirstAndShowsTheUnreachableServer() {
        session.set("startmutilsync", "true", 0);
        // The connection test first persists the settings, giving two rows, and then records the
        // connection error. The full record list is passed as the failure message.
        session.op("testcon");
        assertEquals(2, rows());
        assertTrue(form.getRecords().contains("error: 无法连接多维数据库服务器。"), form.getRecords().toString());
    }
}
