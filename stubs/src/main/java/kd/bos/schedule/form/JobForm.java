// Stands in for the host platform: starts a job with its progress form; here the task runs at once, in this process.
package kd.bos.schedule.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import host.FormView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

    /**
     * Runs the job's task; when it ends, the close callback receives {"taskinfo": the TaskInfo
     * as JSON}, whose data is the JSON of what the task fed back.
     */
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        FormView form = (FormView) view;
        form.record("job", jobFormInfo.getJobInfo().getCaption());
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(jobFormInfo.getJobInfo().getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create task " + jobFormInfo.getJobInfo().getTaskClassname(), e);
        }
        task.execute(RequestContext.get(), jobFormInfo.getJobInfo().getParams());
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(jobFormInfo.getJobInfo().getId());
        taskInfo.setTaskEnd(true);
        Map<String, Object> data = task.getCustomData() == null ? Collections.emptyMap() : task.getCustomData();
        taskInfo.setData(SerializationUtils.toJsonString(data));
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
        if (jobFormInfo.getCloseCallBack() != null) {
            form.callBack(jobFormInfo.getCloseCallBack(), returnData);
        }
    }
}
