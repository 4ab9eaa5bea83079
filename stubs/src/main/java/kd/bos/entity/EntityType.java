// Stands in for the host platform: an entity type (header or entry) from the metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name, String alias) {
        super(name, alias);
    }
}
