/*
 * Stand-in for the host platform's query service (kd.bos, not available here), answered from the
 * in-memory store. Rows are keyed by the selected names as written; selecting a field of an entry
 * gives one row per entry row; a referenced object is given by its id.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = DataStore.find(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Only the first word is read as the sort field and the second as an optional
            // direction, so any further comma-separated sort fields are ignored here, whereas the
            // platform's query sorts by each field of the order-by text in turn.
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(o -> sortKey(o.get(order[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            found.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject o : found) {
            String entry = null;
            for (String field : fields.split(",")) {
                int dot = field.trim().indexOf('.');
                if (dot > 0 && o.get(field.trim().substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = field.trim().substring(0, dot);
                }
            }
            List<DynamicObject> entryRows = entry == null ? new ArrayList<>() : new ArrayList<>(o.getDynamicObjectCollection(entry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (top >= 0 && rows.size() >= top) {
                    return rows;
                }
                DynamicObject row = new DynamicObject(entity);
                for (String field : fields.split(",")) {
                    String name = field.trim();
                    Object value = entry != null && name.startsWith(entry + ".")
                            ? (entryRow == null ? null : QFilter.values(entryRow, name.substring(entry.length() + 1)).get(0))
                            : QFilter.values(o, name).get(0);
                    row.set(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.find(entity, filters).isEmpty();
    }

    private static String sortKey(Object v) {
        if (v instanceof Number) {
            return String.format("%030.6f", new BigDecimal(v.toString()));
        }
        return v == null ? null : v.toString();
    }
}
