// Stands in for the TMC library: the base of the bill lists.
package kd.tmc.fbp.formplugin.list;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * A list of bills or base data: the ids of the rows the person selected.
 */
public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {

    /** The ids of the selected rows, in the order they were selected. */
    protected List<Long> getSelectedIdList() {
        return getSelectedRows().stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
    }

    /** The id of the first selected row, or null when none is selected. */
    protected Long getSelectedId() {
        List<Long> ids = getSelectedIdList();
        return ids.isEmpty() ? null : ids.get(0);
    }
}
