// Stands in for the host platform: the base of a job's task; it runs with the job's parameters and feeds back data.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    /** Data the task hands back to the form that started the job. */
    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
