// Stands in for the host platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }
}
