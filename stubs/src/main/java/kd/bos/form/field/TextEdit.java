// Stands in for the host platform: the edit control of a text field.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class TextEdit extends FieldEdit {

    public TextEdit(String key, IFormView view) {
        super(key, view);
    }
}
