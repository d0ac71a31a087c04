/*
 * Stand-in for the treasury framework's change history (kd.tmc.fbp, not available here): each
 * call stores a snapshot of the bill in the store (entity fbp_changehistory);
 * genDelChangeHistory returns the latest snapshot of a bill and removes it.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BillChangeHistoryHelper {

    private static final String HISTORY = "fbp_changehistory";

    public static void addChangeHistory(Long changeBillId, String changeEntity, String changeBillNo, String description,
                                        String type, DynamicObject bill) {
        DynamicObject history = new DynamicObject(HISTORY);
        history.set("billid", bill.getPkValue());
        history.set("entity", bill.getDataEntityType().getName());
        history.set("changebillid", changeBillId);
        history.set("changeentity", changeEntity);
        history.set("changebillno", changeBillNo);
        history.set("description", description);
        history.set("type", type);
        history.set("bill", bill.copy());
        DataStore.save(HISTORY, history);
    }

    public static DynamicObject genDelChangeHistory(Long billId, String entity) {
        List<DynamicObject> found = DataStore.find(HISTORY, new QFilter("billid", "=", billId).and(new QFilter("entity", "=", entity)).toArray());
        if (found.isEmpty()) {
            return null;
        }
        DynamicObject latest = found.get(found.size() - 1);
        DataStore.delete(HISTORY, latest.getPkValue());
        DynamicObject bill = new DynamicObject(entity);
        bill.getValues().putAll(latest.getDynamicObject("bill").copy().getValues());
        return bill;
    }
}
