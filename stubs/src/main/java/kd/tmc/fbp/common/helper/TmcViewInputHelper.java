// Stands in for the TMC library: view input helpers.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TmcViewInputHelper {

    /** Sets a value without change events and without marking the data changed. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        setValWithoutDataChanged(model, key, value, 0);
    }

    /** Sets a value without change events; the data is marked changed. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        setValWithoutDataChanged(model, key, value);
        model.setDataChanged(true);
    }

    /** Clears the fields without change events. */
    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String[] keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null);
        }
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
    }

    /** Sets a value in an entry row without change events; the data is marked changed. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        setValWithoutDataChanged(model, key, value, row);
        model.setDataChanged(true);
    }

    /** Appends one entry row for each map of field values, without change events. */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        for (Map<String, Object> values : rows) {
            int row = model.createNewEntryRow(entryKey);
            values.forEach((key, value) -> setValWithoutDataChanged(model, key, value, row));
        }
    }
}
