// Stands in for the host platform: the workflow engine's configuration; no workflow runs on this host.
package kd.bos.workflow.engine;

public class WfConfigurationUtil {

    public static boolean canRunWorkflow() {
        return false;
    }
}
