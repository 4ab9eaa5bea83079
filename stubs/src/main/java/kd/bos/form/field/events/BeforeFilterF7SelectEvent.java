// Stands in for the host platform: a lookup opened on a base data value in a filter (a list's filter panel, a filter grid); its list may be filtered.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {

    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    /** The path the column filters on, e.g. "orgid.id". */
    public String getFieldName() {
        return fieldName;
    }

    /** The filters the lookup list loads its rows with. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }
}
