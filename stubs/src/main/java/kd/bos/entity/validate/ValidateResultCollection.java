// Stands in for the host platform: the validation errors of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<String> errors = new ArrayList<>();

    /** The messages of the validations that failed. */
    public List<String> getErrors() {
        return errors;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
