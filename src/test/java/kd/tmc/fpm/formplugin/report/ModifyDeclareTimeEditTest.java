/*
 * Drives the declare-time dialog fpm_modifydeclaretime through the test session and checks what
 * its confirm operation writes to fpm_report. Each test opens the dialog for report ids 40 and 41
 * and keeps that view in dialog. The confirm test relies on its order: the refused past time must
 * leave report 40's deadline empty before a later time is accepted and the dialog closes.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.formplugin.FormTestCase;

class ModifyDeclareTimeEditTest extends FormTestCase {

    private FormView dialog;

    @BeforeEach
    void openDialog() throws Exception {
        load("fpm");
        // The ids travel as a custom parameter under modify_declare_time; dialog keeps this view
        // even after a later open in the same test.
        session.open("fpm_modifydeclaretime", null, Collections.singletonMap("modify_declare_time", Arrays.asList(40L, 41L)));
        dialog = session.current();
    }

    @Test
    void idsAreKeptAndThePickerStartsNow() {
        // The dialog keeps the ids in its page cache as text, each with an L suffix.
        assertEquals("[40L,41L]", dialog.getPageCache().get("ids_pagecache"));
        assertNotNull(dialog.getClientProperty("declaretime", "minDate"));

        // A second dialog for id 99 alone is expected to leave the picker without a minDate.
        session.open("fpm_modifydeclaretime", null, Collections.singletonMap("modify_declare_time", Collections.singletonList(99L)));
        assertNull(session.current().getClientProperty("declaretime", "minDate"));
    }

    @Test
    void confirmRefusesAPastTimeAndWritesALaterOne() {
        session.set("declaretime", "2020-01-01 10:00:00", 0);
        session.op("comfirm");
        assertFalse(dialog.isClosed());
        assertTrue(dialog.getRecords().stream().anyMatch(r -> r.startsWith("error: 新指定的停报截止时间2020-01-01 10:00:00")));
        // The refused time is not written, so report 40's deadline stays null and the dialog stays
        // open.
        assertNull(BusinessDataServiceHelper.loadSingle(40L, "fpm_report").getDate("declaredeadline"));

        session.set("declaretime", "2099-01-01 10:00:00", 0);
        session.op("comfirm");
        assertTrue(dialog.isClosed());
        assertEquals("success", dialog.getReturnData());
        for (long id : new long[]{40L, 41L}) {
            // Both ids get exactly the picker value as their deadline.
            assertEquals(dialog.getModel().getValue("declaretime"), BusinessDataServiceHelper.loadSingle(id, "fpm_report").getDate("declaredeadline"));
        }
        // Report 41's name is unchanged, so confirm leaves its other fields alone.
        assertEquals("Draft", BusinessDataServiceHelper.loadSingle(41L, "fpm_report").getString("name"));
    }
}
