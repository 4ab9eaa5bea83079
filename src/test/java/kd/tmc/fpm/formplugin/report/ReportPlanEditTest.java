/*
 * Checks that opening a report of fpm_report redirects to the fpm_reportplan editor in the current
 * form, passing the report id, page type and caption. It also checks how viewattach shows a linked
 * attachment. Mobile forms keep their own form id and open the _mob attachment form.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.tmc.fpm.formplugin.FormTestCase;

class ReportPlanEditTest extends FormTestCase {

    @BeforeEach
    void data() throws Exception {
        load("fpm");
        load("reportplan");
    }

    @Test
    void reportOpensInTheEditorWithItsBillNoAsCaption() {
        FormView editor = open("fpm_report", 40L);
        FormShowParameter shown = editor.getFormShowParameter();
        assertEquals("fpm_reportplan", shown.getFormId());
        assertEquals(ShowType.InCurrentForm, shown.getOpenStyle().getShowType());
        assertEquals(40L, (Long) shown.getCustomParam("report_id"));
        assertEquals("view", shown.getCustomParam("pageType"));
        assertEquals("R-001", shown.getCaption());

        // A custom_caption parameter passed to open takes the place of the bill number as the
        // caption.
        session.open("fpm_report", 40L, Collections.singletonMap("custom_caption", "Plan 2027"));
        assertEquals("Plan 2027", session.current().getFormShowParameter().getCaption());
    }

    @Test
    void aSavedReportInAWorkflowOpensAsTheWritePage() {
        // The property lists the reports the host treats as in a workflow. Saved report 41 then
        // opens as the write page with its edit buttons shown, while submitted 42 still opens as
        // view. It is cleared in finally so no other test sees a workflow.
        System.setProperty("fpm.wf.inprocess", "41,42");
        try {
            FormView saved = open("fpm_report", 41L);
            assertEquals("write", saved.getFormShowParameter().getCustomParam("pageType"));
            assertTrue(saved.getRecords().contains("shown: submit, save, smartplangetval, importdata, exporttpl"));
            assertEquals("view", open("fpm_report", 42L).getFormShowParameter().getCustomParam("pageType"));
        } finally {
            System.clearProperty("fpm.wf.inprocess");
        }
    }

    @Test
    void mobileReportIsNotRedirected() {
        assertEquals("fpm_report_mob", open("fpm_report_mob", 40L).getFormShowParameter().getFormId());
    }

    @Test
    void viewAttachOpensTheLinkedAttachmentReadOnly() {
        // After the editor is closed, viewattach opens attachment 30 modally and read-only, and
        // the attachment's name field is filled from its record.
        open("fpm_report", 40L);
        session.close(null);
        session.op("viewattach");
        BaseShowParameter shown = (BaseShowParameter) session.current().getFormShowParameter();
        assertEquals("fpm_reportattachment", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(30L, shown.getPkId());
        assertEquals("Plan_40", session.current().getModel().getValue("name"));

        open("fpm_report_mob", 40L);
        session.op("viewattach");
        assertEquals("fpm_reportattachment_mob", session.current().getFormShowParameter().getFormId());
    }

    @Test
    void viewAttachWithoutAttachmentOnlyTips() {
        // Report 41 has no attachment, so viewattach only records a tip and the report shows no
        // form.
        FormView report = open("fpm_report_mob", 41L);
        session.op("viewattach");
        assertTrue(report.getRecords().contains("tip: 当前报表没有关联的附件。"));
        assertTrue(report.getShownForms().isEmpty());
    }
}
