// Stands in for the host platform: opens the list of an entity, e.g. as a base data lookup.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    /** The list form; the host's standard list "bos_list" when none is set. */
    @Override
    public String getFormId() {
        return super.getFormId() == null ? "bos_list" : super.getFormId();
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setShowApproved(boolean showApproved) {
        // how the client shows the list: not rebuilt
    }

    public void setShowTitle(boolean showTitle) {
        // how the client shows the list: not rebuilt
    }

    public void setMultiSelect(boolean multiSelect) {
        // how the client shows the list: not rebuilt
    }
}
