/*
 * Tests the report attachment form, which is opened with a link report id, name and page type as
 * custom params. A new record takes its number and name from the link. The confirm button is
 * hidden in the inReportView page type and shown in view. Saving closes the form: it returns the
 * pk when a file is attached, and otherwise deletes the record and returns 0.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.FormView;
import host.Store;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.formplugin.FormTestCase;

class ReportAttachPluginTest extends FormTestCase {

    /**
     * Opens a new record linked to report 41, named Draft. pageType may be null.
     */
    private FormView openNew(String pageType) {
        Map<String, Object> params = new HashMap<>();
        params.put("linkreportid", 41L);
        params.put("linkreportname", "Draft");
        params.put("pageType", pageType);
        session.open("fpm_reportattachment", null, params);
        return session.current();
    }

    @Test
    void confirmIsHiddenOnlyInTheReportView() {
        assertFalse(openNew("inReportView").isVisible("confirm"));
        assertTrue(openNew("view").isVisible("confirm"));
    }

    @Test
    void newRecordIsFilledFromTheLink() {
        FormView form = openNew(null);
        // Number and name are built as name, underscore, id: "Draft" and 41 give "Draft_41".
        assertEquals("Draft_41", form.getModel().getValue("number"));
        assertEquals("Draft_41", form.getModel().getValue("name"));
        assertEquals(41L, form.getModel().getValue("linkreportid"));
    }

    @Test
    void existingRecordKeepsItsValues() throws Exception {
        load("fpm");
        // Stored record 30 keeps its link report 40. The param 99 does not override it.
        session.open("fpm_reportattachment", 30L, Collections.singletonMap("linkreportid", 99L));
        assertEquals(40L, session.current().getModel().getValue("linkreportid"));
    }

    @Test
    void saveReturnsThePkWhenAFileIsAttached(@TempDir Path dir) throws Exception {
        FormView form = openNew(null);
        Path file = Files.write(dir.resolve("notes.txt"), "plan".getBytes());
        // Uploads a temporary file into the attachment panel before saving, so save keeps the
        // record.
        form.upload("attachmentpanelap", file);
        session.op("save");
        Object pk = form.getReturnData();
        assertTrue(form.isClosed());
        assertEquals(1, AttachmentServiceHelper.getAttachments("fpm_reportattachment", pk, "attachmentpanelap").size());
        assertEquals("Draft_41", BusinessDataServiceHelper.loadSingle(pk, "fpm_reportattachment").getString("name"));
    }

    @Test
    void saveWithoutFileDeletesTheRecordAndReturnsZero() {
        FormView form = openNew(null);
        session.op("save");
        assertEquals(0L, form.getReturnData());
        assertTrue(form.isClosed());
        // The store finds nothing under the new pk, so the record was removed after save.
        assertNull(Store.get().load("fpm_reportattachment", form.getModel().getDataEntity().getPkValue()));
    }
}
