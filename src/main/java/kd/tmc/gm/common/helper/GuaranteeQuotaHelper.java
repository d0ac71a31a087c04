/*
 * Maintains guarantee quota use records for guarantee applies and contracts. Amounts are brought
 * into a quota's currency through the bd_exrate rate, and available line quota is limit minus used
 * minus advance. Records are found by the pair of source bill type and bill id. Undoing a change
 * apply deletes the contract's records and rebuilds them from the pre-change contract's guarantor
 * and guaranteed rows, one actual-quota record per row with no advance part.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.gm.common.enums.GmSourceBillTypeEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;

/**
 * 担保额度工具类，额度占用记录为实体 gm_guaranteequotause
 */
public class GuaranteeQuotaHelper {

    private static final String QUOTA_USE = "gm_guaranteequotause";

    /**
     * 校验担保额度时读取的额度单字段
     */
    public static final String QUOTA_PROP_NAME = "id,org,currency,enable,status,ctrllimit,begindate,enddate,availablequota,"
            + "entry_guaranteedorg,entry_guaranteedorg.q_reguaranteetype,entry_guaranteedorg.q_guaranteedorg,"
            + "entry_guaranteedorg.q_limitamount,entry_guaranteedorg.q_usedquota,entry_guaranteedorg.q_advancequota";

