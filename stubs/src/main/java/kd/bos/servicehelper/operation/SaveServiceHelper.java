/*
 * Stand-in for the host platform's save service (kd.bos, not available here): stores the objects
 * in the in-memory store.
 */
package kd.bos.servicehelper.operation;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            DataStore.save(o.getDataEntityType().getName(), o);
        }
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
