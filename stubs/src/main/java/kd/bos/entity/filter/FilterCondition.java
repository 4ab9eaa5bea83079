// Stands in for the host platform: the rows of a filter (field, compare type, values, as the filter grid holds them).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {

    private List<Map<String, Object>> filterRow = new ArrayList<>();

    /** One map a row: "fieldName", "compareType" and "value" (a list of {"value": ...}). */
    public List<Map<String, Object>> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Map<String, Object>> filterRow) {
        this.filterRow = filterRow;
    }
}
