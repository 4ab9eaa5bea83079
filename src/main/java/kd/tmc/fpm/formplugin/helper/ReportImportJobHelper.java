package kd.tmc.fpm.formplugin.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.tmc.fpm.business.domain.enums.ReportImportTypeEnum;
import kd.tmc.fpm.business.task.ReportImportDataClickTask;
import kd.tmc.fpm.business.task.ReportImportDataTask;

/**
 * Makes the background job that imports a report file into the report a view shows: the file's
 * url (reportFileUrl of the import dialog's return data) and the view's report (reportid) go to
 * the task ReportImportDataTask, a real-time job of the current user, org and language. A batch
 * import (a list's) names no report: the file's sheets name theirs.
 */
public class ReportImportJobHelper {

    public static JobFormInfo getJobFormInfo(Map<String, Object> importParams, IFormView view) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(view.getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("计划编制表导入调度任务", "ReportImportJobHelper_0", "tmc-fpm-business", new Object[0]));
        jobInfo.setCaption(ResManager.loadKDString("执行计划编制表导入调度任务", "ReportImportJobHelper_1", "tmc-fpm-business", new Object[0]));
        jobInfo.setTaskClassname(ReportImportDataTask.class.getName());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        Map<String, Object> params = new HashMap<>();
        params.put("reportFileUrl", importParams.get("reportFileUrl"));
        Map<?, ?> customParams = (Map<?, ?>) importParams.get("customParams");
        if (customParams == null || !ReportImportTypeEnum.IMPORT_BATCH.getCode().equals(customParams.get("reportImportType"))) {
            params.put("reportId", view.getModel().getValue("reportid"));
        }
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName(ReportImportDataClickTask.class.getName());
        return jobFormInfo;
    }
}
