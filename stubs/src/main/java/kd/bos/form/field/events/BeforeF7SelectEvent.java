// Stands in for the host platform: a base data lookup about to open; its list may be filtered or it may be cancelled.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;

public class BeforeF7SelectEvent extends EventObject {

    private final int row;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, int row, FormShowParameter formShowParameter) {
        super(source);
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public int getRow() {
        return row;
    }

    /** The lookup list's show parameter (a ListShowParameter). */
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The property of the field whose lookup opens. */
    public IDataEntityProperty getProperty() {
        return ((FieldEdit) getSource()).getProperty();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
