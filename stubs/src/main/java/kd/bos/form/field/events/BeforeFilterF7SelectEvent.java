// Stands in for the host platform: a lookup opened on a base data value in a filter grid.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeFilterF7SelectEvent extends EventObject {

    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }
}
