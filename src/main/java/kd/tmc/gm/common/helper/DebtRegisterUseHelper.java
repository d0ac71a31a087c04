/*
 * Pass-through from debt register handling to the shared GuaranteeUseHelper, with each method
 * forwarding its list unchanged to save, confirm, return or delete guarantee-use records. Confirm
 * and delete address records by source bill id, while returns carry their own beans.
 */
package kd.tmc.gm.common.helper;

import java.util.List;

import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;

/**
 * 债务登记的担保使用记录
 */
public class DebtRegisterUseHelper {

    public static void saveGuaranteeUse(List<GuaranteeUseBean> gUseList) {
        GuaranteeUseHelper.saveGuaranteeUse(gUseList);
    }

    public static void confirmGuaranteeUse(List<Long> srcBillIds) {
        GuaranteeUseHelper.confirmGuaranteeUse(srcBillIds);
    }

    public static void returnGuaranteeUse(List<GuaranteeUseReturnBean> returnList) {
        GuaranteeUseHelper.returnGuaranteeUse(returnList);
    }

    public static void deleteGuaranteeUse(List<Long> srcBillIds) {
        GuaranteeUseHelper.deleteGuaranteeUse(srcBillIds);
    }
}
