package kd.tmc.fpm.utils.system;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * Remembers the body system a user last chose in an app (fpm_defaultmodel), so that analysis
 * reports open on it.
 */
public class DefaultModelHelper {

    private static final String ENTITY = "fpm_defaultmodel";

    /**
     * The system the user last chose in the app while the user may still query it on the form,
     * else the first system the user may query there; null when there is none.
     */
    public static Long getAnalysisReportDefaultSystemId(String appId, String formKey) {
        List<Object> systemIds = QueryServiceHelper.queryPrimaryKeys("fpm_bodysysmanage",
                new QFilter[]{ModelHelper.getSystemAuthWithCheckManagerFilter(appId, formKey)}, "number", -1);
        DynamicObject saved = load(appId);
        if (saved != null && systemIds.contains(saved.getLong("bodysystem.id"))) {
            return saved.getLong("bodysystem.id");
        }
        return systemIds.isEmpty() ? null : (Long) systemIds.get(0);
    }

    /** Remembers the system as the user's choice in the app. */
    public static void save(Long systemId, String appId) {
        DynamicObject saved = load(appId);
        if (saved == null) {
            saved = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            saved.set("user", RequestContext.get().getCurrUserId());
            saved.set("appid", appId);
        }
        saved.set("bodysystem", systemId);
        SaveServiceHelper.save(new DynamicObject[]{saved});
    }

    private static DynamicObject load(String appId) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,user,appid,bodysystem", new QFilter[]{
                new QFilter("user", "=", RequestContext.get().getCurrUserId()), new QFilter("appid", "=", appId)});
    }
}
