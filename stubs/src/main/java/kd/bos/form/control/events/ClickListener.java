// Stands in for the host platform: hears clicks on a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    /** The event's source is the control clicked. */
    void click(EventObject evt);
}
