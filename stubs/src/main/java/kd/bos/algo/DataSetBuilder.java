// Stands in for the host platform: collects rows of values, one a field of the row meta, into a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import host.Rows;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataSetBuilder {

    private final DynamicObjectType type;
    private final Field[] fields;
    private final List<DynamicObject> rows = new ArrayList<>();

    DataSetBuilder(String algoKey, RowMeta rowMeta) {
        type = new DynamicObjectType(algoKey, null);
        fields = rowMeta.getFields();
        for (Field field : fields) {
            type.addField(field.getAlias(), "any");
        }
    }

    public DataSetBuilder append(Object[] values) {
        DynamicObject row = new DynamicObject(type);
        for (int i = 0; i < fields.length; i++) {
            row.set(fields[i].getAlias(), values[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new Rows(rows);
    }
}
