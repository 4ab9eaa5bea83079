// Stands in for the TMC library: data access shortcuts over the host's services.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    /** How many records of the entity the filters hold for. */
    public static int count(String entityName, QFilter[] filters) {
        return load(entityName, "id", filters).length;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperties);
    }

    /** The first object the filters select, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, filters);
    }

    /** The object with that id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    /** The object with that id from the cache, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type.getName());
    }

    /** Whether a record of the entity has that id. */
    public static boolean exists(Object pk, String entityName) {
        return QueryServiceHelper.exists(entityName, pk);
    }

    /** The objects the filters hold for, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /** The objects the filters hold for, in the order of one field ("id", "number desc"). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters, orderBy).values().toArray(new DynamicObject[0]);
    }

    /** The stored objects with these ids. */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject loadSingleFromCache(Object pk, MainEntityType type) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, type.getName());
    }

    /** New rows of the object's multi base data property, one referencing each of the values. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject object, String property, DynamicObject[] values) {
        DynamicObjectCollection rows = new DynamicObjectCollection(object.getDynamicObjectType().getMulBasedataType(property));
        for (DynamicObject value : values) {
            rows.addNew().set("fbasedataid", value);
        }
        return rows;
    }
}
