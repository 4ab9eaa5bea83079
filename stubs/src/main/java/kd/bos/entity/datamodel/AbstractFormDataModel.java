// Stands in for the host platform: the base of the data models of forms.
package kd.bos.entity.datamodel;

import java.util.List;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Adds a row to the entry for each row of the setter, with its values. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        List<String> fields = valueSetter.getFields();
        for (Object[] values : valueSetter.getRows()) {
            int row = createNewEntryRow(entryKey);
            for (int i = 0; i < fields.size() && i < values.length; i++) {
                setValue(fields.get(i), values[i], row);
            }
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }
}
