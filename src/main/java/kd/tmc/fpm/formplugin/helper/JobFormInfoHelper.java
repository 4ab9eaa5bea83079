/*
 * Callers get an empty param from getJobFormInfoParam, chain its setters, then pass it to
 * dispatch. dispatch copies the six values into a JobInfo and hands it, wrapped in a JobFormInfo,
 * to JobForm.dispatch with the param's view. dispatch checks none of the values, so any left unset
 * reach the JobInfo as null.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * Starts a background job of a form: a real-time job of the current user, org and language that
 * runs the named task, shown with its progress form on the form's view.
 */
public class JobFormInfoHelper {

    /**
     * Every call returns a new, empty param, so values set for one job never carry into another.
     */
    public static JobFormInfoParam getJobFormInfoParam() {
        return new JobFormInfoParam();
    }

    /** Dispatches the job the param describes. */
    public static void dispatch(JobFormInfoParam param) {
        // User and org come from the request of the thread that calls dispatch, not from the
        // param.
        RequestContext context = RequestContext.get();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(param.id);
        jobInfo.setAppId(param.appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname(param.taskClassName);
        jobInfo.setName(param.name);
        jobInfo.setCaption(param.caption);
        jobInfo.setRunByUserId(context.getCurrUserId());
        jobInfo.setRunByOrgId(context.getOrgId());
        jobInfo.setRunByLang(Lang.get());
        // The task always receives an empty parameter map; this path passes it no values.
        jobInfo.setParams(new HashMap<>());
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobInfo(jobInfo);
        JobForm.dispatch(jobFormInfo, param.formView);
    }

    /** What job to start, and from which form. */
    public static class JobFormInfoParam {

        private String id;
        private String appId;
        private IFormView formView;
        private String taskClassName;
        private String name;
        private String caption;

        /**
         * Each setter returns the same param for chaining; calling one twice keeps the later
         * value.
         */
        public JobFormInfoParam setId(String id) {
            this.id = id;
            return this;
        }

        public JobFormInfoParam setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public JobFormInfoParam setFormView(IFormView formView) {
            this.formView = formView;
            return this;
        }

        public JobFormInfoParam setTaskClassName(String taskClassName) {
            this.taskClassName = taskClassName;
            return this;
        }

        public JobFormInfoParam setName(String name) {
            this.name = name;
            return this;
        }

        public JobFormInfoParam setCaption(String caption) {
            this.caption = caption;
            return this;
        }
    }
}
