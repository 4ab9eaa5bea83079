package kd.tmc.fpm.formplugin.basesetting;

import java.util.Collection;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * Base of the basesetting lists whose rows belong to a body system. The body-system filter of
 * the filter panel starts on currModelId (which a subclass may set in initFilterItem before
 * calling it) when the user may see that system, else on the first system the user may see.
 */
public abstract class FpmBaseFilterPlugin extends AbstractListPlugin {

    /** The body system the filter starts on, as text; null when none is chosen. */
    protected String currModelId;

    /** The body-system property of the list's entity. */
    protected abstract String getBodySystemProp();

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
