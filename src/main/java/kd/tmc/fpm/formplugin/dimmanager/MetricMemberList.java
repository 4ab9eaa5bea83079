package kd.tmc.fpm.formplugin.dimmanager;

import kd.tmc.fpm.formplugin.basesetting.FpmBaseFilterPlugin;

/**
 * List of the metric members: keeps its body-system filter value in the page cache, where a new
 * metric opened from the list (MetricMemberEdit) takes its system from.
 */
public class MetricMemberList extends FpmBaseFilterPlugin {

    @Override
    protected String getBodySystemProp() {
        return "bodysystem";
    }

    @Override
    protected String getBodySystemCacheKey() {
        return "bodysystem.id";
    }
}
