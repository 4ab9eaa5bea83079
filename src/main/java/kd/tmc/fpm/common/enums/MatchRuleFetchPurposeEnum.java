package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * What an execute-fetch rule (fpm_matchrule.fetchpurpose) fetches business bills for: plan
 * reporting and execution control in the fund plan app, forecast and actuals in the cash-flow
 * forecast app.
 */
public enum MatchRuleFetchPurposeEnum {
    PLAN_REPORT("1", "计划编报"), EXECUTE_CONTROL("2", "执行控制"), FORECAST("3", "预测"), PRACTICAL("4", "实际");

    private final String code;
    private final String name;

    MatchRuleFetchPurposeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "MatchRuleFetchPurposeEnum_" + ordinal(), "tmc-fpm-common", new Object[0]);
    }
}
