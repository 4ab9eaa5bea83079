// Stands in for the host platform: a text field's property, e.g. a column a list data provider adds to its rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp() {
        super(null);
    }
}
