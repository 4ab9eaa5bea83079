// Stands in for the host platform: flat queries on the store.
package kd.bos.servicehelper;

import host.Filters;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** One row a match, keyed by the selected paths or their aliases. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Filters.query(entityName, selectFields, filters);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Filters.load(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }
}
