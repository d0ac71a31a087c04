/*
 * Stand-in for the host platform's bill-flow tracker (kd.bos, not available here): the target
 * bills are the stored objects whose sourcebilltype and sourcebillid name the source bills.
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import host.DataStore;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        QFilter filter = new QFilter("sourcebilltype", "=", entity).and(new QFilter("sourcebillid", "in", Arrays.asList(ids)));
        for (String target : DataStore.entities().keySet()) {
            DataStore.find(target, filter.toArray()).forEach(o ->
                    targets.computeIfAbsent(target, k -> new HashSet<>()).add(o.getLong("id")));
        }
        return targets;
    }
}
