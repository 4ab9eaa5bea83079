// Stands in for the host platform: the data model of a form over one object of its entity.
package host;

import java.util.Collection;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Values set here are converted to the field's type; a basedata id is replaced by the loaded
 * object; a field of several base data takes a list of ids, or one id (a lookup's pick). A value
 * that differs from the old one marks the data changed and fires propertyChanged on the form's
 * plug-ins, except between beginInit and endInit.
 */
public class DataModel extends AbstractFormDataModel {

    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private boolean changed;
    private boolean init;

    public DataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void createNewData() {
        createNewData(new DynamicObject(type));
    }

    /** Shows the data a plug-in gave in place of a new record. */
    public void createNewData(DynamicObject given) {
        data = given;
        changed = false;
    }

    /** Shows a copy of a bill: its values without ids, number and status, its entry rows anew. */
    public void copy(DynamicObject source) {
        data = (DynamicObject) OrmUtils.clone(source, true, true);
        DynamicObject fresh = new DynamicObject(type);
        Stream.of("billno", "billstatus").filter(data::containsProperty).forEach(key -> data.set(key, fresh.get(key)));
        changed = true;
    }

    /** Loads the stored object; an unknown id is an error. */
    public void load(Object pk) {
        DynamicObject loaded = Store.get().load(type.getName(), pk);
        if (loaded == null) {
            throw new IllegalArgumentException("No " + type.getName() + " with id " + pk);
        }
        data = loaded;
        changed = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** A header field, or an entry field in the entry's current row. */
    @Override
    public Object getValue(String key) {
        return getValue(key, currentRow(key));
    }

    @Override
    public Object getValue(String key, int row) {
        return owner(key, row).get(key);
    }

    /** A header field, or an entry field in the entry's current row. */
    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(key));
    }

    private int currentRow(String key) {
        return type.getEntries().values().stream().filter(entry -> entry.getFieldType(key) != null)
                .mapToInt(entry -> view.getCurrentRow(entry.getName())).findFirst().orElse(0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        String fieldType = owner.getDynamicObjectType().getFieldType(key);
        Object old = owner.get(key);
        if (fieldType != null && fieldType.startsWith("mulbasedata:")) {
            DynamicObjectCollection items = owner.getDynamicObjectCollection(key);
            DynamicObjectCollection before = new DynamicObjectCollection();
            before.addAll(items);
            old = before;
            items.clear();
            if (value instanceof Collection || value instanceof Object[]) {
                for (Object id : value instanceof Collection ? ((Collection<?>) value).toArray() : (Object[]) value) {
                    boolean entryRow = id instanceof DynamicObject && ((DynamicObject) id).containsProperty("fbasedataid");
                    items.addNew().set("fbasedataid", reference(fieldType, entryRow ? ((DynamicObject) id).get("fbasedataid") : id));
                }
            } else if (!Values.isEmptyId(value)) {
                items.addNew().set("fbasedataid", reference(fieldType, value));
            }
            owner.getChangedKeys().add(key);
        } else {
            Object converted = Values.convert(fieldType, value);
            if (fieldType != null && fieldType.startsWith("basedata:")) {
                converted = reference(fieldType, converted);
            }
            owner.set(key, converted);
            if (Values.same(old, converted)) {
                return;
            }
        }
        if (!init) {
            changed = true;
            PropertyChangedArgs args = new PropertyChangedArgs(owner.getDynamicObjectType().getProperty(key),
                    new ChangeData[]{new ChangeData(row, owner, owner.get(key), old)});
            view.fire(plugin -> plugin.propertyChanged(args));
        }
    }

    @Override
    public void initValue(String key, Object value, int row) {
        boolean wasInit = init;
        init = true;
        setValue(key, value, row);
        init = wasInit;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return getEntryRowCount(entryKey) == 0 ? -1 : view.getCurrentRow(entryKey);
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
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

    /** The row the person is on: the last one selected, else the first; -1 for an empty entry. */
    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** Appends an empty row to the entry; gives its index. */
    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        changed = true;
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        view.select(entryKey, new int[0]);
        changed = true;
    }
}
