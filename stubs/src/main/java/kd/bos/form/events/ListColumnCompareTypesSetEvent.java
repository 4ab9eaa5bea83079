// Stands in for the host platform: the filter choices of a list column are set up.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ListColumnCompareTypesSetEvent extends EventObject {

    private final String listFieldKey;
    private final List<ValueMapItem> comboItems;

    public ListColumnCompareTypesSetEvent(Object source, String listFieldKey, List<ValueMapItem> comboItems) {
        super(source);
        this.listFieldKey = listFieldKey;
        this.comboItems = comboItems;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    /** The combo values the column's filter offers; a plug-in may add to them. */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
