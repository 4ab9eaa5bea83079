// Stands in for the host platform: shows the flowchart of a bill's workflow.
package kd.bos.workflow.form.operate.flowchart;

import host.FormView;
import kd.bos.form.IFormView;

public class AbstractViewFlowchart {

    private Object billId;
    private String billIdField;
    private String entityName;

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public void setBillIdField(String billIdField) {
        this.billIdField = billIdField;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /** Records the flowchart asked for; no workflow runs on this host. */
    public void showFlowchart(IFormView view) {
        ((FormView) view).record("flowchart", entityName + " " + billIdField + "=" + billId);
    }
}
