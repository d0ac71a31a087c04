/*
 * Stand-in for the host platform's filter operators (kd.bos, not available here).
 */
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
}
