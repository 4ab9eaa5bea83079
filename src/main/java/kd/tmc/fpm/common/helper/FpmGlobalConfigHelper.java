package kd.tmc.fpm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the global settings the settings page stores in fpm_global_config, one row a setting.
 */
public class FpmGlobalConfigHelper {

    /** Whether the setting with that key is stored as true; a missing one is false. */
    public static boolean getBooleanConfigByKey(String configKey) {
        DynamicObject config = QueryServiceHelper.queryOne("fpm_global_config", "configvalue",
                new QFilter[]{new QFilter("configkey", "=", configKey)});
        return config != null && Boolean.parseBoolean(config.getString("configvalue"));
    }
}
