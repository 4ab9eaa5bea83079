// Stands in for the host platform: an entity type (header or entry) from the metadata.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private String displayName;

    public EntityType(String name, String alias) {
        super(name, alias);
    }

    /** The caption of the entity; its key when the metadata gives none. */
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? getName() : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
