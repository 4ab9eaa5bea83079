// Stands in for the host platform: an entity type (header or entry) from the metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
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

    /** The fields of this entity (without its id and row number) as properties, by key. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getFieldTypes().keySet().stream().filter(key -> !"id".equals(key) && !"seq".equals(key)).forEach(key -> fields.put(key, getProperty(key)));
        return fields;
    }
}
