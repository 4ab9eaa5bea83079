// Stands in for the host platform: no workflow engine runs on this host; setting fpm.wf.inprocess names the bills in a running workflow, fpm.wf.finished those whose workflow has ended.
package kd.bos.servicehelper.workflow;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class WorkflowServiceHelper {

    /** Whether a workflow is running for the bill: whether setting fpm.wf.inprocess names its id (ids separated by commas). */
    public static boolean inProcess(String businessKey) {
        return named("fpm.wf.inprocess", businessKey);
    }

    /** The approval records of the bill, one for each workflow that runs or ran for it (the bill's id stands for its record). */
    public static List<String> getAllApprovalRecord(String businessKey) {
        return Arrays.asList("fpm.wf.inprocess", "fpm.wf.finished").stream().filter(setting -> named(setting, businessKey))
                .map(setting -> businessKey).collect(Collectors.toList());
    }

    private static boolean named(String setting, String businessKey) {
        return Arrays.asList(System.getProperty(setting, "").split(",")).contains(businessKey);
    }
}
