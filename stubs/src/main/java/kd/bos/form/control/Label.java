// Stands in for the host platform: a text label.
package kd.bos.form.control;

import host.FormView;
import kd.bos.form.IFormView;

public class Label extends Control {

    public Label(String key, IFormView view) {
        super(key, view);
    }

    public void setText(String text) {
        ((FormView) getView()).setClientProperty(getKey(), "text", text);
    }
}
