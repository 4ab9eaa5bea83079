// Stands in for the host platform: a control is about to bind its data (the grid of a list, before each load).
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeBindDataEvent extends EventObject {

    public BeforeBindDataEvent(Object source) {
        super(source);
    }
}
