/*
 * Stand-in for the treasury framework's credit-limit service (kd.tmc.fbp, not available here).
 * Credit limits are stored as entity cfm_creditlimit (amount), their use as cfm_creditlimituse
 * (creditlimit, sourcebillid, amount, status "preuse" or "use").
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.List;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

public class CreditLimitServiceHelper {

    private static final String USE = "cfm_creditlimituse";

    /** Whether the amount fits the limit; what the bill and its source bill use counts as free. */
    public static CreditLimitF7ResBean validataCreditLimitAmt(CreditLimitUseBean bean) {
        DynamicObject limit = DataStore.get("cfm_creditlimit", bean.getCreditLimitId());
        if (limit == null) {
            return new CreditLimitF7ResBean(false, String.format("Credit limit %s does not exist.", bean.getCreditLimitId()));
        }
        BigDecimal used = BigDecimal.ZERO;
        QFilter filter = new QFilter("creditlimit", "=", bean.getCreditLimitId());
        for (DynamicObject use : DataStore.find(USE, filter.toArray())) {
            if (use.getLong("sourcebillid") != bean.getPkId() && use.getLong("sourcebillid") != bean.getSourceBillId()) {
                used = used.add(use.getBigDecimal("amount"));
            }
        }
        BigDecimal available = limit.getBigDecimal("amount").subtract(used);
        if (bean.getBizAmt().compareTo(available) > 0) {
            return new CreditLimitF7ResBean(false, String.format("Credit limit %s has %s available, less than %s.",
                    limit.getString("number"), available.toPlainString(), bean.getBizAmt().toPlainString()));
        }
        return new CreditLimitF7ResBean(true, null);
    }

    /** Releases the credit-limit use of the bill. */
    public static void cancelCreditLimit(DynamicObject bill, String operation, boolean isRelease) {
        records(List.of(bill.getLong("id"))).forEach(use -> DataStore.delete(USE, use.getPkValue()));
    }

    /** The credit-limit use of the bill takes the given amount. */
    public static void changeCreditLimitUseAmt(Long srcBillId, BigDecimal amount) {
        for (DynamicObject use : records(List.of(srcBillId))) {
            use.set("amount", amount);
            DataStore.save(USE, use);
        }
    }

    /** The credit-limit use of the bills goes back from use to pre-use. */
    public static void change2PreUse(List<Long> srcBillIds) {
        for (DynamicObject use : records(srcBillIds)) {
            use.set("status", "preuse");
            DataStore.save(USE, use);
        }
    }

    private static List<DynamicObject> records(List<Long> srcBillIds) {
        return DataStore.find(USE, new QFilter("sourcebillid", "in", srcBillIds).toArray());
    }
}
