// Stands in for the host platform: a named, typed field of a DataSet.
package kd.bos.algo;

public class Field {

    private final String alias;
    private final DataType dataType;

    public Field(String alias, DataType dataType) {
        this.alias = alias;
        this.dataType = dataType;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }
}
