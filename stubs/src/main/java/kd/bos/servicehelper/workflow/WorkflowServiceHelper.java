// Stands in for the host platform: no workflow engine runs on this host; setting fpm.wf.inprocess names the bills in a running workflow.
package kd.bos.servicehelper.workflow;

import java.util.Arrays;

public class WorkflowServiceHelper {

    /** Whether a workflow is running for the bill: whether setting fpm.wf.inprocess names its id (ids separated by commas). */
    public static boolean inProcess(String businessKey) {
        return Arrays.asList(System.getProperty("fpm.wf.inprocess", "").split(",")).contains(businessKey);
    }
}
