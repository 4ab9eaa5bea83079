// Stands in for the host platform: the edit control of a field holding several base data.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit(String key, IFormView view) {
        super(key, view);
    }
}
