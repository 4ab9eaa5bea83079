package kd.tmc.fpm.business.opservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * The own part of an operation of the fund-plan app. A form may run it directly: set the result
 * holder and the variables, call process, read the result. The host runs it for operations of
 * type "service:" on the records of the operation.
 */
public abstract class AbstractOperationService {

    private OperationResult operationResult = new OperationResult();
    private Map<String, String> operationVariable = new HashMap<>();

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    /** Does the work on the records (null when the service finds its records itself). */
    public abstract void process(DynamicObject[] dataEntities);
}
