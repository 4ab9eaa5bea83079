// Stands in for the host platform: the type of a DynamicObject, read from the form metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * Field keys with their metadata types ("text", "basedata:bos_org", ...), the entries it holds and
 * the table it is stored in ({@link #getAlias()}).
 */
public class DynamicObjectType {

    private final String name;
    private final String alias;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    private final Map<String, String> columns = new LinkedHashMap<>();
    private final Map<String, String> captions = new LinkedHashMap<>();
    private final Set<String> mustInput = new HashSet<>();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, List<ValueMapItem>> comboItems = new LinkedHashMap<>();
    private String mainOrg;
    private String orgFunc;

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
        fields.put("id", "long");
    }

    public String getName() {
        return name;
    }

    /** The table the objects of this type are stored in; null for types that are not stored. */
    public String getAlias() {
        return alias;
    }

    public void addField(String key, String type) {
        fields.put(key, type);
    }

    /** Stores a field in another column than "f" + its key. */
    public void setColumn(String key, String column) {
        columns.put(key, column);
    }

    /** The column a field is stored in: "f" + its key unless the metadata names another. */
    public String getColumn(String key) {
        return columns.getOrDefault(key, "f" + key);
    }

    public void setCaption(String key, String caption) {
        captions.put(key, caption);
    }

    /** The caption of a field, or null when the metadata gives none. */
    public String getCaption(String key) {
        return captions.get(key);
    }

    /** Marks a field as one a record must have a value in. */
    public void setMustInput(String key) {
        mustInput.add(key);
    }

    /** The value a new object's field starts with. */
    public void setDefaultValue(String key, String value) {
        defaults.put(key, value);
    }

    /** The value a new object's field starts with, or null for the type's own. */
    public String getDefaultValue(String key) {
        return defaults.get(key);
    }

    /** The items a combo field offers. */
    public void setComboItems(String key, List<ValueMapItem> items) {
        comboItems.put(key, items);
    }

    /** The field that holds the record's main org, and the org function that org serves in. */
    public void setMainOrg(String mainOrg, String orgFunc) {
        this.mainOrg = mainOrg;
        this.orgFunc = orgFunc;
    }

    /** The key of the main org field, or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void addEntry(DynamicObjectType entry) {
        entries.put(entry.getName(), entry);
    }

    /** Field keys and types, "id" first; entries are not among them. */
    public Map<String, String> getFieldTypes() {
        return Collections.unmodifiableMap(fields);
    }

    /** The metadata type of a field, "entry" for an entry, or null for an unknown key. */
    public String getFieldType(String key) {
        if (entries.containsKey(key)) {
            return "entry";
        }
        return fields.get(key);
    }

    public Map<String, DynamicObjectType> getEntries() {
        return Collections.unmodifiableMap(entries);
    }

    public DynamicObjectType getEntryType(String key) {
        return entries.get(key);
    }

    /** The fields and entries as properties; a text property added to them becomes a text field of the type. */
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection(this);
        fields.keySet().forEach(key -> properties.add(getProperty(key)));
        entries.keySet().forEach(key -> properties.add(getProperty(key)));
        return properties;
    }

    /** The property of a field or entry, or null; a basedata field's knows the entity it refers to. */
    public DynamicProperty getProperty(String key) {
        String type = getFieldType(key);
        if (type == null) {
            return null;
        }
        if ("entry".equals(type)) {
            return new EntryProp(key);
        }
        FieldProp property;
        if (key.equals(mainOrg)) {
            property = new MainOrgProp(key, getRefEntity(key), orgFunc);
        } else if (type.startsWith("basedata:")) {
            property = new BasedataProp(key, getRefEntity(key));
        } else if (type.startsWith("mulbasedata:")) {
            property = new MulBasedataProp(key);
        } else if ("combo".equals(type)) {
            property = new ComboProp(key, comboItems.getOrDefault(key, new ArrayList<>()));
        } else if ("text".equals(type) || "mltext".equals(type)) {
            property = new TextProp(key);
        } else {
            property = new FieldProp(key);
        }
        property.setMustInput(mustInput.contains(key));
        property.setDisplayName(captions.get(key));
        return property;
    }

    /** The type of the rows of a mulbasedata field: an id and the base data in "fbasedataid". */
    public DynamicObjectType getMulBasedataType(String key) {
        DynamicObjectType type = new DynamicObjectType(key, alias == null ? null : alias + "_" + key);
        type.addField("fbasedataid", "basedata:" + fields.get(key).substring("mulbasedata:".length()));
        return type;
    }

    /** The entity a basedata or mulbasedata field refers to, or null for other fields. */
    public String getRefEntity(String key) {
        String type = fields.get(key);
        return type != null && type.contains("basedata:") ? type.substring(type.indexOf(':') + 1) : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
