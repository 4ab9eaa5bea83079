// Stands in for the host platform: one row of a filter: a field, a compare type and the values.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private List<Map<String, Object>> value = new ArrayList<>();

    /** The field: a header field by its key, an entry field as "entry.field". */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The compare type, e.g. "105" (equals). */
    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    /** The values, one map {"value": ...} each. */
    public List<Map<String, Object>> getValue() {
        return value;
    }

    public void setValue(List<Map<String, Object>> value) {
        this.value = value;
    }
}