    /**
     * 金额折算为额度单币种的金额，没有汇率时返回null
     */
    public static BigDecimal getQuotaBigDecimal(DynamicObject quota, Long currencyId, BigDecimal amount) {
        long quotaCurrencyId = quota.getLong("currency");
        // The same currency needs no rate, and the amount is returned untouched and unrounded.
        if (quotaCurrencyId == currencyId) {
            return amount;
        }
        // Only a direct rate from the amount's currency to the quota's currency is looked up.
        QFilter rateFilter = new QFilter("fromcurrency", "=", currencyId).and(new QFilter("tocurrency", "=", quotaCurrencyId));
        DynamicObject exRate = QueryServiceHelper.queryOne("bd_exrate", "rate", rateFilter.toArray());
        // Converted amounts are rounded half up to two places, so 100 at rate 0.12345 gives 12.35.
        // A null result tells callers that no rate exists.
        return exRate == null ? null : amount.multiply(exRate.getBigDecimal("rate")).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 额度单被担保人分录的可用额度：额度 - 已用额度 - 预占额度
     */
    public static BigDecimal getAvailableQuota(DynamicObject entry) {
        // A line with limit 100, used 40 and advance 0 leaves 60, and the result goes negative
        // when used plus advance exceed the limit.
        return entry.getBigDecimal("q_limitamount").subtract(entry.getBigDecimal("q_usedquota"))
                .subtract(entry.getBigDecimal("q_advancequota"));
    }

    /**
     * 单据关联的担保申请单，申请单仍有额度占用记录时返回，否则返回null
     */
    public static DynamicObject handleApplyBackQuota(DynamicObject bill, String billType) {
        DynamicObject applyBill = bill.getDynamicObject("applybill");
        // A bill with no linked apply has nothing to give back.
        if (applyBill == null) {
            return null;
        }
        QFilter useFilter = new QFilter("gmbilltype", "=", GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue())
                .and(new QFilter("gmbillid", "=", applyBill.getPkValue()));
        // Only existence is checked, so one or many apply records give the same answer.
        return QueryServiceHelper.exists(QUOTA_USE, useFilter.toArray()) ? applyBill : null;
    }

    /**
     * 变更申请所变更的担保合同，新增申请返回null
     */
    public static DynamicObject getChangeApplyQuota(DynamicObject apply) {
        DynamicObject guaContract = apply.getDynamicObject("guacontract");
        // A non-change type and a missing contract both give null, and a null applytype counts as
        // not a change.
        if (!GuaContractApplTypeEnum.isChangeApply(apply.getString("applytype")) || guaContract == null) {
            return null;
        }
        // The contract is loaded afresh from storage by the key of the apply's reference.
        return TmcDataServiceHelper.loadSingle(guaContract.getPkValue(), GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue());
    }

    /**
     * 删除单据回写的额度占用记录
     */
    public static void cancelWriteBackQuota(DynamicObject bill, String billType) {
        QFilter useFilter = new QFilter("gmbilltype", "=", billType).and(new QFilter("gmbillid", "=", bill.getPkValue()));
        // Matching on type as well as id keeps an apply's records apart from a contract's.
        Object[] useIds = QueryServiceHelper.query(QUOTA_USE, "id", useFilter.toArray()).stream().map(o -> o.get("id")).toArray();
        // All matched records go to a single delete operation call.
        TmcOperateServiceHelper.execOperate("delete", QUOTA_USE, useIds, OperateOption.create());
    }

    /**
     * 按恢复后的担保合同重新回写合同的额度占用记录
     */
    public static void cancelWriteBackChangeApplyQuota(DynamicObject contract, DynamicObject oldContract) {
        String contractType = GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue();
        // The contract's current records are removed first, so the rebuilt set replaces them
        // instead of adding to them.
        cancelWriteBackQuota(contract, contractType);
        List<DynamicObject> quotaUses = new ArrayList<>();
        // oldContract supplies the amounts and quotas, while contract supplies the key and
        // currency that each record is written against.
        for (DynamicObject row : oldContract.getDynamicObjectCollection("entry_guaranteeorg")) {
            addQuotaUse(quotaUses, contract, row.getDynamicObject("a_guaranteequota"), row.getString("a_guaranteetype"),
                    row.getLong("a_guaranteeorg"), row.getBigDecimal("a_gamount"));
        }
        // Guaranteed-party rows use their b_ fields, with the re-guarantee type as the org type.
        for (DynamicObject row : oldContract.getDynamicObjectCollection("entry_guaranteedorg")) {
            addQuotaUse(quotaUses, contract, row.getDynamicObject("b_guaranteequota"), row.getString("b_reguaranteetype"),
                    row.getLong("b_guaranteedorg"), row.getBigDecimal("b_gamount"));
        }
        // All rebuilt records are saved in one call, and rows skipped for lack of a quota or rate
        // leave no record.
        TmcOperateServiceHelper.execOperate("save", QUOTA_USE, quotaUses.toArray(new DynamicObject[0]), OperateOption.create());
    }

    /**
     * Adds nothing when the row has no quota or no rate converts from the contract's currency;
     * otherwise it appends one unsaved record to the list.
     */
    private static void addQuotaUse(List<DynamicObject> quotaUses, DynamicObject contract, DynamicObject quota,
                                    String orgType, long orgId, BigDecimal amount) {
        // The quota is reloaded with the QUOTA_PROP_NAME fields so that its currency is available
        // for conversion.
        DynamicObject quotaDo = quota == null ? null : TmcDataServiceHelper.loadSingle(quota.getPkValue(), "gm_guaranteequota", QUOTA_PROP_NAME);
        // A row of 100 on a quota in the contract's own currency records 100, and in another
        // currency it records 100 times the rate, rounded.
        BigDecimal quotaAmt = quotaDo == null ? null : getQuotaBigDecimal(quotaDo, contract.getLong("currency"), amount);
        if (quotaAmt == null) {
            return;
        }
        DynamicObject quotaUse = new DynamicObject(QUOTA_USE);
        quotaUse.set("gmguaranteequota", quotaDo.getPkValue());
        quotaUse.set("gmorgtype", orgType);
        quotaUse.set("gmorgid", orgId);
        quotaUse.set("gmbilltype", GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue());
        quotaUse.set("gmbillid", contract.getPkValue());
        // The converted amount is recorded as actual use with a zero advance part.
        quotaUse.set("gmactualquota", quotaAmt);
        quotaUse.set("gmadvancequota", BigDecimal.ZERO);
        quotaUses.add(quotaUse);
    }
}
