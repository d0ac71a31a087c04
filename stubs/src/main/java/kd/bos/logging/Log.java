/*
 * Stand-in for the host platform's log (kd.bos, not available here).
 */
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);

    void error(String message, Throwable e);
}
