package kd.tmc.fpm.business.task;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs an operation (opKey) of an entity (entityNumber) on records (ids) in the background, for
 * a page that must not wait for it, and keeps a task record (fpm_taskrecord) of the run for each
 * record: done or not, with the errors about it. Feeds back {success, successIds}.
 */
public class ReportAsyncOpTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<?> ids = (List<?>) params.get("ids");
        String entity = (String) params.get("entityNumber");
        String opKey = (String) params.get("opKey");
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, ids.toArray(), OperateOption.create());
        Map<Object, String> errors = result.getAllErrorOrValidateInfo().stream().filter(info -> info.getPkValue() != null)
                .collect(Collectors.groupingBy(IOperateInfo::getPkValue, Collectors.mapping(IOperateInfo::getMessage, Collectors.joining("; "))));
        Date now = new Date();
        DynamicObject[] records = ids.stream().map(id -> {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("fpm_taskrecord");
            record.set("name", opKey);
            record.set("objectid", id);
            record.set("objectentitynumber", entity);
            record.set("success", result.getSuccessPkIds().contains(id));
            record.set("message", errors.get(id));
            record.set("createtime", now);
            return record;
        }).toArray(DynamicObject[]::new);
        SaveServiceHelper.save(records);
        Map<String, Object> data = new HashMap<>();
        data.put("success", result.isSuccess());
        data.put("successIds", result.getSuccessPkIds());
        feedbackCustomdata(data);
    }
}
