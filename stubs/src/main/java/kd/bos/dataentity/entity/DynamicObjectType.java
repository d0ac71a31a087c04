/*
 * Stand-in for the host platform's entity type (kd.bos, not available here): it carries the
 * entity name.
 */
package kd.bos.dataentity.entity;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
