// Stands in for the host platform: the database of the store.
package kd.bos.db;

import host.Store;

public class DB {

    /** New ids for records of a table. */
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
    }
}
