/*
 * Stand-in for the host platform's exception type (kd.bos, not available here).
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
