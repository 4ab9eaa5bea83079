package kd.tmc.fpm.formplugin.basesetting;

/**
 * List of the execute-fetch rules: keeps its body-system filter value in the page cache, where
 * a new rule opened from the list (MatchRuleEdit) takes its system from.
 */
public class MatchRuleList extends FpmBaseFilterPlugin {

    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    protected String getBodySystemCacheKey() {
        return "MATCH_RULE_BODY_SYS_ID_KEY";
    }
}
