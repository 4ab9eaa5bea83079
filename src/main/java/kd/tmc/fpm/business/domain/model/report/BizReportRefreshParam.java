package kd.tmc.fpm.business.domain.model.report;

import java.util.List;

/**
 * How to reload the report a page shows: its body system, the page members to show (the report
 * org first; null keeps the page shown), its smart get-value version or its own, and whether to
 * say so when done.
 */
public class BizReportRefreshParam {

    private final Long systemId;
    private final List<Long> pageDimIds;
    private final boolean smartVersion;
    private boolean showSuccessMessage = true;

    public BizReportRefreshParam(Long systemId, List<Long> pageDimIds, boolean smartVersion) {
        this.systemId = systemId;
        this.pageDimIds = pageDimIds;
        this.smartVersion = smartVersion;
    }

    public Long getSystemId() {
        return systemId;
    }

    public List<Long> getPageDimIds() {
        return pageDimIds;
    }

    public boolean isSmartVersion() {
        return smartVersion;
    }

    public boolean isShowSuccessMessage() {
        return showSuccessMessage;
    }

    public void setShowSuccessMessage(boolean showSuccessMessage) {
        this.showSuccessMessage = showSuccessMessage;
    }
}
