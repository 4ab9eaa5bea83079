/*
 * Checks how the add-attachment operation of an opened plan report opens the attachment form, and
 * how saving and submitting keep the report's link to an attachment. Each test loads the fpm and
 * reportplan data sets and opens a report through fpm_report. It runs operations by key through
 * the shared session, then reads the forms the sheet showed, its page cache and the stored report.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.FormView;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.formplugin.FormTestCase;

/** The attachment of a report opened in its sheet (fpm_reportplan) through the report. */
class ReportPlanAttachPluginTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("reportplan");
    }

    private FormView sheet(long reportId) {
        return open("fpm_report", reportId);
    }

    /**
     * Returns the last entry of the sheet's shown forms, so the caller gets the parameters of the
     * attachment form that addattach just opened and not an earlier one.
     */
    private BaseShowParameter addAttach(long reportId) {
        FormView sheet = sheet(reportId);
        session.op("addattach");
        return (BaseShowParameter) sheet.getShownForms().get(sheet.getShownForms().size() - 1);
    }

    @Test
    void attachmentOpensInTheModeTheReportStatusGives() {
        // Report 40 already links attachment 30, so that record opens for editing. Submitted
        // report 42 opens read-only with no record. Report 41 has none, so it opens as new and
        // carries the report's id and name as custom parameters.
        BaseShowParameter saved = addAttach(40L);
        assertEquals(OperationStatus.EDIT, saved.getStatus());
        assertEquals(30L, saved.getPkId());
        assertEquals("view", saved.getCustomParam("pageType"));
        session.close(null);

        BaseShowParameter submitted = addAttach(42L);
        assertEquals(OperationStatus.VIEW, submitted.getStatus());
        assertNull(submitted.getPkId());
        session.close(null);

        BaseShowParameter fresh = addAttach(41L);
        assertEquals(OperationStatus.ADDNEW, fresh.getStatus());
        assertEquals(41L, (Long) fresh.getCustomParam("linkreportid"));
        assertEquals("Draft", fresh.getCustomParam("linkreportname"));
        session.close(null);

        // without the edit permission the sheet is the in-report view, whose attachment has no confirm
        System.setProperty("fpm.perm.denied", "fpm_report:4715a0df000000ac");
        // The property names a form and a permission item for the host to deny, and it is cleared
        // in finally so the other tests keep full rights.
        try {
            assertEquals("inReportView", addAttach(41L).getCustomParam("pageType"));
            assertTrue(session.current().getRecords().contains("hidden: confirm"));
        } finally {
            System.clearProperty("fpm.perm.denied");
        }
    }

    @Test
    void returnedAttachmentIsLinkedOnSave(@TempDir Path dir) throws Exception {
        FormView sheet = sheet(41L);
        session.op("addattach");
        session.current().upload("attachmentpanelap", Files.write(dir.resolve("a.txt"), "a".getBytes()));
        session.op("save");
        // The id of the uploaded attachment is read from the sheet's page cache after save; submit
        // must then have stored that same id as the report's attachinfo.
        String attachId = sheet.getPageCache().get("attachId");

        session.op("submit");
        DynamicObject report = BusinessDataServiceHelper.loadSingle(41L, "fpm_report");
        assertEquals(Long.valueOf(attachId), report.getDynamicObject("attachinfo").getPkValue());
        assertEquals("R-002", report.getString("billno"));
    }

    @Test
    void saveKeepsAStoredAttachmentAndDropsADeletedOne() {
        sheet(40L);
        session.op("save");
        assertEquals(30L, BusinessDataServiceHelper.loadSingle(40L, "fpm_report").getDynamicObject("attachinfo").getPkValue());

        // Deleting attachment 30 directly in storage makes the next save drop the link, so
        // attachinfo_id reads as 0 and not null.
        DeleteServiceHelper.delete("fpm_reportattachment", new QFilter[]{new QFilter("id", "=", 30L)});
        session.op("save");
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(40L, "fpm_report").get("attachinfo_id"));
    }
}
