// Stands in for the TMC library: a node of a TMC tree list read from its id "root/kind#ref/kind#ref...".
package kd.tmc.fbp.common.property;

import java.util.List;

public class TmcTreeNodeProp {

    private final String[] segments;
    private final TmcTreeNodeTypeProp nodeType;

    /** The node of that id; its kind is found by name among the kinds the tree list has. */
    public TmcTreeNodeProp(String nodeId, List<TmcTreeNodeTypeProp> nodeTypes) {
        this.segments = nodeId.split("/");
        String name = segments.length == 1 ? null : segments[segments.length - 1].split("#", 2)[0];
        this.nodeType = name == null ? TmcTreeNodeTypeProp.ROOT
                : nodeTypes.stream().filter(type -> type.getName().equals(name)).findFirst().orElse(null);
    }

    public TmcTreeNodeTypeProp getNodeType() {
        return nodeType;
    }

    /** The record the node stands for (the text after its "#"), or null for the root. */
    public Object getRefEntityPkValue() {
        return segments.length == 1 ? null : ref(segments[segments.length - 1]);
    }

    /** The record of the nearest node of that kind on the path from the node up to the root, or null. */
    public Object getParentRefEntityPkValue(TmcTreeNodeTypeProp type) {
        for (int i = segments.length - 1; i > 0; i--) {
            if (segments[i].split("#", 2)[0].equals(type.getName())) {
                return ref(segments[i]);
            }
        }
        return null;
    }

    private static String ref(String segment) {
        int hash = segment.indexOf('#');
        return hash < 0 ? null : segment.substring(hash + 1);
    }
}
