/*
 * Stand-in for the treasury framework's list utilities (kd.tmc.fbp, not available here).
 */
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /** The list cut into parts of at most size elements, in order. */
    public static <T> List<List<T>> splitList(List<T> list, long size) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += (int) size) {
            parts.add(new ArrayList<>(list.subList(i, (int) Math.min(list.size(), i + size))));
        }
        return parts;
    }
}
