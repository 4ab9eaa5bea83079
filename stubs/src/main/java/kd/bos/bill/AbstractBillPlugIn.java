// Stands in for the host platform: the base of bill form plug-ins.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    /** The form shows a copy of a bill; the event's source is the model. */
    public void afterCopyData(EventObject e) {
    }
}
