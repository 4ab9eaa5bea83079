// Stands in for the host platform: a panel that holds other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import host.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Container extends Control {

    public Container(String key, IFormView view) {
        super(key, view);
    }

    /** Collapses or expands the panel. */
    public void setCollapse(boolean collapse) {
        ((FormView) getView()).setClientProperty(getKey(), "collapsed", collapse);
    }

    /** The controls directly inside, in the metadata's order. */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (String key : ((FormView) getView()).getMetadata().getControlItems(getKey())) {
            items.add(getView().getControl(key));
        }
        return items;
    }
}
