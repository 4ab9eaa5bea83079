// Stands in for the TMC library: the base of the bill lists.
package kd.tmc.fbp.formplugin.list;

import java.util.List;

/**
 * A list of bills or base data: the ids of the rows the person selected.
 */
public abstract class AbstractTmcBillBaseList extends AbstractTmcListPlugin {

    /** The id of the first selected row, or null when none is selected. */
    protected Long getSelectedId() {
        List<Long> ids = getSelectedIdList();
        return ids.isEmpty() ? null : ids.get(0);
    }
}
