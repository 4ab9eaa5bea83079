package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;

/**
 * Who sums into whom in a summary config.
 */
public class SumPlanRelationHelper {

    /** The orgs above the org in the config's tree, the nearest first; empty when the config does not hold it. */
    public static List<Long> listAllParentSumOrgId(Long orgMemberId, SumPlanParamConfig config) {
        List<Long> parents = new ArrayList<>();
        SumPlanParamConfigInfo info = find(orgMemberId, config);
        for (SumPlanParamConfigInfo parent = info == null ? null : info.getParent(); parent != null; parent = parent.getParent()) {
            parents.add(parent.getOrgMemberId());
        }
        return parents;
    }

    private static SumPlanParamConfigInfo find(Long orgMemberId, SumPlanParamConfig config) {
        return config.getConfigInfoList().stream().filter(info -> info.getOrgMemberId().equals(orgMemberId)).findFirst().orElse(null);
    }

    /**
     * The summary orgs of the lowest level number, i.e. the topmost orgs of the config's tree (no org
     * of the config above them), in the tree's order.
     */
    public static List<SumPlanParamConfigInfo> listMinLevelSumOrgInfo(SumPlanParamConfig config) {
        return config.getConfigInfoList().stream().filter(info -> info.getParent() == null).collect(Collectors.toList());
    }
}
