package kd.tmc.fpm.business.spread.datamanager.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;

/**
 * The state of the report a page shows, kept in its page cache: the report and its body system,
 * the template snapshot it is laid out by, the page members shown (dimension id to member id, the
 * report org first), whether its periods have detail periods and whether it was edited since it
 * was loaded or saved.
 */
public class ReportDataManagerV2 implements IReportDataManagerV2 {

    private Long reportId;
    private Long systemId;
    private boolean smartVersion;
    private ReportTemplate reportTemplate;
    private Map<Long, Long> pageDimValMap = new LinkedHashMap<>();
    private boolean hasDetailPeriod;
    private boolean dirty;
    private FundPlanSystem system;

    @Override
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

    /** Whether the smart get-value version of the report is shown. */
    public boolean isSmartVersion() {
        return smartVersion;
    }

    public void setSmartVersion(boolean smartVersion) {
        this.smartVersion = smartVersion;
    }

    @Override
    public ReportTemplate getReportTemplate() {
        return reportTemplate;
    }

    public void setReportTemplate(ReportTemplate reportTemplate) {
        this.reportTemplate = reportTemplate;
    }

    public Map<Long, Long> getPageDimValMap() {
        return pageDimValMap;
    }

    public void setPageDimValMap(Map<Long, Long> pageDimValMap) {
        this.pageDimValMap = pageDimValMap;
    }

    public boolean isHasDetailPeriod() {
        return hasDetailPeriod;
    }

    public void setHasDetailPeriod(boolean hasDetailPeriod) {
        this.hasDetailPeriod = hasDetailPeriod;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** The body system with its dimensions and members, read when first asked for. */
    @Override
    @JSONField(serialize = false)
    public FundPlanSystem getSystem() {
        if (system == null) {
            system = new DimensionRepository().loadSystem(systemId);
        }
        return system;
    }
}
