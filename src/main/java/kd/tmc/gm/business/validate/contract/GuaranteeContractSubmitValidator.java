/*
 * Checks guarantee contracts before they are submitted, one bill at a time across a batch, and
 * records errors or warnings against each bill. validate first checks each bill's guarantor rows
 * and then its guaranteed-party rows against their guarantee quota bills. After that it checks the
 * guarantee detail amounts, the pledged items, the creditor and the dates. Both quota helpers
 * reload each referenced quota bill, convert the row amount into a quota amount, and subtract what
 * the linked apply bill already occupies. One map of occupied quota is created in validate and
 * shared by both helpers and every bill in the batch, so earlier rows and earlier bills shrink the
 * quota left for later ones.
 */
package kd.tmc.gm.business.validate.contract;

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
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.common.enums.PledgeStatusEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

/**
 * @Description:  担保合约提交校验器
 */
public class GuaranteeContractSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Names the header fields and dotted entry fields that validate and its helpers read, covering
     * the four guarantee detail entries and the guarantor and guaranteed-party entries.
     */
    @Override
    public List<String> getSelector() {
        List<String> sl = new ArrayList<>(10);
        sl.add("amount");
        sl.add("billno");
        sl.add("currency");
        sl.add("guaranteeway");
        sl.add("ensureentity");
        sl.add("ensureamtentity");
        sl.add("morentity");
        sl.add("enddate");
        sl.add("begindate");
        sl.add("sourcebillid");
        sl.add("applybill");
        sl.add("pletgageentity");
        sl.add("ensureentity.e_ensurerate");
        sl.add("ensureentity.e_amount");
        sl.add("ensureentity.e_ensurerate");
        sl.add("ensureentity.e_amount");
        sl.add("ensureamtentity.a_amount");
        sl.add("ensureamtentity.a_ensurerate");
        sl.add("morentity.m_amount");
        sl.add("morentity.m_pleg");
        sl.add("pletgageentity.p_amount");
        sl.add("pletgageentity.p_pleg");
        sl.add("isneedreg");
        sl.add("creditor");
        sl.add("entry_guaranteeorg");
        sl.add("entry_guaranteedorg");
        sl.add("entry_guaranteeorg.a_guaranteetype");
        sl.add("entry_guaranteedorg.b_reguaranteetype");
        sl.add("creditortype");
        sl.add("entry_guaranteeorg.a_guaranteeorgtext");
        sl.add("entry_guaranteedorg.b_guaranteedorgtext");
        sl.add("creditortext");
        sl.add("entry_guaranteeorg.a_guaranteeorg");
        sl.add("entry_guaranteedorg.b_guaranteedorg");
        sl.add("entry_guaranteeorg.a_gamount");
        sl.add("entry_guaranteedorg.b_gamount");
        sl.add("entry_guaranteeorg.a_guaranteequota");
        sl.add("entry_guaranteedorg.b_guaranteequota");
        sl.add("creditor");
        return sl;
    }

    /**
     * Keeps checking after an error, so one bill can collect several messages. Only a missing
     * pledged item in the mortgage or pledge entries stops the remaining checks for that bill.
     * tempAvaQuotaMap sums, per quota bill id, what earlier rows of the batch claimed.
     * tempAvaQuotaOrgMap does the same per quota bill and guaranteed party.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // 各担保额度单在本批单据中临时占用的额度
        Map<Long, BigDecimal> tempAvaQuotaMap = new HashMap<>(dataEntity.length);
        // 同一额度单下同一被担保人累计占用的额度，键为 额度单id_被担保人id
        Map<String, BigDecimal> tempAvaQuotaOrgMap = new HashMap<>(dataEntity.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            DynamicObject currency = info.getDynamicObject("currency");

            // 担保人分录校验
            DynamicObjectCollection guaOrgCollection = info.getDynamicObjectCollection("entry_guaranteeorg");
            // An empty guarantor entry is an error but does not stop the loop; validateGuaOrgQuota
            // then returns at once for this bill.
            if (EmptyUtil.isEmpty(guaOrgCollection)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保人信息不能为空。", "GuaranteeContractSubmitValidator_7", "tmc-gm-business"));
            }

            //获取关联的申请单，用于扣除其已登记的占用额度
            DynamicObject applyBill = GuaranteeQuotaHelper.handleApplyBackQuota(info, GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue());
            // Guarantor rows go into tempAvaQuotaMap before the guaranteed-party rows below are
            // checked, so both kinds of row draw on the same running total for a shared quota
            // bill.
            validateGuaOrgQuota(extendedDataEntity, guaOrgCollection, currency, applyBill, tempAvaQuotaMap);

            // 被担保人分录校验
            DynamicObjectCollection reGuaCollection = info.getDynamicObjectCollection("entry_guaranteedorg");
            if (EmptyUtil.isEmpty(reGuaCollection)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人信息不能为空。", "GuaranteeContractSubmitValidator_8", "tmc-gm-business"));
            }

            // The guaranteed-party check also receives the per-party map, which only this helper
            // reads and updates.
            validateReGuaQuota(extendedDataEntity, reGuaCollection, currency, applyBill, tempAvaQuotaMap, tempAvaQuotaOrgMap);
            // The four detail entries are read only after handleEntryByWay has run on the bill.
            GuaranteeContractHelper.handleEntryByWay(info);
            DynamicObjectCollection ensuEntitys = info.getDynamicObjectCollection("ensureentity");//保证信息
            DynamicObjectCollection ensuAmtEntitys = info.getDynamicObjectCollection("ensureamtentity");//保证金信息
            DynamicObjectCollection morEntitys = info.getDynamicObjectCollection("morentity");//抵质押物信息
            DynamicObjectCollection pleEntitys = info.getDynamicObjectCollection("pletgageentity");//质押信息

            // Each sum falls back to zero when its entry has no rows. For example, guarantee rows
            // of 100 and deposit rows of 50 with the other two entries empty give a total of 150.
            BigDecimal eAmt = ensuEntitys.stream().map(o -> o.getBigDecimal("e_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal aAmt = ensuAmtEntitys.stream().map(o -> o.getBigDecimal("a_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal morAmt = morEntitys.stream().map(o -> o.getBigDecimal("m_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal pleAmt = pleEntitys.stream().map(o -> o.getBigDecimal("p_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal totalAmt = eAmt.add(aAmt).add(morAmt).add(pleAmt);

            //有担保信息时，其金额之和与担保合约金额不等则给出警告
            if ((EmptyUtil.isNoEmpty(ensuEntitys) || EmptyUtil.isNoEmpty(ensuAmtEntitys) || EmptyUtil.isNoEmpty(morEntitys) || EmptyUtil.isNoEmpty(pleEntitys))
                    && totalAmt.compareTo(info.getBigDecimal("amount")) != 0) {
                // This is only a warning. With the total of 150 and a contract amount of 200, the
                // bill still passes this step.
                addWarningMessage(extendedDataEntity, ResManager.loadKDString("担保信息中的金额之和不等于担保合约金额。", "GuaranteeContractSubmitValidator_2", "tmc-gm-business"));
            }

            //抵质押物不能为空，且当前金额超过其可抵押价值时给出警告
            if (morEntitys.size() > 0) {
                // Counts the mortgage rows whose pledged item is not filled in; a single such row
                // blocks the bill.
                long mCount = morEntitys.stream().filter(o -> EmptyUtil.isEmpty(o.getDynamicObject("m_pleg"))).count();
                if (mCount > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保信息中的抵质押物为空，不允许提交。", "GuaranteeContractSubmitValidator_4", "tmc-gm-business"));
                    // Skips the pledge, creditor, date and pledged-item status checks for this
                    // bill. It also means the status stream further down only runs when every
                    // mortgage row has a pledged item.
                    continue;
                } else {
                    morEntitys.forEach(m -> {
                        // Runs one query per row to read the pledged item's current value and
                        // number. If the row's item is not found, no warning is raised.
                        DynamicObject pledgeBill = QueryServiceHelper.queryOne("gm_pledgebill", String.join(",", "pledgevalue", "billno"), new QFilter[]{new QFilter("id", "=", m.getDynamicObject("m_pleg").getLong("id"))});
                        // A row amount of 120 against a pledge value of 100 gives a warning, not
                        // an error, and names the item by its bill number.
                        if (EmptyUtil.isNoEmpty(pledgeBill) && m.getBigDecimal("m_amount").compareTo(pledgeBill.getBigDecimal("pledgevalue")) > 0) {
                            addWarningMessage(extendedDataEntity, ResManager.loadKDString("抵质押物%s的可抵押价值小于当前抵押价值。", "GuaranteeContractSubmitValidator_15", "tmc-gm-business", pledgeBill.getString("billno")));
                        }
                    });
                }
            }
            // Pledge rows follow the same rules as the mortgage rows above: an empty pledged item
            // is an error that ends this bill's checks, and an amount above the item's value only
            // warns.
            if (pleEntitys.size() > 0) {
                long pCount = pleEntitys.stream().filter(o -> EmptyUtil.isEmpty(o.getDynamicObject("p_pleg"))).count();
                if (pCount > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保信息中的抵质押物为空，不允许提交。", "GuaranteeContractSubmitValidator_4", "tmc-gm-business"));
                    // As with the mortgage rows, this skips the rest of the bill and ensures
                    // p_pleg is set whenever the status stream below runs.
                    continue;
                } else {
                    pleEntitys.forEach(m -> {
                        DynamicObject pledgeBill = QueryServiceHelper.queryOne("gm_pledgebill", String.join(",", "pledgevalue", "billno"), new QFilter[]{new QFilter("id", "=", m.getDynamicObject("p_pleg").getLong("id"))});
                        if (EmptyUtil.isNoEmpty(pledgeBill) && m.getBigDecimal("p_amount").compareTo(pledgeBill.getBigDecimal("pledgevalue")) > 0) {
                            addWarningMessage(extendedDataEntity, ResManager.loadKDString("抵质押物%s的可抵押价值小于当前抵押价值。", "GuaranteeContractSubmitValidator_15", "tmc-gm-business", pledgeBill.getString("billno")));
                        }
                    });
                }
            }
            // 债权人类型不是其他时，被担保人分录中的被担保人不能与债权人相同
            String creditType = info.getString("creditortype");
            boolean isOther = GuaranteeTypeEnum.OTHER.getValue().equals(creditType);
            Long creditorId = info.getLong("creditor");
            for (int i = 0; i < reGuaCollection.size(); i++) {
                // The check is skipped when the creditor type is OTHER or no creditor is set. Each
                // guaranteed-party row equal to the creditor is reported with its 1-based row
                // number.
                if (!isOther && EmptyUtil.isNoEmpty(creditorId) && reGuaCollection.get(i).getLong("b_guaranteedorg") == creditorId) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行中被担保人和债权人不能相同。", "GuaranteeContractSubmitValidator_6", "tmc-gm-business", i + 1));
                }
            }
            Date beginDate = info.getDate("begindate");
            Date endDate = info.getDate("enddate");
            // The end date must be strictly after the begin date, so equal dates are an error. A
            // missing end date skips the check.
            if (endDate != null && !endDate.after(beginDate)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保结束日期必须大于担保开始日期。", "GuaranteeApplySaveValidator_5", "tmc-gm-business"));
            }
            // 所选的抵质押物须为已审核且未注销
            long morCount = morEntitys.stream().filter(o -> !BillStatusEnum.AUDIT.getValue().equals(o.getDynamicObject("m_pleg").getString("billstatus")) ||
                                                            PledgeStatusEnum.CACELPLEDGE.getValue().equals(o.getDynamicObject("m_pleg").getString("pledgestatus"))).count();
            // Both counts feed one shared message, so a bad item in either entry gives a single
            // error for the bill.
            long pleCount = pleEntitys.stream().filter(o -> !BillStatusEnum.AUDIT.getValue().equals(o.getDynamicObject("p_pleg").getString("billstatus")) ||
                                                            PledgeStatusEnum.CACELPLEDGE.getValue().equals(o.getDynamicObject("p_pleg").getString("pledgestatus"))).count();
            if (EmptyUtil.isNoEmpty(morCount) || EmptyUtil.isNoEmpty(pleCount)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保信息中所选的抵质押物非已审核状态或已被注销，请修改后再提交。", "GuaranteeContractSubmitValidator_3", "tmc-gm-business"));
            }
        }
    }

    /**
     * Checks each guaranteed-party row that names a quota bill for these things: the quota's
     * state, its control object and guaranteed parties, its date range, the total amount
     * available, and the amount left for that party. Accepted amounts are written into both batch
     * maps.
     */
    private void validateReGuaQuota(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection reGuaCollection, DynamicObject currency, DynamicObject changeApplyBill, Map<Long, BigDecimal> tempAvaQuotaMap, Map<String, BigDecimal> tempAvaQuotaOrgMap) {
        //被担保人分录不为空,进行被担保人分录的校验
        if (EmptyUtil.isEmpty(reGuaCollection)) {
            return;
        }
        DynamicObject info = extendedDataEntity.getDataEntity();
        Long currencyId = currency.getLong("id");
        //当前单据被担保人分录累计占用额度
        Map<Long, BigDecimal> reGuaQuotaMap = new HashMap<>();
        // reGuaQuotaMap holds only this bill's earlier guaranteed-party rows, keyed by quota bill
        // id.
        for (int i = 0; i < reGuaCollection.size(); i++) {
            //被担保人分录
            DynamicObject reGuaEntry = reGuaCollection.get(i);
            //被担保人分录中的担保额度单
            DynamicObject guaranteeQuota = reGuaEntry.getDynamicObject("b_guaranteequota");
            // A row without a quota bill gets no quota checks and adds nothing to any map.
            if (EmptyUtil.isEmpty(guaranteeQuota)) {
                continue;
            }
            //重新加载担保额度单最新数据
            guaranteeQuota = TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(), "gm_guaranteequota", GuaranteeQuotaHelper.QUOTA_PROP_NAME);
            //校验关闭状态
            String quotaEnable = guaranteeQuota.getString("enable");
            //校验被反审核
            if (BaseEnableEnum.DISABLE.getValue().equals(quotaEnable) || !BillStatusEnum.AUDIT.getValue().equals(guaranteeQuota.getString("status"))) {
                // A disabled or non-audited quota is reported, but its amounts are still checked
                // and can still be recorded.
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行担保额度单已关闭或被反审核，请重新选择。", "GuaranteeContractSubmitValidator_10", "tmc-gm-business", i + 1));
            }
            //校验控制对象
            String ctrlLimit = guaranteeQuota.getString("ctrllimit");
            //校验被担保人是否在被担保人信息里
            DynamicObjectCollection guaranteedOrgCollection = guaranteeQuota.getDynamicObjectCollection("entry_guaranteedorg");
            // A quota with no guaranteed-party rows yields an empty set, so the membership test
            // below fails for every row.
            Set<Long> quotaReOrgIds = EmptyUtil.isEmpty(guaranteedOrgCollection) ? new HashSet<>(8) : guaranteedOrgCollection.stream().map(q -> q.getLong("q_guaranteedorg")).collect(Collectors.toSet());
            // The quota must be controlled by guaranteed party and must list this row's party;
            // either mismatch gives the same error.
            if (!CtrlLimitEnum.GUARANTEED_ORG.getValue().equals(ctrlLimit) || !quotaReOrgIds.contains(reGuaEntry.getLong("b_guaranteedorg"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行担保额度单控制对象或被担保人不符合，请重新选择。", "GuaranteeContractSubmitValidator_14", "tmc-gm-business", i + 1));
            }
            //校验时间
            Date beginDate = guaranteeQuota.getDate("begindate");
            Date endDate = guaranteeQuota.getDate("enddate");
            // Only the contract's begin date is tested. It must not be before the quota's begin
            // date, nor after the quota's end date, and a missing quota end date leaves the range
            // open.
            if (beginDate.after(info.getDate("begindate")) || (endDate != null && endDate.before(info.getDate("begindate")))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保开始日期不在被担保人分录第%s行担保额度单日期范围内，请重新选择。", "GuaranteeContractSubmitValidator_11", "tmc-gm-business", i + 1));
            }

            // An empty result is reported as a missing exchange rate between the contract currency
            // and the quota currency. The row then adds nothing to the maps.
            BigDecimal quotaAmt = GuaranteeQuotaHelper.getQuotaBigDecimal(guaranteeQuota, currencyId, reGuaEntry.getBigDecimal("b_gamount"));
            //校验币种
            if (EmptyUtil.isEmpty(quotaAmt)) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("没有找到%1$s币种和%2$s币种的转换汇率。", "GuaranteeApplySubmitValidator_0", "tmc-gm-business"), currency.getString("name"), guaranteeQuota.getDynamicObject("currency").getString("name")));
            } else {
                //如果变更，减去变更的占用部分
                BigDecimal changeApplyQuotaAmt = BigDecimal.ZERO;
                // With a linked apply bill, its own advance and actual usage on this quota, party
                // type and party is subtracted. For example, a converted 80 minus records of 30
                // advance and 20 actual leaves 30 to check.
                if (EmptyUtil.isNoEmpty(changeApplyBill)) {
                    QFilter idFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());
                    idFilter.and(new QFilter("gmorgtype", "=", reGuaEntry.getString("b_reguaranteetype")));
                    idFilter.and(new QFilter("gmorgid", "=", reGuaEntry.getLong("b_guaranteedorg")));
                    idFilter.and(new QFilter("gmbilltype", "=", GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue()));
                    idFilter.and(new QFilter("gmbillid", "=", changeApplyBill.getPkValue()));
                    DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause", "gmactualquota,gmadvancequota", new QFilter[]{idFilter});
                    for (DynamicObject quotaUseDO : quotaUseList) {
                        changeApplyQuotaAmt = changeApplyQuotaAmt.add(quotaUseDO.getBigDecimal("gmadvancequota")).add(quotaUseDO.getBigDecimal("gmactualquota"));
                    }
                    quotaAmt = quotaAmt.subtract(changeApplyQuotaAmt);
                }
                // Starts at zero for the first row of this bill on the quota.
                BigDecimal beforeQuotaAmt = reGuaQuotaMap.get((Long) guaranteeQuota.getPkValue());
                if (EmptyUtil.isEmpty(beforeQuotaAmt)) {
                    beforeQuotaAmt = BigDecimal.ZERO;
                }
                // 获取同一担保额度单下临时被占用的额度
                BigDecimal tempOcpQuota = tempAvaQuotaMap.get((Long) guaranteeQuota.getPkValue());
                // The test below needs two things: this row plus this bill's earlier rows must not
                // exceed the stored available quota, and this row must not exceed what is left
                // after the batch's earlier claims. For example, if 100 is available and earlier
                // claims total 30, then 70 remains, so a row of 60 passes and a later row of 50
                // fails.
                BigDecimal availableQuota = guaranteeQuota.getBigDecimal("availablequota").subtract(tempOcpQuota == null ? BigDecimal.ZERO : tempOcpQuota);
                //校验额度
                if (quotaAmt.add(beforeQuotaAmt).compareTo(guaranteeQuota.getBigDecimal("availablequota")) <= 0 && quotaAmt.compareTo(availableQuota) <= 0) {
                    // 按被担保人累计占用，键为 额度单id_被担保人id
                    DynamicObjectCollection entryList = guaranteeQuota.getDynamicObjectCollection ("entry_guaranteedorg");
                    Long reGuaOrgId = reGuaEntry.getLong("b_guaranteedorg");
                    // The key joins the quota bill id and the guaranteed-party id with an
                    // underscore.
                    String orgKey = guaranteeQuota.getPkValue() + "_" + reGuaOrgId;
                    // preOrgAmt is what earlier rows in the batch already claimed for this party
                    // on this quota.
                    BigDecimal preOrgAmt = tempAvaQuotaOrgMap.getOrDefault(orgKey, BigDecimal.ZERO);
                    for (DynamicObject entry: entryList) {
                        // Only the quota's rows for the same guaranteed party are checked against
                        // that party's limit.
                        if (reGuaOrgId.equals(entry.getLong("q_guaranteedorg"))) {
                            QFilter qidFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());
                            List<String> guaranteedOrgTypeList = Collections.singletonList(entry.getString("q_reguaranteetype"));
                            if (GuaranteeTypeEnum.TMCORG.getValue().equals(entry.getString("q_reguaranteetype"))) {
                                // A TMCORG party type widens the usage query to both ORG and
                                // TMCORG records, so usage booked under either type counts.
                                guaranteedOrgTypeList = Arrays.asList(GuaranteeTypeEnum.ORG.getValue(), GuaranteeTypeEnum.TMCORG.getValue());
                            }
                            qidFilter.and(new QFilter("gmorgtype", "in", guaranteedOrgTypeList));
                            qidFilter.and(new QFilter("gmorgid", "=", entry.getLong("q_guaranteedorg")));
                            // This query is not limited to any bill, so it sums every usage record
                            // of the party on this quota.
                            DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause", "gmactualquota,gmadvancequota", new QFilter[]{qidFilter});
                            BigDecimal usedQuotaSum = BigDecimal.ZERO;
                            BigDecimal advanceQuotaSum = BigDecimal.ZERO;
                            for (DynamicObject quotaUseDO : quotaUseList) {
                                usedQuotaSum = usedQuotaSum.add(quotaUseDO.getBigDecimal("gmactualquota"));
                                advanceQuotaSum = advanceQuotaSum.add(quotaUseDO.getBigDecimal("gmadvancequota"));
                            }
                            // The reloaded quota row's used and advance fields are overwritten
                            // with these fresh sums before the row is passed to getAvailableQuota.
                            entry.set("q_usedquota", usedQuotaSum);
                            entry.set("q_advancequota", advanceQuotaSum);
                            // For example, with 40 already claimed for the party in the batch, a
                            // row amount of 30 fails when the party has 60 available.
                            if (quotaAmt.add(preOrgAmt).compareTo(GuaranteeQuotaHelper.getAvailableQuota(entry)) > 0) {
                                addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行担保额度金额不足，请重新选择。", "GuaranteeContractSubmitValidator_13", "tmc-gm-business", i + 1));
                                // Stops after the first failing quota row, so the party error
                                // appears at most once per contract row.
                                break;
                            }
                        }
                    }
                    // The maps are updated even when the party check above failed, so later rows
                    // and bills still count this amount.
                    reGuaQuotaMap.put((Long) guaranteeQuota.getPkValue(), beforeQuotaAmt.add(quotaAmt));
                    tempAvaQuotaOrgMap.put(orgKey, preOrgAmt.add(quotaAmt));
                    // The new batch total is this row's amount plus what was already claimed on
                    // the quota.
                    tempAvaQuotaMap.put((Long) guaranteeQuota.getPkValue(), quotaAmt.add(tempOcpQuota == null ? BigDecimal.ZERO : tempOcpQuota));
                } else {
                    // When the quota-level test fails, nothing is added to any map for this row.
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行担保额度金额不足，请重新选择。", "GuaranteeContractSubmitValidator_1", "tmc-gm-business", i + 1));
                }
            }
        }
    }

    /**
     * Checks each guarantor row that names a quota bill for these things: the quota's state, its
     * control object and its own organization, its date range, and the amount left after earlier
     * claims in the batch. Each checked amount is added to tempAvaQuotaMap.
     */
    private void validateGuaOrgQuota(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection guaOrgCollection, DynamicObject currency, DynamicObject changeApplyBill, Map<Long, BigDecimal> tempAvaQuotaMap) {
        //担保人分录不为空,进行担保人分录的校验
        if (EmptyUtil.isEmpty(guaOrgCollection)) {
            return;
        }
        DynamicObject info = extendedDataEntity.getDataEntity();
        Long currencyId = currency.getLong("id");
        for (int i = 0; i < guaOrgCollection.size(); i++) {
            //担保人分录
            DynamicObject guaOrgEntry = guaOrgCollection.get(i);
            //担保人分录中的担保额度单
            DynamicObject guaranteeQuota = guaOrgEntry.getDynamicObject("a_guaranteequota");
            if (EmptyUtil.isEmpty(guaranteeQuota)) {
                // A row without a quota bill gets no quota checks and adds nothing to the map.
                continue;
            }
            //重新加载担保额度单最新数据
            guaranteeQuota = TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(), "gm_guaranteequota", GuaranteeQuotaHelper.QUOTA_PROP_NAME);
            //校验关闭状态
            String quotaEnable = guaranteeQuota.getString("enable");
            //校验被反审核
            if (BaseEnableEnum.DISABLE.getValue().equals(quotaEnable) || !BillStatusEnum.AUDIT.getValue().equals(guaranteeQuota.getString("status"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保人分录第%s行担保额度单已关闭或被反审核，请重新选择。", "GuaranteeContractSubmitValidator_9", "tmc-gm-business", i + 1));
            }
            //校验控制对象
            String ctrlLimit = guaranteeQuota.getString("ctrllimit");
            //校验担保人是否为额度单的组织
            Long quotaOrgId = guaranteeQuota.getLong("org.id");
            // The quota must be controlled by guarantor, and its own organization must be the
            // row's guarantor.
            if (!CtrlLimitEnum.GUARANTEE_ORG.getValue().equals(ctrlLimit) || !quotaOrgId.equals(guaOrgEntry.getLong("a_guaranteeorg"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保人分录第%s行担保额度单控制对象或担保人不符合，请重新选择。", "GuaranteeContractSubmitValidator_12", "tmc-gm-business", i + 1));
            }
            //校验时间
            Date beginDate = guaranteeQuota.getDate("begindate");
            Date endDate = guaranteeQuota.getDate("enddate");
            // As for guaranteed parties, only the contract's begin date is tested against the
            // quota's range, and a missing quota end date leaves the range open.
            if (beginDate.after(info.getDate("begindate")) || (endDate != null && endDate.before(info.getDate("begindate")))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保开始日期不在担保人分录第%s行担保额度单日期范围内，请重新选择。", "GuaranteeContractSubmitValidator_16", "tmc-gm-business", i + 1));
            }
            //担保额度的金额
            BigDecimal quotaAmt = GuaranteeQuotaHelper.getQuotaBigDecimal(guaranteeQuota, currencyId, guaOrgEntry.getBigDecimal("a_gamount"));
            //校验币种
            if (EmptyUtil.isEmpty(quotaAmt)) {
                // An empty converted amount is reported as a missing rate, and this row adds
                // nothing to the map.
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("没有找到%1$s币种和%2$s币种的转换汇率。", "GuaranteeApplySubmitValidator_0", "tmc-gm-business"),
                        currency.getString("name"), guaranteeQuota.getDynamicObject("currency").getString("name")));
            } else {
                //如果是变更，减去变更的占用部分
                BigDecimal changeApplyQuotaAmt = BigDecimal.ZERO;
                // The apply bill's usage is matched on the guarantor type and guarantor, rather
                // than on the guaranteed party.
                if (EmptyUtil.isNoEmpty(changeApplyBill)) {
                    QFilter idFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());
                    idFilter.and(new QFilter("gmorgtype", "=", guaOrgEntry.getString("a_guaranteetype")));
                    idFilter.and(new QFilter("gmorgid", "=", guaOrgEntry.getLong("a_guaranteeorg")));
                    idFilter.and(new QFilter("gmbilltype", "=", GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue()));
                    idFilter.and(new QFilter("gmbillid", "=", changeApplyBill.getPkValue()));
                    DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause", "gmactualquota,gmadvancequota", new QFilter[]{idFilter});
                    for (DynamicObject quotaUseDO : quotaUseList) {
                        changeApplyQuotaAmt = changeApplyQuotaAmt.add(quotaUseDO.getBigDecimal("gmadvancequota")).add(quotaUseDO.getBigDecimal("gmactualquota"));
                    }
                    quotaAmt = quotaAmt.subtract(changeApplyQuotaAmt);
                }
                // 获取同一担保额度单下临时被占用的额度
                BigDecimal tempOcpQuota = tempAvaQuotaMap.get((Long) guaranteeQuota.getPkValue());
                // There is no separate per-bill map here, because earlier rows of this bill are
                // already in tempAvaQuotaMap. For example, 100 available minus 30 earlier gives
                // 70.
                BigDecimal availableQuota = guaranteeQuota.getBigDecimal("availablequota").subtract(tempOcpQuota == null ? BigDecimal.ZERO : tempOcpQuota);
                //校验额度
                if (quotaAmt.compareTo(availableQuota) > 0) {
                    // A row amount of 80 against the 70 left is an error.
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保人分录第%s行担保额度金额不足，请重新选择。", "GuaranteeContractSubmitValidator_5", "tmc-gm-business", i + 1));
                }
                // The amount is added even when the check failed, so later rows and the
                // guaranteed-party check see it as occupied.
                tempAvaQuotaMap.put((Long) guaranteeQuota.getPkValue(), quotaAmt.add(tempOcpQuota == null ? BigDecimal.ZERO : tempOcpQuota));
            }
        }
    }
}
