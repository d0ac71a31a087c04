/*
 * Stand-in for the host platform's transactions (kd.bos, not available here): the in-memory
 * database commits each statement, so a new transaction is a plain handle.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
