package kd.tmc.fpm.formplugin.helper;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/**
 * Shows the result of a service run from a form.
 */
public class CronGenerateHelper {

    /** A success shows the result's message; a failure shows its message or its validation errors. */
    public static void showMessage(IFormView view, OperationResult result) {
        if (result.isSuccess()) {
            view.showSuccessNotification(result.getMessage());
            return;
        }
        String message = result.getMessage();
        if (message == null || message.isEmpty()) {
            message = result.getValidateResult().getValidateErrors().stream()
                    .flatMap(error -> error.getAllErrorInfo().stream())
                    .map(info -> info.getMessage()).collect(Collectors.joining("\n"));
        }
        view.showErrorNotification(message);
    }
}
