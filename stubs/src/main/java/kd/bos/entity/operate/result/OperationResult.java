// Stands in for the host platform: what an operation did.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private String message;
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final Map<String, String> customData = new HashMap<>();
    private InteractionContext interactionContext;
    private final Map<Object, String> billNos = new HashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The ids of the records the operation wrote. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Data an operation service hands back to its caller. */
    public Map<String, String> getCustomData() {
        return customData;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** What the operation asks the person to see; null when it asks nothing. */
    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }

    /** The bill numbers of the records operated on, by id; an operation service may put its own. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    /** Every error the operation found (its validations' errors). */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return validateResult.getValidateErrors().stream().flatMap(error -> error.getAllErrorInfo().stream()).collect(Collectors.toList());
    }

    /** Whether the host shows the operation's message itself: this host never does, the form shows it. */
    public boolean isShowMessage() {
        return false;
    }
}
