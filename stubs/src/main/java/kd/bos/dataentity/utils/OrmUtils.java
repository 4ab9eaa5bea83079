// Stands in for the host platform: copies of data objects.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    /**
     * A copy of the object with its rows of several base data and its entry rows; without the
     * ids of all of them when clearPrimaryKeyValue is set. Every property is stored on this
     * host, so onlyDbProperty leaves none out.
     */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        copyValues(source, copy, clearPrimaryKeyValue);
        return copy;
    }

    private static void copyValues(DynamicObject from, DynamicObject to, boolean clearPrimaryKeyValue) {
        DynamicObjectType type = from.getDynamicObjectType();
        for (Map.Entry<String, String> field : type.getFieldTypes().entrySet()) {
            String key = field.getKey();
            if (field.getValue().startsWith("mulbasedata:")) {
                from.getDynamicObjectCollection(key).forEach(item -> copyValues(item, to.getDynamicObjectCollection(key).addNew(), clearPrimaryKeyValue));
            } else if (!clearPrimaryKeyValue || !"id".equals(key)) {
                to.set(key, from.get(key));
            }
        }
        for (String entry : type.getEntries().keySet()) {
            from.getDynamicObjectCollection(entry).forEach(row -> copyValues(row, to.getDynamicObjectCollection(entry).addNew(), clearPrimaryKeyValue));
        }
    }
}
