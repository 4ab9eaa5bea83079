package kd.tmc.fpm.business.service.sumreport.service;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;

/**
 * The summary configs of body systems: which orgs sum into which.
 */
public interface ISummaryConfigService {

    /** The enabled configs of the systems that sum one of the report types (any when none is given). */
    List<SumPlanParamConfig> loadEnableSumConfigBySystems(List<Long> systemIds, Set<Long> reportTypeIds);

    /** The config as a report saw it: the snapshot (fpm_summaryconfig_snp) the report refers to. */
    SumPlanParamConfig getSummaryParamConfigSnapshot(Long snapshotId);

    /** The config a report was summed by (the snapshot it refers to), or null when it refers to none. */
    SumPlanParamConfig getSummaryParamConfig(Long reportId);

    /** The newest (last created) enabled config of the system that sums the report type; one without orgs when there is none. */
    SumPlanParamConfig getNewestEnableSummaryParamConfig(Long bodySysId, Long reportTypeId);
}
