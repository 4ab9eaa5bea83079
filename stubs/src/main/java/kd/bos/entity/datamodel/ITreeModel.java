// Stands in for the host platform: the model of a tree list's tree.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {

    TreeNode getRoot();

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    /** The filters of the tree's own node query. */
    List<QFilter> getTreeFilter();
}
