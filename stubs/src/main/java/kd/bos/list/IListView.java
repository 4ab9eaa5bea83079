// Stands in for the host platform: a list as the plug-ins see it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    /** The entity whose records the list shows. */
    String getBillFormId();

    /** The rows the person selected. */
    ListSelectedRowCollection getSelectedRows();

    /** Loads the rows again. */
    void refresh();
}
