// Stands in for the host platform: loads whole objects from the store; this host keeps no cache, so the cache variants read the store too.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Filters;
import host.Metadata;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The objects the filters hold for, with all their fields (the selection is not narrowed). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Filters.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The stored objects with these ids; ids not stored are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = Store.get().load(type.getName(), pk);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    /** A new object of the entity, not stored yet. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.form(entityName).getEntityType());
    }

    /** The object with that id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get().load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** The first object the filters hold for, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> objects = Filters.load(entityName, filters);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** The objects the filters hold for, by id, in the order of one field ("longnumber desc"). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> objects = Filters.load(entityName, filters);
        String[] order = orderBy.trim().split("\\s+");
        Comparator<DynamicObject> comparator = Comparator.comparing(object -> Values.text(object.get(order[0])));
        objects.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        return byId(objects);
    }

    /** The objects the filters hold for, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byId(Filters.load(entityName, filters));
    }

    private static Map<Object, DynamicObject> byId(List<DynamicObject> objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        objects.forEach(object -> map.put(object.getPkValue(), object));
        return map;
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }
}
