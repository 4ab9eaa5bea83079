package kd.tmc.fpm.business.mvc.view;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A page the report verify controller reports to: messages, and the dialog of a verify result.
 */
public interface IReportVerifyView {

    /** One error as a notification, several in a message box. */
    void showErrMessage(List<String> errMessageList);

    void showSuccessMessage(String successMessage);

    /** A warning; a view without its own way shows it as its error message. */
    default void showWarnMessage(String warnMessage) {
        showErrMessage(Collections.singletonList(warnMessage));
    }

    /** Opens the verify-result dialog with these params. */
    void showVerifyResultDialog(Map<String, String> customShowParameter);
}
