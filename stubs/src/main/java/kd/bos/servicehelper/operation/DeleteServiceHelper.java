// Stands in for the host platform: deletes objects from the store.
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.stream.Collectors;

import host.Filters;
import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the objects the filters hold for; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = Filters.load(entityName, filters).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        return Store.get().delete(Metadata.form(entityName).getEntityType(), ids);
    }
}
