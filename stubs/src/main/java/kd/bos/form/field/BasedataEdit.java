// Stands in for the host platform: the edit control of a base data field, with its lookup (F7).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    /** Whether picking several rows in the lookup fills several entry rows; recorded as the client shows it. */
    public void setF7BatchFill(boolean batchFill) {
        ((FormView) getView()).setClientProperty(getKey(), "f7BatchFill", batchFill);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }
}
