/*
 * Stand-in for the host platform's business exception type (kd.bos, not available here).
 */
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
