// Stands in for the host platform: an event of a spreadsheet control, such as a context-menu item clicked.
package kd.bos.form.spread.event;

import java.util.EventObject;

public class SpreadEvent extends EventObject {

    public SpreadEvent(Object source) {
        super(source);
    }
}
