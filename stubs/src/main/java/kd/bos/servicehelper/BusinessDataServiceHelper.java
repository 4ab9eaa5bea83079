// Stands in for the host platform: loads whole objects from the store.
package kd.bos.servicehelper;

import host.Filters;
import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The objects the filters hold for, with all their fields (the selection is not narrowed). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Filters.load(entityName, filters).toArray(new DynamicObject[0]);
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
}
