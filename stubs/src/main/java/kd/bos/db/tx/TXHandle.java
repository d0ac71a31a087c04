/*
 * Stand-in for the host platform's transaction handle (kd.bos, not available here).
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
