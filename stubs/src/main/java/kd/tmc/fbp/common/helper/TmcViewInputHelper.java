// Stands in for the TMC library: view input helpers.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;

public class TmcViewInputHelper {

    /** Sets a value without change events and without marking the data changed. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        setValWithoutDataChanged(model, key, value, 0);
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
    }
}
