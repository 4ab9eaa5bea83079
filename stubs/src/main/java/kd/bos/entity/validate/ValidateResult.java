// Stands in for the host platform: the errors one validation found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResult {

    private final List<IOperateInfo> errors = new ArrayList<>();

    public void addError(String message) {
        errors.add(() -> message);
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }
}
