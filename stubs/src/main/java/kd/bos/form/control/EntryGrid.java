// Stands in for the host platform: the grid of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    /** The indexes of the rows the person selected. */
    public int[] getSelectRows() {
        return ((FormView) getView()).getSelectRows(getKey());
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** A person clicks the link of a field in a row: each listener hears of it. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperClickListeners).forEach(listener -> listener.hyperLinkClick(event));
    }

    /** Sets a property of a column the grid shows (e.g. its "tips"); null takes it away. */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        ((FormView) getView()).setClientProperty(fieldKey, property, value);
    }
}
