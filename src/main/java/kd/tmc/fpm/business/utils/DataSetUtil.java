package kd.tmc.fpm.business.utils;

import java.util.Collection;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Builds in-memory DataSets, such as the rows a report's data plug-in gives.
 */
public class DataSetUtil {

    /** A DataSet of the rows given, each holding a value for each field (names and types in the same order). */
    public static DataSet createRow(String algoKey, String[] fieldNames, DataType[] dataTypes, Collection<Object[]> rows) {
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(fieldNames[i], dataTypes[i]);
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        rows.forEach(builder::append);
        return builder.build();
    }
}
