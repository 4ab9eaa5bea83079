// Stands in for the host platform: a container split into panels that may be collapsed.
package kd.bos.form.control;

import host.FormView;
import kd.bos.form.IFormView;

public class SplitContainer extends Control {

    public SplitContainer(String key, IFormView view) {
        super(key, view);
    }

    /** Collapses (or opens again) the panel on that side; the view records it. */
    public void hidePanel(SplitDirection direction, boolean hide) {
        ((FormView) getView()).setClientProperty(getKey(), "collapsed." + direction, hide);
    }

    /** Collapses or expands one of its panels. */
    public void setCollapse(String panelKey, boolean collapse) {
        ((FormView) getView()).setClientProperty(panelKey, "collapsed", collapse);
    }
}
