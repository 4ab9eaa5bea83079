// Stands in for the host platform: the filters a list is about to load its rows with.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private final List<QFilter> qFilters;
    private String orderBy;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    /** The filters of the list's filter panel; the plug-in may add to them. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The order of the rows, e.g. "sortcode" or "number desc". */
    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
