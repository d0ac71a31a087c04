/*
 * Stand-in for the host platform's database route (kd.bos, not available here).
 */
package kd.bos.db;

public class DBRoute {

    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
