// Stands in for the TMC library: the base of TMC list plug-ins.
package kd.tmc.fbp.formplugin.list;

import java.util.List;
import java.util.stream.Collectors;

import host.Values;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {

    /** The ids of the selected rows, in the order they were selected. */
    public List<Long> getSelectedIdList() {
        return getSelectedRows().stream().map(row -> (Long) Values.toId(row.getPrimaryKeyValue())).collect(Collectors.toList());
    }
}
