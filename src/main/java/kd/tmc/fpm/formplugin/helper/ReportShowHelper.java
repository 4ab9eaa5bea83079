package kd.tmc.fpm.formplugin.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.tmc.fpm.common.enums.FpmPageShowType;

/**
 * Opens the forms that show plan reports.
 */
public class ReportShowHelper {

    /**
     * Opens the sheet of a plan report (fpm_reportplan) to look at it: in place of the current form,
     * or in a new tab.
     */
    public static void showReportPlanView(IFormView view, Object reportId, boolean inCurrentForm) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setFormId("fpm_reportplan");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(inCurrentForm ? ShowType.InCurrentForm : ShowType.MainNewTabPage);
        showParameter.setCustomParam("report_id", reportId);
        showParameter.setCustomParam("pageType", FpmPageShowType.VIEW.getStatus());
        view.showForm(showParameter);
    }
}
