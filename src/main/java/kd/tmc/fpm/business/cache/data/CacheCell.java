package kd.tmc.fpm.business.cache.data;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * A cell of the report sheet as the page keeps it: besides the cell, what it is picked from (the
 * entity of a lookup cell, or the values and texts of a drop-down cell) and the ids of the bills
 * its value was fetched from.
 */
public class CacheCell extends Cell {

    private static final long serialVersionUID = 1L;

    private Object widgetValue;
    private List<Long> sourceIdList = new ArrayList<>();

    /** The entity name of a lookup cell, or a map of value to text of a drop-down cell. */
    public Object getWidgetValue() {
        return widgetValue;
    }

    public void setWidgetValue(Object widgetValue) {
        this.widgetValue = widgetValue;
    }

    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }
}
