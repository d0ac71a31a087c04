/*
 * Checks guarantee application bills on submit, one bill at a time, recording each problem as an
 * error message on that bill. getSelector lists the header and entry fields the checks read.
 * validate requires guarantor and guaranteed-party rows. For a new application, or for one that
 * changes an existing guarantee contract, it then runs validateGuaOrgQuota and validateReGuaQuota
 * over every row that names a guarantee quota bill. Each such quota is reloaded and checked for
 * being enabled and audited, for its control object and party, for its date range and for enough
 * remaining amount, with any quota the changed contract already holds taken off the requested
 * amount first. Every bill then goes to GuaranteeContractHelper.handleEntryByWay, whatever the
 * checks found.
 */
package kd.tmc.gm.business.validate.guarnateeapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.CtrlLimitEnum;
import kd.tmc.gm.common.enums.GmSourceBillTypeEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

/**
 * Submit-time validator whose checks only add messages through addErrorMessage, so one bill can
 * collect several errors in a single pass.
 */
public class GuaranteeApplySubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Header fields, the four guarantee-condition entries and both party entries with the
        // sub-fields that validate and the two quota checks read from the data entity.
        List<String> sl = new ArrayList<>(10);
        sl.add("amount");
        sl.add("billno");
        sl.add("applytype");
        sl.add("guacontract");
        sl.add("guaranteeway");
        sl.add("currency");
        sl.add("ensureentity");
        sl.add("ensureamtentity");
        sl.add("morentity");
        sl.add("enddate");
        sl.add("begindate");
        sl.add("sourcebillid");
        sl.add("pletgageentity");
        // 保证条件的字段
        sl.add("ensureentity.e_ensurerate");
        sl.add("ensureentity.e_amount");
        sl.add("ensureentity.e_ensurerate");
        sl.add("ensureentity.e_amount");
        // 保证金字段
        sl.add("ensureamtentity.a_amount");
        sl.add("ensureamtentity.a_ensurerate");
        // 抵押物
        sl.add("morentity.m_amount");
        sl.add("morentity.m_pleg");
        // 质押物
        sl.add("pletgageentity.p_amount");
        sl.add("pletgageentity.p_pleg");
        // 处理分录信息
        sl.add("entry_guaranteeorg");
        sl.add("entry_guaranteedorg");
        sl.add("entry_guaranteeorg.a_guaranteetype");
        sl.add("entry_guaranteedorg.b_reguaranteetype");
        sl.add("entry_guaranteeorg.a_guaranteeorg");
        sl.add("entry_guaranteedorg.b_guaranteedorg");
        sl.add("entry_guaranteeorg.a_gamount");
        sl.add("entry_guaranteedorg.b_gamount");
        sl.add("entry_guaranteeorg.a_guaranteequota");
        sl.add("entry_guaranteedorg.b_guaranteequota");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // Each bill is handled on its own, so errors on one bill do not stop the checks on the
        // next.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            String applyType = info.getString("applytype");

            DynamicObjectCollection guaOrgCollection = info.getDynamicObjectCollection("entry_guaranteeorg");
            // An empty guarantor entry only records a message; validateGuaOrgQuota returns early
            // on the same empty collection, so no quota checks run for that side.
            if(EmptyUtil.isEmpty(guaOrgCollection)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保人信息不能为空。",
                    "GuaranteeApplySubmitValidator_3", "tmc-gm-business"));
            }
            DynamicObjectCollection reGuaCollection = info.getDynamicObjectCollection("entry_guaranteedorg");
            if(EmptyUtil.isEmpty(reGuaCollection)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人信息不能为空。",
                    "GuaranteeApplySubmitValidator_4", "tmc-gm-business"));
            }

            // 新增担保业务申请单变更担保业务合同逻辑
            DynamicObject changeContractBill = GuaranteeQuotaHelper.getChangeApplyQuota(info);
            // A new application has no contract to credit back, so both checks receive null and
            // compare the full row amounts against the quota.
            if(GuaContractApplTypeEnum.isAddApply(applyType)) {
                DynamicObject currency = info.getDynamicObject("currency");

                // 新增担保业务申请单的情况，直接走原逻辑
                validateGuaOrgQuota(extendedDataEntity, guaOrgCollection, currency, null);
                validateReGuaQuota(extendedDataEntity, reGuaCollection, currency, null);
            } else if(EmptyUtil.isNoEmpty(changeContractBill)) {
                DynamicObject currency = info.getDynamicObject("currency");
                // A change may add guarantee ways but must keep every way the contract already
                // has; for example, contract "1,3" with application "1,2" is rejected because "3"
                // is missing.
                if (isNotContainsGuaWay(info.getString("guaranteeway"), changeContractBill.getString("guaranteeway"))) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("原始的担保方式不能去掉。",
                        "GuaranteeApplySubmitValidator_11", "tmc-gm-business"));
                }
                validateGuaOrgQuota(extendedDataEntity, guaOrgCollection, currency, changeContractBill);
                validateReGuaQuota(extendedDataEntity, reGuaCollection, currency, changeContractBill);
            }

            // Called for every bill, after the checks and whether or not they added errors.
            GuaranteeContractHelper.handleEntryByWay(info);
        }
    }

    /**
     * Returns true when at least one comma-separated way of the contract is absent from the
     * application's way string, and false when all are present; the test is a substring search on
     * the whole application string.
     */
    private boolean isNotContainsGuaWay(String applyGuaWay, String contractGuaWay) {
        String[] contractWaysArr = contractGuaWay.split(",");
        //contract中的担保方式，在  applyway 中进行校验，
        //1、有一个方式在apply中不存在，则返回true
        //2、若全都存在，则返回false
        boolean contains = true;
        for (String contractWays : contractWaysArr) {
            // The first missing way ends the loop, since one miss already decides the result.
            if (!applyGuaWay.contains(contractWays)) {
                contains = false;
                break;
            }
        }
        return !contains;
    }

    /**
     * 校验被担保人分录
     * @param extendedDataEntity
     * @param reGuaCollection
     * @param currency
     * @param changeContractBill
     */
    private void validateReGuaQuota(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection reGuaCollection, DynamicObject currency, DynamicObject changeContractBill) {
        // Guaranteed-party rows are optional in this check, so an empty entry has nothing to
        // validate.
        if(EmptyUtil.isEmpty(reGuaCollection)) { return; }

        DynamicObject info = extendedDataEntity.getDataEntity();
        Long currencyId = currency.getLong("id");

        // 记录已使用的担保额度单，避免两行被担保人引用了同一个额度单
        Map<Long, BigDecimal> reGuaQuotaMap = new HashMap<>();
        for (int i = 0; i < reGuaCollection.size(); i++) {
            DynamicObject reGuaEntry = reGuaCollection.get(i);
            DynamicObject guaranteeQuota = reGuaEntry.getDynamicObject("b_guaranteequota");

            // 被担保人分录中的担保额度单是不填的，所以这里不为空的时候才去做校验
            if(!EmptyUtil.isEmpty(guaranteeQuota)) {
                // The row holds only a reference, so the full quota bill is reloaded with the
                // properties named by QUOTA_PROP_NAME before any field is read.
                guaranteeQuota = TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(), "gm_guaranteequota", GuaranteeQuotaHelper.QUOTA_PROP_NAME);
                // 被担保人额度单可用性校验
                String quotaEnable = guaranteeQuota.getString("enable");
                // Rejects a quota that is disabled or not in audited status; the row still goes
                // through the remaining checks, so it can collect several messages.
                if(BaseEnableEnum.DISABLE.getValue().equals(quotaEnable) || !BillStatusEnum.AUDIT.getValue().equals(guaranteeQuota.getString("status"))) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行担保额度单已关闭或被反审核，请重新选择。",
                        "GuaranteeApplySubmitValidator_5", "tmc-gm-business", i + 1));
                }

                // 被担保人额度单的控制对象范围和担保人额度单不一致。从被担保人分录的被担保人信息中取值，在额度单的控制对象被担保人列表中查找，查找到则通过，否则就是不一致
                String ctrlLimit = guaranteeQuota.getString("ctrllimit");
                DynamicObjectCollection guaranteedOrgCollection = guaranteeQuota.getDynamicObjectCollection("entry_guaranteedorg");
                // Collects the guaranteed parties listed on the quota; a quota with no such rows
                // yields an empty set, so any row that points at it fails the next test.
                Set<Long> quotaReOrgIds = EmptyUtil.isEmpty(guaranteedOrgCollection) ? new HashSet<>(8) :  guaranteedOrgCollection.stream().map(q -> q.getLong("q_guaranteedorg")).collect(Collectors.toSet());
                // Passes only when the quota controls by guaranteed party and lists this row's
                // guaranteed party.
                if(!CtrlLimitEnum.GUARANTEED_ORG.getValue().equals(ctrlLimit) || !quotaReOrgIds.contains(reGuaEntry.getLong("b_guaranteedorg"))) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行担保额度单控制对象或被担保人不符合，请重新选择。",
                        "GuaranteeApplySubmitValidator_10", "tmc-gm-business", i + 1));
                }

                Date beginDate = guaranteeQuota.getDate("begindate");
                Date endDate = guaranteeQuota.getDate("enddate");
                // The application's start date must fall within the quota's range: it fails if the
                // quota starts later, or if the quota has an end date earlier than the start; a
                // null end date means no upper limit.
                if(beginDate.after(info.getDate("begindate")) || (endDate != null && endDate.before(info.getDate("begindate")))) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保开始日期不在被担保人分录第%s行担保额度单日期范围内，请重新选择。",
                        "GuaranteeApplySubmitValidator_8", "tmc-gm-business", i + 1));
                }

                // Row amount measured in the quota's terms for the bill currency; an empty result
                // is reported as a missing exchange rate between the bill currency and the quota
                // currency.
                BigDecimal quotaAmt = GuaranteeQuotaHelper.getQuotaBigDecimal(guaranteeQuota, currencyId, reGuaEntry.getBigDecimal("b_gamount"));
                if(EmptyUtil.isEmpty(quotaAmt)) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("没有找到%1$s币种和%2$s币种的转换汇率。",
                        "GuaranteeApplySubmitValidator_0", "tmc-gm-business"), currency.getString("name"), guaranteeQuota.getDynamicObject("currency").getString("name")));
                } else {
                    // 变更担保业务合同逻辑减掉合同已使用的。就是说可用金额要加上担保业务合同已占用的担保额度
                    if(EmptyUtil.isNoEmpty(changeContractBill)) {
                        // Total, in quota-use records, of the advance and actual quota this same
                        // contract already holds on this quota for this party type and party.
                        BigDecimal changeContractQuotaAmt = BigDecimal.ZERO;
                        // 查询当前合同所占编号的额度
                        QFilter idFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());
                        idFilter.and(new QFilter("gmorgtype", "=", reGuaEntry.getString("b_reguaranteetype")));
                        idFilter.and(new QFilter("gmorgid", "=", reGuaEntry.getLong("b_guaranteedorg")));
                        idFilter.and(new QFilter("gmbilltype", "=", GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue()));
                        idFilter.and(new QFilter("gmbillid", "=", changeContractBill.getPkValue()));
                        // 减掉合同占用的担保额度
                        DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause","gmactualquota,gmadvancequota", new QFilter[] { idFilter });

                        for (DynamicObject quotaUseDO : quotaUseList ){
                            changeContractQuotaAmt = changeContractQuotaAmt.add(quotaUseDO.getBigDecimal("gmadvancequota"))
                                .add(quotaUseDO.getBigDecimal("gmactualquota"));
                        }
                        // Credits back the contract's own usage, so re-submitting the same amount
                        // is not counted twice; for example, a row of 80 on a contract already
                        // holding 10 advance plus 20 actual is checked as 50.
                        quotaAmt = quotaAmt.subtract(changeContractQuotaAmt);
                    }
                    // 校验累计已使用的额度
                    BigDecimal beforeQuotaAmt = reGuaQuotaMap.get((Long) guaranteeQuota.getPkValue());
                    if(EmptyUtil.isEmpty(beforeQuotaAmt)) {
                        beforeQuotaAmt = BigDecimal.ZERO;
                    }
                    // The running total for this quota must stay within its availablequota; for
                    // example, with 100 available, a first row of 60 passes and records 60, and a
                    // second row of 50 on the same quota gives 110 and fails.
                    if(quotaAmt.add(beforeQuotaAmt).compareTo(guaranteeQuota.getBigDecimal("availablequota")) <= 0) {
                        // 行可用金额校验
                        // 担保额度单的被担保人分录
                        DynamicObjectCollection entryList = guaranteeQuota.getDynamicObjectCollection("entry_guaranteedorg");
                        Long reGuaOrgId = reGuaEntry.getLong("b_guaranteedorg");
                        // Also checks the quota's own row for this guaranteed party, since that
                        // party may have less left than the quota as a whole.
                        for (DynamicObject entry : entryList) {
                            if(reGuaOrgId.equals(entry.getLong("q_guaranteedorg"))) {
                                // 查询已占用的担保业务额度
                                QFilter qidFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());

                                // Usage records are matched by the party type on the quota row; a
                                // TMCORG party also matches records typed ORG, so both are summed.
                                List<String> guaranteedOrgTypeList = Collections.singletonList(entry.getString("q_reguaranteetype"));
                                // 被担保人类型为TMCORG时，同时查询ORG和TMCORG类型的额度使用记录
                                if(GuaranteeTypeEnum.TMCORG.getValue().equals(entry.getString("q_reguaranteetype"))) {
                                    guaranteedOrgTypeList = Arrays.asList(GuaranteeTypeEnum.ORG.getValue(), GuaranteeTypeEnum.TMCORG.getValue());
                                }
                                qidFilter.and(new QFilter("gmorgtype", "in", guaranteedOrgTypeList));
                                qidFilter.and(new QFilter("gmorgid", "=", entry.getLong("q_guaranteedorg")));

                                DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause", "gmactualquota,gmadvancequota", new QFilter[] { qidFilter });
                                BigDecimal usedQuotaSum = BigDecimal.ZERO;
                                BigDecimal advanceQuotaSum = BigDecimal.ZERO;
                                for(DynamicObject quotaUseDO : quotaUseList) {
                                    usedQuotaSum = usedQuotaSum.add(quotaUseDO.getBigDecimal("gmactualquota"));
                                    advanceQuotaSum = advanceQuotaSum.add(quotaUseDO.getBigDecimal("gmadvancequota"));
                                }
                                // The freshly queried sums are stored on the quota row before it
                                // is passed to getAvailableQuota, so that call works from current
                                // usage rather than the values loaded with the bill.
                                entry.set("q_usedquota", usedQuotaSum);
                                entry.set("q_advancequota", advanceQuotaSum);

                                if(quotaAmt.add(beforeQuotaAmt).compareTo(GuaranteeQuotaHelper.getAvailableQuota(entry)) > 0) {
                                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行担保额度金额不足，请重新选择。",
                                        "GuaranteeApplySubmitValidator_2", "tmc-gm-business", i + 1));
                                    // One shortage message per row is enough, so the search over
                                    // quota rows stops here.
                                    break;
                                }
                            }
                        }
                        // The running total is updated even when the per-party check failed, so
                        // later rows on the same quota are measured against everything requested
                        // so far.
                        reGuaQuotaMap.put((Long) guaranteeQuota.getPkValue(), beforeQuotaAmt.add(quotaAmt));

                    } else {
                        // Over the whole quota's available amount: the per-party check is skipped
                        // and this row's amount is not added to the running total.
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行担保额度金额不足，请重新选择。",
                            "GuaranteeApplySubmitValidator_2", "tmc-gm-business", i + 1));
                    }
                }
            }
        }
    }

    /**
     * 校验担保人分录
     * @param extendedDataEntity
     * @param guaOrgCollection
     */
    private void validateGuaOrgQuota(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection guaOrgCollection, DynamicObject currency, DynamicObject changeContractBill) {
        // Guarantor rows without any entries need no quota check.
        if(EmptyUtil.isEmpty(guaOrgCollection)) { return; }

        DynamicObject info = extendedDataEntity.getDataEntity();
        Long currencyId = currency.getLong("id");

        for (int i = 0; i < guaOrgCollection.size(); i++) {
            DynamicObject guaOrgEntry = guaOrgCollection.get(i);
            DynamicObject guaranteeQuota = guaOrgEntry.getDynamicObject("a_guaranteequota");

            // 担保人分录中的担保额度单是不填的，所以这里不为空的时候才去做校验
            if(!EmptyUtil.isEmpty(guaranteeQuota)) {
                // Reloads the full quota bill from its reference so that status, control object,
                // dates, currency and amounts can be read.
                guaranteeQuota = TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(), "gm_guaranteequota", GuaranteeQuotaHelper.QUOTA_PROP_NAME);
                // 担保人额度单可用性校验
                String quotaEnable = guaranteeQuota.getString("enable");
                if(BaseEnableEnum.DISABLE.getValue().equals(quotaEnable) || !BillStatusEnum.AUDIT.getValue().equals(guaranteeQuota.getString("status"))) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保人分录第%s行担保额度单已关闭或被反审核，请重新选择。",
                        "GuaranteeApplySubmitValidator_6", "tmc-gm-business", i + 1));
                }

                // 担保人额度单的控制对象和担保人额度单不一致。从担保人分录的担保人中取值，在额度单的控制对象中查找，查找到则通过，否则就是不一致
                String ctrlLimit = guaranteeQuota.getString("ctrllimit");
                // A guarantor quota belongs to a single organisation, so the match is a direct
                // comparison of the quota's org with the row's guarantor rather than a set lookup.
                Long quotaOrgId = guaranteeQuota.getLong("org.id");
                // Fails when the quota does not control by guarantor or its org is not this row's
                // guarantor.
                if(!CtrlLimitEnum.GUARANTEE_ORG.getValue().equals(ctrlLimit) || !quotaOrgId.equals(guaOrgEntry.getLong("a_guaranteeorg"))) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保人分录第%s行担保额度单控制对象或担保人不符合，请重新选择。",
                        "GuaranteeApplySubmitValidator_9", "tmc-gm-business", i + 1));
                }

                Date beginDate = guaranteeQuota.getDate("begindate");
                Date endDate = guaranteeQuota.getDate("enddate");
                // Same date rule as on the guaranteed-party side: the quota may not start after
                // the application's start date, and an end date, when present, may not fall before
                // it.
                if(beginDate.after(info.getDate("begindate")) || (endDate != null && endDate.before(info.getDate("begindate")))) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保开始日期不在担保人分录第%s行担保额度单日期范围内，请重新选择。",
                        "GuaranteeApplySubmitValidator_7", "tmc-gm-business", i + 1));
                }
                // An empty value here means no exchange rate was found, and the message names both
                // the bill currency and the quota currency.
                BigDecimal quotaAmt = GuaranteeQuotaHelper.getQuotaBigDecimal(guaranteeQuota, currencyId, guaOrgEntry.getBigDecimal("a_gamount"));
                if(EmptyUtil.isEmpty(quotaAmt)) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("没有找到%1$s币种和%2$s币种的转换汇率。",
                        "GuaranteeApplySubmitValidator_0", "tmc-gm-business"), currency.getString("name"), guaranteeQuota.getDynamicObject("currency").getString("name")));
                } else {
                    // 变更担保业务合同逻辑，重新计算合同已占用额度
                    BigDecimal changeContractQuotaAmt = BigDecimal.ZERO;
                    // Only when a contract is being changed is its existing usage on this quota,
                    // party type and guarantor summed; otherwise the deduction stays zero.
                    if(EmptyUtil.isNoEmpty(changeContractBill)) {
                        // 查询当前合同所占编号的额度
                        QFilter idFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());
                        idFilter.and(new QFilter("gmorgtype", "=", guaOrgEntry.getString("a_guaranteetype")));
                        idFilter.and(new QFilter("gmorgid", "=", guaOrgEntry.getLong("a_guaranteeorg")));
                        idFilter.and(new QFilter("gmbilltype", "=", GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue()));
                        idFilter.and(new QFilter("gmbillid", "=", changeContractBill.getPkValue()));
                        // 减掉合同占用的担保额度
                        DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause","gmactualquota,gmadvancequota", new QFilter[] { idFilter });

                        for (DynamicObject quotaUseDO : quotaUseList ){
                            changeContractQuotaAmt = changeContractQuotaAmt.add(quotaUseDO.getBigDecimal("gmadvancequota"))
                                .add(quotaUseDO.getBigDecimal("gmactualquota"));
                        }
                    }

                    // Each guarantor row is compared to availablequota on its own, with no running
                    // total across rows that share a quota; for example, a row of 80 with 30
                    // already held by the contract passes when at least 50 is available.
                    if(quotaAmt.subtract(changeContractQuotaAmt).compareTo(guaranteeQuota.getBigDecimal("availablequota")) > 0) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保人分录第%s行担保额度金额不足，请重新选择。",
                            "GuaranteeApplySubmitValidator_1", "tmc-gm-business", i + 1));
                    }
                }
            }
        }
    }
}
