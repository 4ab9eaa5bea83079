/*
 * Tests for the cron plan-generate dialog fpm_cronplangenerate. Opened plainly, its org range is
 * editable and limited to authorized orgs, and confirm closes it returning its data entity; opened
 * with APPLY_ORG, the range is preset from that comma list and locked.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Values;
import kd.tmc.fpm.formplugin.FormTestCase;

class CronPlanGeneratePluginTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
    }

    @Test
    void orgRangeLooksUpAuthorizedOrgsAndConfirmReturnsTheDialogData() {
        FormView dialog = open("fpm_cronplangenerate", null);
        assertTrue(dialog.isEnabled("applyorgrange"));
        assertEquals(Arrays.asList(1L, 3L), lookup("applyorgrange"));
        session.set("futuredays", 7, 0);
        session.op("confirm");
        // The return data is the very object held as the model's data entity.
        assertSame(dialog.getModel().getDataEntity(), dialog.getReturnData());
        assertTrue(dialog.isClosed());
    }

    @Test
    void applyOrgParamPresetsAndLocksTheRange() {
        // "1,,3," yields [1, 3], so empty parts between and after commas are dropped.
        session.open("fpm_cronplangenerate", null, Collections.singletonMap("APPLY_ORG", "1,,3,"));
        FormView dialog = session.current();
        assertEquals("[1, 3]", Values.text(dialog.getModel().getValue("applyorgrange")));
        assertFalse(dialog.isEnabled("applyorgrange"));
    }
}
