package kd.tmc.fpm.business.spread.datamanager;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * The state of the report a page shows: the report, the template it is laid out by and its body
 * system.
 */
public interface IReportDataManagerV2 {

    Long getReportId();

    ReportTemplate getReportTemplate();

    FundPlanSystem getSystem();
}
