// Stands in for the host platform: the properties of an entity type.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.TextProp;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private final DynamicObjectType owner;

    /** The properties of a type; a text property added here becomes a field of the type. */
    public DataEntityPropertyCollection(DynamicObjectType owner) {
        this.owner = owner;
    }

    @Override
    public boolean add(IDataEntityProperty property) {
        if (property instanceof TextProp && owner.getFieldType(property.getName()) == null) {
            owner.addField(property.getName(), "text");
        }
        return super.add(property);
    }

    public boolean containsKey(String name) {
        return stream().anyMatch(property -> property.getName().equals(name));
    }
}
