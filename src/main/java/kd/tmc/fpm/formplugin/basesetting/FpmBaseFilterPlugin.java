package kd.tmc.fpm.formplugin.basesetting;

import java.util.Collection;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * Base of the basesetting lists whose rows belong to a body system. The body-system filter of
 * the filter panel starts on currModelId (which a subclass may set in initFilterItem before
 * calling it) when the user may see that system, else on the first system the user may see.
 * A list whose edit form reads the chosen system from the list's page cache names that cache key.
 */
public abstract class FpmBaseFilterPlugin extends AbstractListPlugin {

    /** The body system the filter starts on, as text; null when none is chosen. */
    protected String currModelId;

    /** The body-system property of the list's entity. */
    protected abstract String getBodySystemProp();

    /**
     * The page-cache key under which setFilter keeps the raw value of the body-system filter
     * (e.g. "[10, 11]", or null without one) for the forms the list opens; null keeps nothing.
     */
    protected String getBodySystemCacheKey() {
        return null;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String cacheKey = getBodySystemCacheKey();
        if (cacheKey != null) {
            QFilter filter = FpmHelper.getQFilterByKey(e.getQFilters(), getBodySystemProp() + ".id");
            getPageCache().put(cacheKey, filter != null ? filter.getValue().toString() : null);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        initFilterItem(args);
    }

    /** Presets the body-system filter, limited to the systems the user may see. */
    protected void initFilterItem(FilterContainerInitArgs args) {
        Collection<Long> authIds = getAuthBodySystemIds();
        if (authIds.stream().map(String::valueOf).noneMatch(id -> id.equals(currModelId))) {
            currModelId = authIds.isEmpty() ? null : String.valueOf(authIds.iterator().next());
        }
        if (currModelId == null) {
            return;
        }
        String filterField = getBodySystemProp() + ".id";
        args.getCommonFilterColumns().stream().filter(column -> filterField.equals(column.getFieldName()))
                .forEach(column -> column.setDefaultValue(currModelId));
    }

    /** The ids of the body systems the user may see. */
    protected Collection<Long> getAuthBodySystemIds() {
        return ModelHelper.getAuthModelId();
    }
}
