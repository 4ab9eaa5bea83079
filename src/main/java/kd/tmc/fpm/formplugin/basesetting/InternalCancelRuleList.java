package kd.tmc.fpm.formplugin.basesetting;

/**
 * List of the internal cancel rules: keeps its body-system filter value in the page cache, where
 * a new rule opened from the list (InternalCancelRuleEdit) takes its system from.
 */
public class InternalCancelRuleList extends FpmBaseFilterPlugin {

    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    protected String getBodySystemCacheKey() {
        return "INTERNAL_CANCEL_RULE_BODY_SYS_ID_KEY";
    }
}
