/*
 * Marks deposits referenced by a pledge bill's pledgeno as pledging or cancelled, and fills in the
 * real right holder on imported bills. The status methods only change the loaded deposits and add
 * them to the caller's list, which the caller must then save.
 */
package kd.tmc.gm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.gm.common.enums.PledgeStatusEnum;

/**
 * 抵质押物单工具类
 */
public class PledgeBillHelper {

    private static final String DEPOSIT = "gm_deposit";

    /**
     * 编号所指的保证金置为在押，加入待更新列表
     */
    public static void getUpdateDepositBizStatus(DynamicObject bill, List<DynamicObject> list) {
        addDeposit(bill, PledgeStatusEnum.PLEDGING.getValue(), list);
    }

    /**
     * 原编号所指的保证金置为已注销在押，加入待回退列表
     */
    public static void getBackDepositBizStatus(DynamicObject oldBill, List<DynamicObject> list) {
        addDeposit(oldBill, PledgeStatusEnum.CACELPLEDGE.getValue(), list);
    }

    /**
     * 导入的单据不触发界面事件，在此填写实际权利人
     */
    public static void handlePledgeBillImport(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject realRight = bill.getDynamicObject("realright");
            // Without a realright reference, both person fields keep whatever they held.
            if (realRight != null) {
                bill.set("realrightpersonid", realRight.getLong("id"));
                bill.set("realrightpersontext", realRight.getString("name"));
            }
        }
    }

    private static void addDeposit(DynamicObject bill, String bizStatus, List<DynamicObject> list) {
        long depositId = bill.getLong("pledgeno");
        // An id of 0 means no deposit is chosen and skips the load, and a deposit that cannot be
        // loaded is skipped too.
        DynamicObject deposit = depositId == 0L ? null : TmcDataServiceHelper.loadSingle(depositId, DEPOSIT);
        if (deposit != null) {
            deposit.set("bizstatus", bizStatus);
            list.add(deposit);
        }
    }
}
