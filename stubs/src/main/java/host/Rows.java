// Stands in for the host platform: a DataSet over rows already read.
package host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class Rows implements DataSet {

    private final List<Row> rows = new ArrayList<>();

    /** The rows of a query, one a DynamicObject. */
    public Rows(List<DynamicObject> objects) {
        for (DynamicObject object : objects) {
            rows.add(new Row() {
                @Override
                public Object get(String field) {
                    return object.get(field);
                }

                @Override
                public String getString(String field) {
                    return object.getString(field);
                }

                @Override
                public Long getLong(String field) {
                    return object.get(field) == null ? null : object.getLong(field);
                }
            });
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        rows.clear();
    }
}
