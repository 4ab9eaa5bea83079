// Stands in for the host platform: writes objects to the store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    /** Writes whole objects; new ones get their ids. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.get().save(object);
        }
        return objects;
    }

    /** Writes only the fields set on each object since it was made or loaded. */
    public static void update(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.get().update(object);
        }
    }
}
