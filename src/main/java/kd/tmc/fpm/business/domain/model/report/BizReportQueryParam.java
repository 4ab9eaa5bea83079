package kd.tmc.fpm.business.domain.model.report;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What report to load: its id and body system, its smart get-value version or its own, and the
 * members a calling page passed for some dimensions (dimension id to member ids).
 */
public class BizReportQueryParam {

    private Long reportId;
    private Long systemId;
    private boolean smartVersion;
    private Map<Long, List<Object>> dimFilterMap = new HashMap<>();

    public BizReportQueryParam() {
    }

    public BizReportQueryParam(Long reportId, Long systemId, boolean smartVersion) {
        this.reportId = reportId;
        this.systemId = systemId;
        this.smartVersion = smartVersion;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public boolean isSmartVersion() {
        return smartVersion;
    }

    public void setSmartVersion(boolean smartVersion) {
        this.smartVersion = smartVersion;
    }

    public Map<Long, List<Object>> getDimFilterMap() {
        return dimFilterMap;
    }

    public void setDimFilterMap(Map<Long, List<Object>> dimFilterMap) {
        this.dimFilterMap = dimFilterMap;
    }
}
