// Stands in for the TMC library: runs operations of entities.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, pks, option);
    }

    /** Runs the operation on these records as they are in memory. */
    public static OperationResult execOperate(String operationKey, String entityNumber, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, objects, option);
    }
}
