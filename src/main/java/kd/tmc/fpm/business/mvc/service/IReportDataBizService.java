package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * Services on the values of plan reports.
 */
public interface IReportDataBizService {

    /** The ids of the collection bills the smart fetch took the given cells' values from. */
    FpmOperateResult<List<Long>> getSmartGetSourceIds(SourceIdQueryParam queryParam);
}
