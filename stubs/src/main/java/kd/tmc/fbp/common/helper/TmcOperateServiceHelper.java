/*
 * Stand-in for the treasury framework's operation service (kd.tmc.fbp, not available here):
 * "save" stores the objects, "delete" removes them by id.
 */
package kd.tmc.fbp.common.helper;

import host.DataStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class TmcOperateServiceHelper {

    public static void execOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        for (DynamicObject o : objects) {
            if ("delete".equals(operation)) {
                DataStore.delete(entity, o.getPkValue());
            } else if ("save".equals(operation)) {
                DataStore.save(entity, o);
            }
        }
    }

    public static void execOperate(String operation, String entity, Object[] ids, OperateOption option) {
        for (Object id : ids) {
            DynamicObject o = DataStore.get(entity, id);
            if (o != null) {
                execOperate(operation, entity, new DynamicObject[]{o}, option);
            }
        }
    }
}
