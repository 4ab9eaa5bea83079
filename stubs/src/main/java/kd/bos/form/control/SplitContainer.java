// Stands in for the host platform: a container split into panels that can be collapsed.
package kd.bos.form.control;

import host.FormView;
import kd.bos.form.IFormView;

public class SplitContainer extends Control {

    public SplitContainer(String key, IFormView view) {
        super(key, view);
    }

    /** Hides or shows the panel on one side. */
    public void hidePanel(SplitDirection direction, boolean hide) {
        ((FormView) getView()).setClientProperty(getKey(), direction + ".hidden", hide);
    }

    /** Collapses or expands one of its panels. */
    public void setCollapse(String panelKey, boolean collapse) {
        ((FormView) getView()).setClientProperty(panelKey, "collapsed", collapse);
    }
}
