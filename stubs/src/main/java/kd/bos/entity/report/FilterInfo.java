// Stands in for the host platform: the filter of a report query, a field a item.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import host.Values;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    /** The first item of the field, or null. */
    public FilterItemInfo getFilterItem(String propName) {
        return filterItems.stream().filter(item -> item.getPropName().equals(propName)).findFirst().orElse(null);
    }

    public boolean getBoolean(String propName) {
        return Boolean.TRUE.equals(Values.convert("boolean", value(propName)));
    }

    public String getString(String propName) {
        Object value = value(propName);
        return value == null ? null : value.toString();
    }

    public Date getDate(String propName) {
        return (Date) Values.convert("date", value(propName));
    }

    private Object value(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }
}
