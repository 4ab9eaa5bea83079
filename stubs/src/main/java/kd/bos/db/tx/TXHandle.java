// Stands in for the host platform: a transaction on the store; closing commits it unless it was marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import host.Store;

public class TXHandle implements AutoCloseable {

    private final Connection connection;
    private final Savepoint savepoint;
    private final boolean outermost;
    private boolean rollback;

    TXHandle() {
        connection = Store.get().getConnection();
        try {
            outermost = connection.getAutoCommit();
            connection.setAutoCommit(false);
            savepoint = connection.setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    @Override
    public void close() {
        try {
            if (rollback) {
                connection.rollback(savepoint);
            }
            // Only the outermost handle commits; a nested one commits with the outer transaction
            // here, unlike the platform's independent requires-new.
            if (outermost) {
                connection.commit();
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
