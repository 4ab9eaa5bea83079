// Stands in for the TMC library: a tree list whose tree is built from node kinds; the list shows the rows of the node clicked.
package kd.tmc.fbp.formplugin.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.property.TmcTreeNodeProp;
import kd.tmc.fbp.common.property.TmcTreeNodeRefProp;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;

/**
 * A child node's id is its parent's id, "/", the name of its kind, "#" and the id of the record
 * it stands for, e.g. "root/Org#70".
 */
public abstract class AbstractTmcTreeList extends AbstractTreeListPlugin {

    /** The kinds of node the tree has. */
    protected abstract List<TmcTreeNodeTypeProp> getTreeNodeTypeList();

    /** The children of a node. */
    protected abstract List<TmcTreeNodeRefProp> loadTreeNodeList(TmcTreeNodeProp currNode);

    /** The filter of the list rows of a node, or null for all rows. */
    protected abstract QFilter getBillListFilter(TmcTreeNodeProp currNode);

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        String nodeId = e.getNodeId().toString();
        List<TreeNode> children = new ArrayList<>();
        for (TmcTreeNodeRefProp child : loadTreeNodeList(new TmcTreeNodeProp(nodeId, getTreeNodeTypeList()))) {
            children.add(new TreeNode(nodeId, nodeId + "/" + child.getNodeType().getName() + "#" + child.getRefEntityPkValue(),
                    child.getNodeName()));
        }
        e.setChildNodes(children);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object nodeId = getTreeModel().getCurrentNodeId();
        QFilter filter = nodeId == null ? null : getBillListFilter(new TmcTreeNodeProp(nodeId.toString(), getTreeNodeTypeList()));
        if (filter != null) {
            e.getQFilters().add(filter);
        }
    }
}
