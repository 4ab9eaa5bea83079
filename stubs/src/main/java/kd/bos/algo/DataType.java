// Stands in for the host platform: the type of a field of a DataSet.
package kd.bos.algo;

public final class DataType {

    public static final DataType LongType = new DataType("Long");
    public static final DataType StringType = new DataType("String");
    public static final DataType BigDecimalType = new DataType("BigDecimal");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
