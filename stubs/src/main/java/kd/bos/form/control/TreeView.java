// Stands in for the host platform: a tree control; its state holds the focused node.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;

public class TreeView extends Control {

    private final TreeState treeState = new TreeState();

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Which node has the focus. */
    public static class TreeState {

        private TreeNode focusNode;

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
