package kd.tmc.fpm.business.task;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanFormsExportImpl;

/**
 * The real-time job of the template export: the reports of "ids" (comma-joined) are laid out
 * empty in an Excel file, a sheet a page, to be filled in and imported. Feeds back {success,
 * taskinfo: the file's url} or {success: false, error}.
 */
public class ReportTemplateExportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Set<Long> reportIds = Arrays.stream(params.get("ids").toString().split(",")).map(String::trim).filter(id -> !id.isEmpty())
                .map(Long::valueOf).collect(Collectors.toSet());
        Tuple<Boolean, String> result = new ReportPlanFormsExportImpl(reportIds, false).export();
        Map<String, Object> data = new HashMap<>();
        data.put("success", result.item1);
        data.put(result.item1 ? "taskinfo" : "error", result.item2);
        feedbackCustomdata(data);
    }
}
