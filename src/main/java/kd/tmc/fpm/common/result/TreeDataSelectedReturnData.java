package kd.tmc.fpm.common.result;

import java.util.ArrayList;
import java.util.List;

/**
 * What the two-tree selection dialog returns: the nodes of its right tree.
 */
public class TreeDataSelectedReturnData {

    private List<TreeDataSelectedNode> rightNodeList = new ArrayList<>();

    public List<TreeDataSelectedNode> getRightNodeList() {
        return rightNodeList;
    }

    public void setRightNodeList(List<TreeDataSelectedNode> rightNodeList) {
        this.rightNodeList = rightNodeList;
    }
}
