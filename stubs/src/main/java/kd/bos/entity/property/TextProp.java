// Stands in for the host platform: a text field's property, e.g. a column a list data provider adds to its rows.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp() {
        super(null);
    }

    public TextProp(String name) {
        super(name);
    }
}
