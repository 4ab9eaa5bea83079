// Stands in for the host platform: the base of plug-ins of a list with a tree.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    public ITreeModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    /** The tree list, or null when the list has no tree. */
    public ITreeListView getTreeListView() {
        ListView view = (ListView) getView();
        return view.isTreeList() ? view : null;
    }

    /** A node is clicked or loaded; a plug-in may give its children with setChildNodes. */
    public void refreshNode(RefreshNodeEvent e) {
    }

    /** An item of the tree's toolbar was clicked; the source is the item. */
    public void treeToolbarClick(EventObject e) {
    }
}
