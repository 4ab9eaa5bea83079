// Stands in for the host platform: a data object of an entity, its entries and references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import host.Store;
import host.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Values by field key. A basedata field holds the referenced object, which is loaded from the
 * store on first read when only its id was set; "field_id" reads or sets that id. An item class
 * field ("itemclass:typeField") is a reference whose entity another field names. The keys set
 * since the object was made or loaded are kept, so that an update writes only those.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> refIds = new HashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Map.Entry<String, String> field : type.getFieldTypes().entrySet()) {
            String fieldType = field.getValue();
            if (fieldType.startsWith("mulbasedata:")) {
                values.put(field.getKey(), new DynamicObjectCollection(type.getMulBasedataType(field.getKey())));
            } else {
                Object preset = type.getDefaultValue(field.getKey());
                values.put(field.getKey(), preset == null ? Values.initial(fieldType) : Values.convert(fieldType, preset));
            }
        }
        for (DynamicObjectType entry : type.getEntries().values()) {
            values.put(entry.getName(), new DynamicObjectCollection(entry));
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String key) {
        return type.getFieldType(key) != null || refKey(key) != null;
    }

    /** The value of a field; "a.b" reads field b of the object in field a. */
    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0 && type.getFieldType(key) == null) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        String fieldType = fieldType(key);
        if (isReference(fieldType) && !values.containsKey(key)) {
            Object id = refIds.get(key);
            values.put(key, Values.isEmptyId(id) ? null : Store.get().load(refEntity(key, fieldType), id));
        }
        String refKey = refKey(key);
        if (refKey != null) {
            Object referenced = values.get(refKey);
            Object id = referenced instanceof DynamicObject ? ((DynamicObject) referenced).getPkValue() : refIds.get(refKey);
            return id == null ? 0L : id;
        }
        return values.get(key);
    }

    public void set(String key, Object value) {
        String fieldType = fieldType(key);
        String refKey = refKey(key);
        if (refKey != null) {
            refIds.put(refKey, value);
            values.remove(refKey);
            changed.add(refKey);
            return;
        }
        if (isReference(fieldType)) {
            if (value instanceof DynamicObject) {
                values.put(key, value);
                refIds.put(key, ((DynamicObject) value).getPkValue());
            } else {
                values.remove(key);
                refIds.put(key, value);
            }
        } else if ("id".equals(key) && value instanceof Number) {
            values.put(key, ((Number) value).longValue());
        } else {
            values.put(key, value);
        }
        changed.add(key);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(Values.convert("boolean", get(key)));
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = Values.convert("decimal", get(key));
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    public Date getDate(String key) {
        return (Date) Values.convert("date", get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    /** The keys set since the object was made or loaded (the host's store writes these on update). */
    public Set<String> getChangedKeys() {
        return changed;
    }

    private String fieldType(String key) {
        String fieldType = type.getFieldType(key);
        if (fieldType == null && refKey(key) != null) {
            return "long";
        }
        if (fieldType == null) {
            throw new IllegalArgumentException("The property " + key + " is not in " + type.getName());
        }
        return fieldType;
    }

    /** The basedata field that "field_id" names, or null. */
    private String refKey(String key) {
        if (!key.endsWith("_id") || type.getFieldType(key) != null) {
            return null;
        }
        String base = key.substring(0, key.length() - 3);
        String fieldType = type.getFieldType(base);
        return fieldType != null && isReference(fieldType) ? base : null;
    }

    /**
     * A basedata field refers to the entity its type names; an "itemclass:<field>" field refers to
     * the entity whose id the other field of the same object holds.
     */
    private static boolean isReference(String fieldType) {
        return fieldType.startsWith("basedata:") || fieldType.startsWith("itemclass:");
    }

    private String refEntity(String key, String fieldType) {
        return fieldType.startsWith("itemclass:") ? getString(fieldType.substring("itemclass:".length())) : type.getRefEntity(key);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
