// Stands in for the TMC library: a node a TMC tree list loads: its kind, the record it stands for and its text.
package kd.tmc.fbp.common.property;

public class TmcTreeNodeRefProp {

    private TmcTreeNodeTypeProp nodeType;
    private Object refEntityPkValue;
    private String nodeName;

    public TmcTreeNodeTypeProp getNodeType() {
        return nodeType;
    }

    public void setNodeType(TmcTreeNodeTypeProp nodeType) {
        this.nodeType = nodeType;
    }

    public Object getRefEntityPkValue() {
        return refEntityPkValue;
    }

    public void setRefEntityPkValue(Object refEntityPkValue) {
        this.refEntityPkValue = refEntityPkValue;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }
}
