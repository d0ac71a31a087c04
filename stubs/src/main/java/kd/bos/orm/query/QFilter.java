/*
 * Stand-in for the host platform's query filter (kd.bos, not available here), evaluated on stored
 * objects. A path through an entry matches when any row matches; a referenced object compares by
 * its id; numbers and numeric text compare by value. and/or change this filter and return it, and
 * are read left to right.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject o) {
        boolean result = testSelf(o);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(o);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject o) {
        for (Object v : values(o, property)) {
            if ("=".equals(cp) && same(v, value) || "!=".equals(cp) && !same(v, value)) {
                return true;
            }
            if ("in".equalsIgnoreCase(cp) && value != null) {
                List<Object> options = new ArrayList<>();
                if (value instanceof Collection) {
                    options.addAll((Collection<?>) value);
                } else if (value.getClass().isArray()) {
                    for (int i = 0; i < Array.getLength(value); i++) {
                        options.add(Array.get(value, i));
                    }
                }
                if (options.stream().anyMatch(option -> same(v, option))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The values at a dotted path, one per entry row where the path goes through an entry. */
    public static List<Object> values(Object from, String path) {
        List<Object> out = new ArrayList<>();
        if (from instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) from).forEach(row -> out.addAll(values(row, path)));
            return out;
        }
        if (!(from instanceof DynamicObject)) {
            out.add("id".equals(path) ? from : null);
            return out;
        }
        DynamicObject o = (DynamicObject) from;
        int dot = path.indexOf('.');
        if (o.getValues().containsKey(path) || dot < 0 || o.get(path.substring(0, dot)) == null) {
            out.add(o.get(path));
        } else {
            out.addAll(values(o.get(path.substring(0, dot)), path.substring(dot + 1)));
        }
        return out;
    }

    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b;
        }
        try {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
        } catch (NumberFormatException e) {
            return a.toString().equals(b.toString());
        }
    }
}
