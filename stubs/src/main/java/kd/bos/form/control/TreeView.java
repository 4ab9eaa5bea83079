// Stands in for the host platform: a tree control; its state holds the focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.FormView;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final TreeState treeState;
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    public TreeView(String key, IFormView view) {
        super(key, view);
        treeState = ((FormView) view).getTreeState(key);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Shows these nodes as the tree's top nodes (the children they hold in brackets). */
    public void setRootNodes(List<TreeNode> nodes) {
        treeState.rootNodes = nodes;
        ((FormView) getView()).setClientProperty(getKey(), "nodes", texts(nodes));
    }

    private static List<String> texts(List<TreeNode> nodes) {
        List<String> texts = new ArrayList<>();
        nodes.forEach(node -> texts.add(node.getId() + " " + node.getText()
                + (node.getChildren() == null || node.getChildren().isEmpty() ? "" : " " + texts(node.getChildren()))));
        return texts;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    /** A person clicks a node of the tree: each listener hears of it. */
    public void treeNodeClick(String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        new ArrayList<>(clickListeners).forEach(listener -> listener.treeNodeClick(event));
    }

    public List<TreeNode> getRootNodes() {
        return treeState.rootNodes;
    }

    /** Which node has the focus, and which nodes are checked. */
    public static class TreeState {

        private TreeNode focusNode;
        private final List<String> checkedNodeIds = new ArrayList<>();
        private List<TreeNode> rootNodes = new ArrayList<>();

        /** The ids of the nodes the person checked. */
        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        public void setFocusNode(TreeNode node) {
            focusNode = node;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : focusNode.getId();
        }

        /** The focused node as the client holds it: id, parentid and text; null without focus. */
        public Map<String, Object> getFocusNode() {
            if (focusNode == null) {
                return null;
            }
            Map<String, Object> node = new HashMap<>();
            node.put("id", focusNode.getId());
            node.put("parentid", focusNode.getParentid());
            node.put("text", focusNode.getText());
            return node;
        }
    }
}
