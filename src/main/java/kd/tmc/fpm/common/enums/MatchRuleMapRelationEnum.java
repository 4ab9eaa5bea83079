package kd.tmc.fpm.common.enums;

/**
 * How a bill value maps to a dimension member (fpm_matchrule.entry_maprelation): the value equals
 * the member, or lies in it (a date in a period).
 */
public enum MatchRuleMapRelationEnum {
    EQUALS("equals"), CONTAINS("contains");

    private final String code;

    MatchRuleMapRelationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
