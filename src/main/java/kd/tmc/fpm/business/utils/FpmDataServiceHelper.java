package kd.tmc.fpm.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data access shortcuts of the fund-plan app.
 */
public class FpmDataServiceHelper {

    /** The first record of the entity the filters hold for, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject row = QueryServiceHelper.queryOne(entityName, "id", filters);
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), entityName);
    }

    /** The body system with its report-type entry. */
    public static DynamicObject getBodySystemByCache(Long bodySystemId) {
        return BusinessDataServiceHelper.loadSingleFromCache(bodySystemId, "fpm_bodysysmanage");
    }
}
