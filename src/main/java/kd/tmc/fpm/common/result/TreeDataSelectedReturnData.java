package kd.tmc.fpm.common.result;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.annotation.JSONField;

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

    /** The ids of the right tree's nodes. */
    @JSONField(serialize = false)
    public Set<String> getRightTreeIdSet() {
        return rightNodeList.stream().map(TreeDataSelectedNode::getId).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
