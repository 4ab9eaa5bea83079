// Stands in for the host platform: the main entity of a form, read from metadata/<formId>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {

    private String appId;

    public MainEntityType(String name, String alias) {
        super(name, alias);
    }

    /** The app the entity belongs to. */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The property of a field or entry of the entity or of one of its entries, or null. */
    public IDataEntityProperty findProperty(String name) {
        return getAllEntities().values().stream().map(entity -> (IDataEntityProperty) entity.getProperty(name))
                .filter(property -> property != null).findFirst().orElse(null);
    }

    /** The entity itself and its entries (with theirs), by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collect(this, entities);
        return entities;
    }

    /** The fields of the entity and of its entries, by field key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getAllEntities().values().forEach(entity -> entity.getFieldTypes().keySet().forEach(key -> fields.putIfAbsent(key, entity.getProperty(key))));
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), (EntityType) type);
        type.getEntries().values().forEach(entry -> collect(entry, entities));
    }
}
