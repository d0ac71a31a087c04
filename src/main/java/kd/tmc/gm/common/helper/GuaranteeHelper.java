/*
 * Generic helpers: one copies chosen header fields and whole entries from one bill onto another,
 * and the other finds which contracts already carry guarantee-use records.
 */
package kd.tmc.gm.common.helper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 担保公共工具类
 */
public class GuaranteeHelper {

    /**
     * 把源单的字段和分录复制到目标单，目标单的分录行被源单分录行的副本替换
     */
    public static void copyValue(DynamicObject src, DynamicObject target, List<String> fields, List<String> entrys) {
        for (String field : fields) {
            target.set(field, src.get(field));
        }
        for (String entry : entrys) {
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(entry);
            // Clearing first leaves the target with exactly the source rows, and a source entry
            // with no rows empties the target's entry.
            targetRows.clear();
            src.getDynamicObjectCollection(entry).forEach(row -> targetRows.add(row.copy()));
        }
    }

    /**
     * 有担保使用记录的担保合同id
     */
    public static Set<Long> getContractUseIds(List<Long> contractIds) {
        QFilter filter = new QFilter("guaranteecontractid", "in", contractIds);
        // Collecting into a set collapses a contract with several uses to one id, and contracts
        // with no use are absent.
        return QueryServiceHelper.query("gm_guaranteeuse", "guaranteecontractid", filter.toArray()).stream()
                .map(o -> o.getLong("guaranteecontractid")).collect(Collectors.toSet());
    }
}
