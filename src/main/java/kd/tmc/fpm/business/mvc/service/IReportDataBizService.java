package kd.tmc.fpm.business.mvc.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * Services on the values of plan reports.
 */
public interface IReportDataBizService {

    /** The ids of the collection bills the smart fetch took the given cells' values from. */
    FpmOperateResult<List<Long>> getSmartGetSourceIds(SourceIdQueryParam queryParam);

    /**
     * The values the smart fetch takes for a report from the collection bills: one for each
     * combination of members of the given dimensions, its amount as reference amount and the ids
     * of its bills; not a success when the report's body system has no enabled plan-report rule.
     */
    FpmOperateResult<List<ReportData>> getSmartGetData(Long reportId, Map<Long, TemplateDim> dims);

    /** Adds the report to the related reports (the entry) of the collection bills that lack it. */
    void relateCollectBills(Long reportId, Collection<Long> billIds);
}
