package kd.tmc.fpm.common.enums;

/**
 * Which property of a bill's base data is matched with the dimension members
 * (fpm_matchrule.entry_matchprop): its name or its number.
 */
public enum MatchRuleMatchPropEnum {
    NAME("name"), NUMBER("number");

    private final String code;

    MatchRuleMatchPropEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
