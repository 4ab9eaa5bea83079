// Stands in for the host platform: the errors one validation found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResult {

    private final List<IOperateInfo> errors = new ArrayList<>();

    public void addError(String message) {
        addError(null, message);
    }

    /** An error about one record. */
    public void addError(Object pkValue, String message) {
        errors.add(new IOperateInfo() {
            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public Object getPkValue() {
                return pkValue;
            }
        });
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }
}
