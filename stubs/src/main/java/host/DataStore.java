/*
 * Stand-in for the host platform's database behind its ORM: one in-memory store of objects by
 * entity name, each with its id. Callers get copies; saving stores a copy.
 */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final Map<String, Map<String, DynamicObject>> ENTITIES = new LinkedHashMap<>();

    public static void clear() {
        ENTITIES.clear();
    }

    public static Map<String, Map<String, DynamicObject>> entities() {
        return ENTITIES;
    }

    /** The stored objects of an entity that pass every filter (live objects, not copies). */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject o : ENTITIES.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                match = match && (filter == null || filter.test(o));
            }
            if (match) {
                found.add(o);
            }
        }
        return found;
    }

    public static DynamicObject get(String entity, Object id) {
        DynamicObject o = ENTITIES.getOrDefault(entity, new LinkedHashMap<>()).get(String.valueOf(id));
        return o == null ? null : o.copy();
    }

    /** Stores a copy of the object under its entity; an object without id gets a new one. */
    public static void save(String entity, DynamicObject o) {
        if (o.getLong("id") == 0L) {
            o.set("id", DB.genLongId(entity));
        }
        ENTITIES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(String.valueOf(o.getPkValue()), o.copy());
    }

    public static void delete(String entity, Object id) {
        ENTITIES.getOrDefault(entity, new LinkedHashMap<>()).remove(String.valueOf(id));
    }
}
