package kd.tmc.fpm.business.domain.model.sumplan;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;

/**
 * One org of a summary config's tree: the org member, whether it is audited in summary, and its
 * place in the tree (the member tree, limited to the orgs of the config).
 */
public class SumPlanParamConfigInfo {

    private Long orgMemberId;
    private boolean sumAuditNode;
    private CheckSubLimitType checkSubLimitType;
    private SumPlanParamConfigInfo parent;
    private final List<SumPlanParamConfigInfo> children = new ArrayList<>();

    public Long getOrgMemberId() {
        return orgMemberId;
    }

    public void setOrgMemberId(Long orgMemberId) {
        this.orgMemberId = orgMemberId;
    }

    public boolean isSumAuditNode() {
        return sumAuditNode;
    }

    public void setSumAuditNode(boolean sumAuditNode) {
        this.sumAuditNode = sumAuditNode;
    }

    /** How the org deals with the limits of the orgs below it; null when the config does not say. */
    public CheckSubLimitType getCheckSubLimitType() {
        return checkSubLimitType;
    }

    public void setCheckSubLimitType(CheckSubLimitType checkSubLimitType) {
        this.checkSubLimitType = checkSubLimitType;
    }

    /** The org above in the config's tree, or null for a top org. */
    public SumPlanParamConfigInfo getParent() {
        return parent;
    }

    public void setParent(SumPlanParamConfigInfo parent) {
        this.parent = parent;
    }

    public List<SumPlanParamConfigInfo> getChildren() {
        return children;
    }

    /** Every org below this one, the children before their own children. */
    public List<SumPlanParamConfigInfo> getAllChildren() {
        List<SumPlanParamConfigInfo> all = new ArrayList<>(children);
        for (int i = 0; i < all.size(); i++) {
            all.addAll(all.get(i).getChildren());
        }
        return all;
    }
}
