// Stands in for the host platform: the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    /** Called before the list loads its rows, with the filters it will load them with. */
    public void setFilter(SetFilterEvent e) {
    }
}
