// Stands in for the host platform: transactions on the store.
package kd.bos.db.tx;

public class TX {

    /** Begins a transaction (inside an open one, a part that can be rolled back on its own). */
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
