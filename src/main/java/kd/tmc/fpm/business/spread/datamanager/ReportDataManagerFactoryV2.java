package kd.tmc.fpm.business.spread.datamanager;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * Keeps the report state of a page in its page cache ("reportdatamanager_cache") and makes it
 * again from there.
 */
public class ReportDataManagerFactoryV2 {

    public static final String CACHE_KEY = "reportdatamanager_cache";

    /** The page's report state, or null when no report is loaded. */
    public static ReportDataManagerV2 getReportDataManagerV2(IPageCache pageCache) {
        return FpmSerializeUtil.deserialize(pageCache.get(CACHE_KEY), ReportDataManagerV2.class);
    }

    public static void putReportDataManagerV2(IPageCache pageCache, ReportDataManagerV2 manager) {
        pageCache.put(CACHE_KEY, FpmSerializeUtil.serialize(manager));
    }
}
