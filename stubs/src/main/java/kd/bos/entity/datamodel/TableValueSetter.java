// Stands in for the host platform: the values of entry rows to create at once, column by column.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    /** Starts with these columns. */
    public TableValueSetter(String... fields) {
        for (String field : fields) {
            this.fields.add(field);
        }
    }

    /** Adds a column; its values go to the rows added so far, in order. */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = Arrays.copyOf(rows.get(i), fields.size());
            row[fields.size() - 1] = i < values.length ? values[i] : null;
            rows.set(i, row);
        }
    }

    /** Adds a row: one value a column, in the columns' order. */
    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
