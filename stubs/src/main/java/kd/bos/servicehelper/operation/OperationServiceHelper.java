// Stands in for the host platform: runs an operation of an entity without a form.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import host.Metadata;
import host.Operation;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    /** Runs the operation's own part on the records with these ids. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = Store.get().load(entityNumber, pk);
            if (object != null) {
                objects.add(object);
            }
        }
        return Operation.execute(Metadata.form(entityNumber), operationKey, objects, option);
    }

    /** Runs the operation's own part on these records. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects, OperateOption option) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject object : objects) {
            list.add(object);
        }
        return Operation.execute(Metadata.form(entityNumber), operationKey, list, option);
    }
}
