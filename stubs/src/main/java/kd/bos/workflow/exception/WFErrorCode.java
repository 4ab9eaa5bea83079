// Stands in for the host platform: the errors of the workflow engine.
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;

public class WFErrorCode {

    private final String message;

    private WFErrorCode(String message) {
        this.message = message;
    }

    public static WFErrorCode workflowEngineNotConfiguration() {
        return new WFErrorCode(ResManager.loadKDString("工作流引擎未配置。", "WFErrorCode_0", "bos-wf-engine", new Object[0]));
    }

    public String getMessage() {
        return message;
    }
}
