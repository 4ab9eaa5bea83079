// Stands in for the host platform: the tree of a tree list, as a plug-in drives it.
package kd.bos.list;

public interface ITreeView {

    /** Loads the children of a node again (the plug-ins give them in refreshNode). */
    void queryTreeNodeChildren(String parentId, String nodeId);

    /** Clicks a node: it gets the focus, its children load and the list shows its rows. */
    void treeNodeClick(String parentId, String nodeId);
}
