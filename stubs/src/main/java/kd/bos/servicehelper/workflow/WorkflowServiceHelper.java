// Stands in for the host platform: no workflow runs on this host.
package kd.bos.servicehelper.workflow;

public class WorkflowServiceHelper {

    /** Whether a workflow is running for the bill; never, as no workflow runs here. */
    public static boolean inProcess(String businessKey) {
        return false;
    }
}
