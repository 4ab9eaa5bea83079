// Stands in for the host platform: keeps the query each report page searched last.
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportCacheManager {

    private static final ReportCacheManager INSTANCE = new ReportCacheManager();

    private final Cache cache = new Cache();

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public Cache getCache() {
        return cache;
    }

    /** The last queries by page id. */
    public static class Cache {
        private final Map<String, ReportQueryParam> params = new ConcurrentHashMap<>();

        /** The query the page searched last, or null. */
        public ReportQueryParam getReportQueryParam(String pageId) {
            return params.get(pageId);
        }

        public void setReportQueryParam(String pageId, ReportQueryParam param) {
            params.put(pageId, param);
        }
    }
}
