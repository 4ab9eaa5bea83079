// Stands in for the host platform: hears of clicks on the nodes of a tree control.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent e);
}
