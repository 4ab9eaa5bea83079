// Stands in for the TMC library: a kind of node of a TMC tree list, under the kind of its parent.
package kd.tmc.fbp.common.property;

public class TmcTreeNodeTypeProp {

    /** The kind of the root node. */
    public static final TmcTreeNodeTypeProp ROOT = new TmcTreeNodeTypeProp("root", null, LeafMode.NON_LEAF);

    private final String name;

    /** The parent kind and leaf mode shape no tree here: children are what loadTreeNodeList gives. */
    public TmcTreeNodeTypeProp(String name, TmcTreeNodeTypeProp parent, LeafMode leafMode) {
        this.name = name;
    }

    /** The name, which node ids carry before the "#". */
    public String getName() {
        return name;
    }

    /** Whether nodes of the kind may have children. */
    public enum LeafMode {
        LEAF, NON_LEAF
    }
}
