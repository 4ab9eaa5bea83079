// Stands in for the host platform: the grid of an entry.
package kd.bos.form.control;

import host.FormView;
import kd.bos.form.IFormView;

public class EntryGrid extends Control {

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    /** The indexes of the rows the person selected. */
    public int[] getSelectRows() {
        return ((FormView) getView()).getSelectRows(getKey());
    }
}
