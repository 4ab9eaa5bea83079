// Stands in for the host platform: the database of the store.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Rows;
import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DB {

    /** New ids for records of a table. */
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
    }

    /** Runs SQL with parameters on the store; the rows' fields are the lower-case column labels. */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> row : Store.get().query(sql.trim().replaceAll(";$", ""), params)) {
            DynamicObjectType type = new DynamicObjectType(algoKey, null);
            row.keySet().forEach(column -> type.addField(column.toLowerCase(), "any"));
            DynamicObject object = new DynamicObject(type);
            row.forEach((column, value) -> object.set(column.toLowerCase(), value));
            rows.add(object);
        }
        return new Rows(rows);
    }
}
