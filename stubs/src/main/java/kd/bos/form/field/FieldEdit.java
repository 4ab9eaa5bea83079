// Stands in for the host platform: the edit control of a field.
package kd.bos.form.field;

import host.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    /** Whether the field must be filled in; the form shows it as required. */
    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).setClientProperty(getKey(), "mustInput", mustInput);
    }
}
