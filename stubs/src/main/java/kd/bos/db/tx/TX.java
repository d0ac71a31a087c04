/*
 * Stand-in for the host platform's transactions (kd.bos, not available here): a new transaction
 * holds the in-memory database's statements until its handle is closed.
 */
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TX {

    public static TXHandle requiresNew() {
        DB.beginTransaction();
        return new TXHandle();
    }
}
