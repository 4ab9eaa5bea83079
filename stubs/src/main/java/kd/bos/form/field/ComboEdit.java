// Stands in for the host platform: the edit control of a combo field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.FormView;
import kd.bos.form.IFormView;

public class ComboEdit extends FieldEdit {

    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    /** The choices the combo offers, as they are when set. */
    public void setComboItems(List<ComboItem> items) {
        ((FormView) getView()).setClientProperty(getKey(), "comboItems", new ArrayList<>(items));
    }
}
