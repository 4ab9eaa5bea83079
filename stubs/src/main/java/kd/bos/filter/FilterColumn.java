// Stands in for the host platform: a field of a list's filter panel.
package kd.bos.filter;

import kd.bos.mvc.list.ListView;

public class FilterColumn {

    private final String fieldName;
    private final ListView list;

    public FilterColumn(String fieldName, ListView list) {
        this.fieldName = fieldName;
        this.list = list;
    }

    /** The path the column filters on, e.g. "bodysys.id". */
    public String getFieldName() {
        return fieldName;
    }

    /** The value the column starts with; the list loads its first rows with it. */
    public void setDefaultValue(String value) {
        list.presetFilterValue(fieldName, value);
    }
}
