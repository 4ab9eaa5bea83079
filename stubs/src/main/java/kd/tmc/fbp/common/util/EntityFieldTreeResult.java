// Stands in for the TMC library: the nodes of a field tree and the nodes an expression may not use.
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class EntityFieldTreeResult {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> nonFields = new LinkedHashSet<>();

    /** The nodes, each naming its parent's id; the entity's node has an empty parent. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The ids of the nodes that are no usable field: the entity and its entries, and fields the kind of expression cannot use. */
    public Set<String> getNonFields() {
        return nonFields;
    }
}
