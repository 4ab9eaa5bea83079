// Stands in for the host platform: the data model of a form over one object of its entity.
package host;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/** Values set here are converted to the field's type; a basedata id is replaced by the loaded object. */
public class DataModel implements IDataModel {

    private final MainEntityType type;
    private DynamicObject data;

    public DataModel(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void createNewData() {
        data = new DynamicObject(type);
    }

    /** Loads the stored object; an unknown id is an error. */
    public void load(Object pk) {
        DynamicObject loaded = Store.get().load(type.getName(), pk);
        if (loaded == null) {
            throw new IllegalArgumentException("No " + type.getName() + " with id " + pk);
        }
        data = loaded;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        return owner(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        String fieldType = owner.getDynamicObjectType().getFieldType(key);
        if (fieldType != null && fieldType.startsWith("mulbasedata:")) {
            DynamicObjectCollection items = owner.getDynamicObjectCollection(key);
            items.clear();
            if (value instanceof Collection || value instanceof Object[]) {
                for (Object id : value instanceof Collection ? ((Collection<?>) value).toArray() : (Object[]) value) {
                    items.addNew().set("fbasedataid", reference(fieldType, id));
                }
            }
            owner.getChangedKeys().add(key);
            return;
        }
        Object converted = Values.convert(fieldType, value);
        if (fieldType != null && fieldType.startsWith("basedata:")) {
            converted = reference(fieldType, converted);
        }
        owner.set(key, converted);
    }

    /** The header, or the row of the entry that holds the field. */
    private DynamicObject owner(String key, int row) {
        if (type.getFieldType(key) != null || key.endsWith("_id")) {
            return data;
        }
        for (DynamicObjectType entry : type.getEntries().values()) {
            if (entry.getFieldType(key) != null) {
                return data.getDynamicObjectCollection(entry.getName()).get(row);
            }
        }
        throw new IllegalArgumentException("The field " + key + " is not in " + type.getName());
    }

    private static DynamicObject reference(String fieldType, Object value) {
        if (value instanceof DynamicObject || Values.isEmptyId(value)) {
            return (DynamicObject) (value instanceof DynamicObject ? value : null);
        }
        return Store.get().load(fieldType.substring(fieldType.indexOf(':') + 1), value);
    }
}
