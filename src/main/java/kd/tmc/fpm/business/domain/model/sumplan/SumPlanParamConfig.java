package kd.tmc.fpm.business.domain.model.sumplan;

import java.util.ArrayList;
import java.util.List;

/**
 * A summary config (fpm_summaryconfig) of a body system: the report types it sums and its org
 * tree, every org of it in the tree's order.
 */
public class SumPlanParamConfig {

    private Long id;
    private Long bodySysId;
    private List<Long> reportTypeIds = new ArrayList<>();
    private List<SumPlanParamConfigInfo> configInfoList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public List<Long> getReportTypeIds() {
        return reportTypeIds;
    }

    /** Every org of the tree, parents before their children. */
    public List<SumPlanParamConfigInfo> getConfigInfoList() {
        return configInfoList;
    }
}
