// Stands in for the host platform: the validation errors of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    /** Adds one error, as a validation of its own. */
    public void addError(String message) {
        addError(null, message);
    }

    /** Adds one error about a record, as a validation of its own. */
    public void addError(Object pkValue, String message) {
        ValidateResult result = new ValidateResult();
        result.addError(pkValue, message);
        validateErrors.add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public boolean isSuccess() {
        return validateErrors.isEmpty();
    }
}
