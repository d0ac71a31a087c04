/*
 * Stand-in for the host platform's query row (kd.bos, not available here): a column is read by
 * its label, whatever its case.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    private Object get(String label) {
        return values.get(label.toLowerCase());
    }

    public Long getLong(String label) {
        Object v = get(label);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public String getString(String label) {
        Object v = get(label);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String label) {
        Object v = get(label);
        return v == null ? null : new BigDecimal(v.toString().trim());
    }

    public Boolean getBoolean(String label) {
        Object v = get(label);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
    }
}
