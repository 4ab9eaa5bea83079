package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The entity of a business bill that a rule links its rows to (fpm_matchrule.linkentity), where
 * it is not one of the bill's entries.
 */
public enum MatchRuleLinkEntityEnum {
    BILL_HEAD("单据头");

    private final String name;

    MatchRuleLinkEntityEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return ResManager.loadKDString(name, "MatchRuleLinkEntityEnum_" + ordinal(), "tmc-fpm-common", new Object[0]);
    }
}
