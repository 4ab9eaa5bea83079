// Stands in for the host platform: the grid of a list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    public BillList(String key, ListView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }

    /** The row the person last clicked into. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((ListView) getView()).getCurrentRow();
    }

    /** Loads the rows again; the selection keeps the rows still shown. */
    public void refresh() {
        ((ListView) getView()).refresh();
    }
}
