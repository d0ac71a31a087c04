/*
 * Stand-in for the host platform's transaction handle (kd.bos, not available here): closing it
 * commits, or rolls back when the transaction was marked for rollback.
 */
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DB.endTransaction(rollback);
    }
}
