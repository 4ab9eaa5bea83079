// Stands in for the host platform: a field of several base data.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {

    public MulBasedataProp(String name) {
        super(name);
    }
}
