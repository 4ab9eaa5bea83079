// Stands in for the host platform: the filter panel of a list is set up.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    /** The columns of the filter panel. */
    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
