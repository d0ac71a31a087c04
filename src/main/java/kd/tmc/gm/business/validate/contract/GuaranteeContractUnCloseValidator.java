/*
 * Decides whether a closed guarantee contract may be reopened. For each contract, validate first
 * checks that it is audited, currently closed and never changed. It then passes the contract
 * currency and the two entry collections to validateGuaOrgQuota and validateReGuaQuota. Both
 * reload each referenced guarantee quota, skip disabled ones, and ask
 * GuaranteeQuotaHelper.getQuotaBigDecimal for the entry amount against the contract currency,
 * reporting a missing exchange rate when that comes back empty. Guarantor rows are checked one by
 * one against the quota's available amount, while guaranteed-party rows are summed per quota and
 * also checked against each organization's used and advance totals from quota-use records.
 */
package kd.tmc.gm.business.validate.contract;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

/**
 * 描述: 担保合同反关闭校验器
 * 功能: 担保合同 -> 反关闭校验器
*/
public class GuaranteeContractUnCloseValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        // Includes the currency and both organization entries with their quota references and
        // amounts, which the quota checks below read; the quota records themselves are loaded
        // separately inside those checks.
        List<String> sl = new ArrayList<>(10);
        sl.add("bizstatus");
        sl.add("oldbizstatus");
        sl.add("billstatus");
        sl.add("currency");
        sl.add("closeuser");
        sl.add("closetime");
        sl.add("ischange");
        sl.add("begindate");
        sl.add("enddate");
        sl.add("ensureentity.e_amount");
        sl.add("ensureamtentity.a_amount");
        sl.add("morentity.m_amount");
        sl.add("morentity.m_pleg");
        sl.add("pletgageentity.p_pleg");
        sl.add("pletgageentity.p_amount");
        sl.add("entry_guaranteeorg");
        sl.add("entry_guaranteedorg");
        sl.add("entry_guaranteeorg.a_guaranteetype");
        sl.add("entry_guaranteedorg.b_reguaranteetype");
        sl.add("entry_guaranteeorg.a_guaranteeorgtext");
        sl.add("entry_guaranteedorg.b_guaranteedorgtext");
        sl.add("entry_guaranteeorg.a_guaranteeorg");
        sl.add("entry_guaranteedorg.b_guaranteedorg");
        sl.add("entry_guaranteeorg.a_gamount");
        sl.add("entry_guaranteedorg.b_gamount");
        sl.add("entry_guaranteeorg.a_guaranteequota");
        sl.add("entry_guaranteedorg.b_guaranteequota");
        return sl;
    }
    /**
     * 校验反关闭
     * @param dataEntities 数据实体
     * @throws KDBizException 业务异常
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity:dataEntities){
            DynamicObject info = extendedDataEntity.getDataEntity();

            if (!BillStatusEnum.AUDIT.getValue().equals(info.getString("billstatus")) ) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据状态非已审核，不允许反关闭。",
                        "GuaranteeContractUnCloseValidator_0",
                        "tmc-gm-business"));
            }

            // Negated, unlike the close validator: reopening is allowed only from the closed
            // status, and a missing status also fails.
            if (!GuaConBizStatusEnum.CLOSED.getValue().equals(info.getString("bizstatus") )) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保合同非已关闭，不允许反关闭。",
                        "GuaranteeContractUnCloseValidator_1",
                        "tmc-gm-business"));
            }

            // A contract already marked as changed is refused even if every other check passes;
            // the quota checks below still run and may add more messages.
            if (info.getBoolean("ischange")){
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("已发生变更的担保合同不允许反关闭。",
                        "GuaranteeContractUnCloseValidator_2",
                        "tmc-gm-business"));
            }
            // The contract currency is the source currency for every amount conversion and the
            // first name in the missing-rate message of both checks.
            DynamicObject currency = info.getDynamicObject("currency");

            // 校验担保人信息
            DynamicObjectCollection guaOrgCollection = info.getDynamicObjectCollection("entry_guaranteeorg");
            validateGuaOrgQuota(extendedDataEntity, guaOrgCollection, currency);

            // 校验被担保人信息
            DynamicObjectCollection reGuaCollection = info.getDynamicObjectCollection("entry_guaranteedorg");
            validateReGuaQuota(extendedDataEntity, reGuaCollection, currency);

        }
    }

    /**
     * 校验被担保人信息
     * @param extendedDataEntity 数据实体
     * @param reGuaCollection 被担保人信息
     */
    private void validateReGuaQuota(ExtendedDataEntity extendedDataEntity,
                                    DynamicObjectCollection reGuaCollection, DynamicObject currency) {

        // No guaranteed-party rows means there is nothing to check.
        if(EmptyUtil.isEmpty( reGuaCollection)){
            return;
        }
        Long currencyId = currency.getLong("id");
        // Running total per quota id of the amounts accepted from earlier rows, so several rows
        // drawing on one quota are judged together.
        Map<Long, BigDecimal> reGuaQuotaMap = new HashMap<>();
        for(int i = 0; i < reGuaCollection.size(); ++i){
            DynamicObject reGuaEntry = reGuaCollection.get( i);
            DynamicObject guaranteeQuota = reGuaEntry.getDynamicObject("b_guaranteequota");
            if(EmptyUtil.isEmpty( guaranteeQuota)){
                continue;
            }
            // 加载最新的担保额度信息
            guaranteeQuota = TmcDataServiceHelper.loadSingle( guaranteeQuota.getPkValue(),
                    "gm_guaranteequota",
                    GuaranteeQuotaHelper.QUOTA_PROP_NAME);
            String quotaEnable = guaranteeQuota.getString("enable");
            // 已禁用的担保额度不做金额校验
            if(BaseEnableEnum.DISABLE.getValue().equals(quotaEnable)){
                continue;
            }
            // quotaAmt is this row's b_gamount as given by the helper for the contract currency;
            // per the message below, an empty value means no rate was found between the two
            // currencies.
            BigDecimal quotaAmt = GuaranteeQuotaHelper.getQuotaBigDecimal(guaranteeQuota,
                    currencyId, reGuaEntry.getBigDecimal("b_gamount") );

            if(EmptyUtil.isEmpty( quotaAmt)){
                addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("没有找到%1$s币种和%2$s币种的转换汇率。",
                                "GuaranteeApplySubmitValidator_0",
                                "tmc-gm-business"),
                        currency.getString("name") ,guaranteeQuota.getDynamicObject("currency").getString("name")));

            }  else {

                BigDecimal beforeQuotaAmt = reGuaQuotaMap.get( (Long)guaranteeQuota.getPkValue());
                // The first row on this quota starts from zero.
                if(EmptyUtil.isEmpty( beforeQuotaAmt)){
                    beforeQuotaAmt = BigDecimal.ZERO;
                }
                //判断被担保人申请的金额是否小于担保额度可用余额
                if(quotaAmt.add( beforeQuotaAmt ).compareTo( guaranteeQuota.getBigDecimal("availablequota")) <= 0){

                    // The row passed the quota-level test: its amount plus earlier rows on the
                    // same quota is at most availablequota. Example: availablequota is 100 and row
                    // 1 asks for 60 (60 ≤ 100, so the total becomes 60); row 2 asks for 50 on the
                    // same quota (110 > 100) and gets the shortfall message for row 2 in the else
                    // branch.
                    DynamicObjectCollection entryList = guaranteeQuota.getDynamicObjectCollection( "entry_guaranteedorg" );
                    Long reGuaOrgId = reGuaEntry.getLong("b_guaranteedorg");
                    // Only quota entries for this row's guaranteed organization are checked; if
                    // none matches, the row passes on the quota-level test alone.
                    for (DynamicObject entry : entryList) {
                        if(!reGuaOrgId.equals( entry.getLong("q_guaranteedorg") )){
                            continue;
                        }
                        // Quota-use records are filtered by quota, organization type and
                        // organization id, so the sums belong to this organization on this quota.
                        QFilter qidFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue())
                                .and(new QFilter("gmorgtype", "=", entry.getString("q_reguaranteetype")))
                                .and( new QFilter("gmorgid","=",entry.getLong("q_guaranteedorg")));
                        DynamicObjectCollection quotaUseList = QueryServiceHelper.query(
                                "gm_guaranteequotause",
                                "gmactualquota,gmadvancequota",
                                new QFilter[]{qidFilter});
                        // Both totals start at zero, so an organization with no use records gets
                        // zero used and zero advance.
                        BigDecimal usedQuotaSum = BigDecimal.ZERO;
                        BigDecimal advanceQuotaSum = BigDecimal.ZERO;
                        for (DynamicObject quotaUseDO : quotaUseList) {
                            usedQuotaSum = usedQuotaSum.add(quotaUseDO.getBigDecimal("gmactualquota"));
                            advanceQuotaSum = advanceQuotaSum.add(quotaUseDO.getBigDecimal("gmadvancequota"));
                        }
                        // 初始化可用额度
                        entry.set("q_usedquota",usedQuotaSum);
                        // Writing the fresh sums into the reloaded entry lets getAvailableQuota
                        // work from them rather than from the values it was loaded with.
                        entry.set("q_advancequota",advanceQuotaSum);
                        // The per-quota total, not a per-organization one, is compared with this
                        // organization's available amount.
                        if(quotaAmt.add( beforeQuotaAmt )
                                .compareTo(GuaranteeQuotaHelper.getAvailableQuota(entry)) > 0){
                            addErrorMessage(extendedDataEntity,ResManager.loadKDString("被担保人分录第%s行担保额度金额不足，请重新选择。",
                                    "GuaranteeApplySubmitValidator_2",
                                    "tmc-gm-business",
                                    i + 1));
                            // Stop after the first shortfall, so a row gets at most one message
                            // from this loop.
                            break;
                        }
                    }

                    // The total grows even when the organization check above reported a shortfall;
                    // it does not grow when the else branch rejects the row.
                    reGuaQuotaMap.put((Long)guaranteeQuota.getPkValue(),beforeQuotaAmt.add(quotaAmt));
                }else {
                    // Quota-level shortfall: the row is reported by its 1-based number, and its
                    // amount stays out of the running total.
                    addErrorMessage(extendedDataEntity,ResManager.loadKDString("被担保人分录第%s行担保额度金额不足，请重新选择。",
                            "GuaranteeApplySubmitValidator_2",
                            "tmc-gm-business",
                            i + 1));
                }
            }
        }
    }

    /**
     * 校验担保人信息
     * @param extendedDataEntity 数据实体
     * @param guaOrgCollection 担保人信息
     */
    private void validateGuaOrgQuota(ExtendedDataEntity extendedDataEntity,
                                     DynamicObjectCollection guaOrgCollection, DynamicObject currency) {

        // No guarantor rows means there is nothing to check.
        if(EmptyUtil.isEmpty( guaOrgCollection)){
            return;
        }

        Long currencyId = currency.getLong("id");
        for(int i = 0; i < guaOrgCollection.size(); ++i){
            DynamicObject guaOrgEntry = guaOrgCollection.get( i);

            // 未选择担保额度的分录不校验
            DynamicObject guaranteeQuota = guaOrgEntry.getDynamicObject("a_guaranteequota");
            if(EmptyUtil.isEmpty( guaranteeQuota)){
                continue;
            }

            // 加载最新的担保额度信息
            guaranteeQuota = TmcDataServiceHelper.loadSingle( guaranteeQuota.getPkValue(),
                    "gm_guaranteequota",
                    GuaranteeQuotaHelper.QUOTA_PROP_NAME);
            String quotaEnable = guaranteeQuota.getString("enable");
            // 已禁用的担保额度不做金额校验
            if(BaseEnableEnum.DISABLE.getValue().equals(quotaEnable)){
                continue;

            }
            BigDecimal quotaAmt = GuaranteeQuotaHelper.getQuotaBigDecimal(guaranteeQuota,
                    currencyId, guaOrgEntry.getBigDecimal("a_gamount") );

            if(EmptyUtil.isEmpty( quotaAmt)){
                addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("没有找到%1$s币种和%2$s币种的转换汇率。",
                                "GuaranteeApplySubmitValidator_0",
                                "tmc-gm-business"),
                        currency.getString("name") ,guaranteeQuota.getDynamicObject("currency").getString("name")));

            }  else {

                // Each guarantor row is compared alone with availablequota; unlike the
                // guaranteed-party check, rows sharing a quota are not summed and no quota-use
                // records are queried.
                if(quotaAmt.compareTo(guaranteeQuota.getBigDecimal("availablequota")) > 0){
                    addErrorMessage(extendedDataEntity,ResManager.loadKDString("担保人分录第%s行担保额度金额不足，请重新选择。",
                            "GuaranteeApplySubmitValidator_1",
                            "tmc-gm-business",
                            i + 1));
                }
            }
        }

    }
}
