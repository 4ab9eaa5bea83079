// Stands in for the host platform: flat queries on the store.
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import host.Filters;
import host.Rows;
import host.Values;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** One row a match, keyed by the selected paths or their aliases. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Filters.query(entityName, selectFields, filters);
    }

    /** The rows in the order of one path, as below. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    /**
     * The rows in the order of one path ("a.b desc"; names are not case sensitive, values are
     * compared as text), the first top of them (all when top is below 0).
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        String[] order = orderBy == null ? new String[]{""} : orderBy.trim().toLowerCase().split("\\s+");
        DynamicObjectCollection rows = query(entityName, selectFields + (order[0].isEmpty() ? "" : "," + order[0] + " as orderby"), filters);
        if (!order[0].isEmpty()) {
            Comparator<DynamicObject> comparator = Comparator.comparing(row -> Values.text(row.get("orderby")));
            rows.sort(order.length > 1 && "desc".equals(order[1]) ? comparator.reversed() : comparator);
        }
        if (top >= 0 && rows.size() > top) {
            rows.subList(top, rows.size()).clear();
        }
        return rows;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The query's rows as a DataSet, in the order of one path as above. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new Rows(query(entityName, selectFields, filters, orderBy));
    }

    /** The ids of the matches in the order of one path as above; top below 0 means all. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return query(entityName, "id", filters, orderBy, top).stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Filters.load(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }
}
