// Stands in for the host platform: the data of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    /** The data; entries are always held, whatever the flag says. */
    DynamicObject getDataEntity(boolean includeEntry);

    /** A header field, or an entry field of the entry's first row. */
    Object getValue(String key);

    Object getValue(String key, int row);

    /** Sets a value; a changed value fires propertyChanged and marks the data changed. */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /** Sets a value as loaded data: no event, the data stays unchanged. */
    void initValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    /** The row of the entry that has the focus (0 when the person focused none, -1 when it has no rows). */
    int getEntryCurrentRowIndex(String entryKey);

    /** Appends a new row to the entry; gives its index. */
    int createNewEntryRow(String entryKey);

    /** Appends empty rows to the entry; gives their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryKey);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    /** Until endInit, values are set without events and without marking the data changed. */
    void beginInit();

    void endInit();

    int getEntryRowCount(String entryKey);
}
