// Stands in for the host platform: a named, typed field of a DataSet.
package kd.bos.algo;

public class Field {

    private final String alias;

    /** The type is the host's to check; this host keeps the alias only. */
    public Field(String alias, DataType dataType) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
