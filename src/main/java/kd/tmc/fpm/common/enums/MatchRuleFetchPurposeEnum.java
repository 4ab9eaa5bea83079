package kd.tmc.fpm.common.enums;

/**
 * What a smart-fetch match rule (fpm_matchrule.fetchpurpose) fetches for: the plan reports.
 */
public enum MatchRuleFetchPurposeEnum {
    PLAN_REPORT("planreport");

    private final String code;

    MatchRuleFetchPurposeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
