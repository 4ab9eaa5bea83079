// Stands in for the TMC library: a kind of node of a TMC tree list, under the kind of its parent.
package kd.tmc.fbp.common.property;

public class TmcTreeNodeTypeProp {

    /** The kind of the root node. */
    public static final TmcTreeNodeTypeProp ROOT = new TmcTreeNodeTypeProp("root", null, LeafMode.NON_LEAF);

    private final String name;
    private final TmcTreeNodeTypeProp parent;
    private final LeafMode leafMode;

    public TmcTreeNodeTypeProp(String name, TmcTreeNodeTypeProp parent, LeafMode leafMode) {
        this.name = name;
        this.parent = parent;
        this.leafMode = leafMode;
    }

    /** The name, which node ids carry before the "#". */
    public String getName() {
        return name;
    }

    public TmcTreeNodeTypeProp getParent() {
        return parent;
    }

    /** Whether nodes of the kind may have children. */
    public enum LeafMode {
        LEAF, NON_LEAF
    }
}
