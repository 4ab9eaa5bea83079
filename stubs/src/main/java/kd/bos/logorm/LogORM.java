// Stands in for the host platform: queries on log entities, which this host keeps in its store like other entities.
package kd.bos.logorm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    /** The matching log rows from row start on, at most top of them. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int top, int start) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filters);
        rows.subList(0, Math.min(start, rows.size())).clear();
        if (rows.size() > top) {
            rows.subList(top, rows.size()).clear();
        }
        return rows;
    }
}
