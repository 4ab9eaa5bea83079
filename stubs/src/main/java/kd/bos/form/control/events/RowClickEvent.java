// Stands in for the host platform: a click on a row of an entry.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    /** The index of the row clicked. */
    public int getRow() {
        return row;
    }
}
