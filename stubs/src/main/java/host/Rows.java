// Stands in for the host platform: a DataSet over rows already read.
package host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class Rows implements DataSet {

    private final List<Row> rows = new ArrayList<>();
    private final List<DynamicObject> objects;

    /** The rows of a query, one a DynamicObject. */
    public Rows(List<DynamicObject> objects) {
        this.objects = objects;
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

    /** Each row as its fields with their values ("field=value, ..."). */
    public List<String> texts() {
        return objects.stream().map(object -> object.getDynamicObjectType().getFieldTypes().keySet().stream().filter(key -> !"id".equals(key))
                .map(key -> key + "=" + Values.text(object.get(key))).collect(Collectors.joining(", "))).collect(Collectors.toList());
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
