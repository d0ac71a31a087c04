/*
 * Stand-in for the treasury framework's guarantee-use service (kd.tmc.fbp, not available here).
 * Guarantee-use records are stored as entity gm_guaranteeuse, their fields named like the columns
 * of t_gm_guaranteeuse without the leading f.
 */
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;

public class GuaranteeUseHelper {

    private static final String USE = "gm_guaranteeuse";
    private static final Map<String, String> BIZ_PROPS = new HashMap<>();

    static {
        BIZ_PROPS.put("gm_letterofguarantee_debtor", "applyorg");
        BIZ_PROPS.put("gm_debt_register_debtor", "guaranteedorg");
    }

    /** Writes one record per bean, in place of the earlier records of the same source bills. */
    public static void saveGuaranteeUse(List<GuaranteeUseBean> beans) {
        deleteGuaranteeUse(beans.stream().map(GuaranteeUseBean::getSrcBillId).collect(Collectors.toList()));
        for (GuaranteeUseBean bean : beans) {
            DynamicObject use = new DynamicObject(USE);
            use.set("gsrcbilltype", bean.getSrcBillType());
            use.set("gsrcbillid", bean.getSrcBillId());
            use.set("gsrcbillno", bean.getSrcBillNo());
            use.set("guaranteecontractid", bean.getgContractId());
            use.set("billstatus", BillStatusEnum.SAVE.getValue());
            use.set("gsrcbillbizamount", bean.getBizAmount());
            use.set("gamount", bean.getgAmount());
            use.set("gratio", bean.getgRatio());
            use.set("gdebtamount", bean.getgAmount());
            use.set("gdebtbalance", bean.getgAmount());
            use.set("gexchrate", bean.getExchrate());
            use.set("gdebtcurrency", bean.getDebtCurrencyId());
            use.set("gdebtorg", bean.getDebtOrgId());
            use.set("gdebtorgtext", bean.getDebtOrgText());
            use.set("gcparty", bean.getCparty());
            use.set("gdebtstartdate", bean.getDebtStartDate());
            use.set("gdebtenddate", bean.getDebtEndDate());
            use.set("comment", bean.getComment());
            DataStore.save(USE, use);
        }
    }

    public static void confirmGuaranteeUse(List<Long> srcBillIds) {
        setStatus(srcBillIds, BillStatusEnum.AUDIT.getValue());
    }

    public static void cancelGuaranteeUse(List<Long> srcBillIds) {
        setStatus(srcBillIds, BillStatusEnum.SAVE.getValue());
    }

    /** Lowers the debt balance of the returned bill's records and keeps the return on them. */
    public static void returnGuaranteeUse(List<GuaranteeUseReturnBean> returns) {
        for (GuaranteeUseReturnBean bean : returns) {
            for (DynamicObject use : records(List.of(bean.getBizBillId()))) {
                use.set("gdebtbalance", use.getBigDecimal("gdebtbalance").subtract(bean.getReturnAmount()));
                DynamicObject row = new DynamicObject("returnentry");
                row.set("returnbillid", bean.getReturnBillId());
                row.set("returnbilltype", bean.getReturnBillType());
                row.set("returnamount", bean.getReturnAmount());
                use.getDynamicObjectCollection("returnentry").add(row);
                DataStore.save(USE, use);
            }
        }
    }

    public static void deleteGuaranteeUse(List<Long> srcBillIds) {
        records(srcBillIds).forEach(use -> DataStore.delete(USE, use.getPkValue()));
    }

    /** The property that holds the given role of an entity, null where none is configured. */
    public static String getBizPropName(String entity, String role) {
        return BIZ_PROPS.get(entity + "_" + role);
    }

    private static void setStatus(List<Long> srcBillIds, String status) {
        for (DynamicObject use : records(srcBillIds)) {
            use.set("billstatus", status);
            DataStore.save(USE, use);
        }
    }

    private static List<DynamicObject> records(List<Long> srcBillIds) {
        return DataStore.find(USE, new QFilter("gsrcbillid", "in", srcBillIds).toArray());
    }
}
