/*
 * Keeps records tied to a letter of guarantee in line with the letter: guarantee-use records built
 * from its contract entry, its credit-limit occupation, and the surety bills issued under it. The
 * credit-limit and surety-bill methods take their amount and dates from whichever bill the caller
 * passes, so what the caller passes sets the direction of the change.
 */
package kd.tmc.gm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;

/**
 * 保函工具类
 */
public class LetterOfGuaranteeHelper {

    /**
     * 换开保函申请回写保函的表头字段
     */
    public static final List<String> CHANGEFIELDS = Arrays.asList("currency", "amount", "startdate", "expiredate",
            "guaranteeterm", "contractno", "contractamount", "description", "comprehfeerate", "estimatedtotalfee",
            "feepaymentmethod", "isrevokableinadv", "hasunfrozenfund", "unfrozenfundbank");

    /**
     * 按保函的担保合同分录保存担保使用记录，替换保函原有的记录
     */
    public static void saveGuaranteeUse(DynamicObject[] letters) {
        List<GuaranteeUseBean> gUseList = new ArrayList<>();
        for (DynamicObject letter : letters) {
            // Each contract row becomes one use record, and a letter without rows contributes none
            // but still has its old records removed below.
            for (DynamicObject row : letter.getDynamicObjectCollection("entry_gcontract")) {
                GuaranteeUseBean gUse = new GuaranteeUseBean();
                gUse.setSrcBillId(letter.getLong("id"));
                gUse.setSrcBillType(letter.getDataEntityType().getName());
                gUse.setSrcBillNo(letter.getString("billno"));
                gUse.setgContractId(row.getLong("gcontract"));
                // The letter's full amount is the business amount, while the row's guarantee
                // amount and ratio describe this contract's part.
                gUse.setBizAmount(letter.getBigDecimal("amount"));
                gUse.setgAmount(row.getBigDecimal("gamount"));
                gUse.setgRatio(row.getBigDecimal("gratio"));
                gUse.setDebtCurrencyId(letter.getLong("currency"));
                gUse.setDebtStartDate(letter.getDate("startdate"));
                gUse.setDebtEndDate(letter.getDate("expiredate"));
                gUse.setDebtOrgId(letter.getLong("applyorg"));
                gUse.setDebtOrgText(letter.getString("applyorg.name"));
                gUse.setCparty(letter.getString("textbeneficiary"));
                gUseList.add(gUse);
            }
        }
        // Deleting before saving means the list built here replaces the letters' earlier records.
        GuaranteeUseHelper.deleteGuaranteeUse(Arrays.stream(letters).map(o -> o.getLong("id")).collect(Collectors.toList()));
        GuaranteeUseHelper.saveGuaranteeUse(gUseList);
    }

    /**
     * 有授信额度的保函，授信占用随变更：审核时为变更后的金额，反审核时为恢复后的金额
     */
    public static void changeCreditLimit(DynamicObject letter, DynamicObject apply, boolean isAudit) {
        // A letter without a credit limit has no occupation to move.
        if (letter.getDynamicObject("creditlimit") == null) {
            return;
        }
        // On audit the apply's amount is used and otherwise the letter's, so on unaudit the letter
        // must already hold its restored amount. For a letter of 100 changed to 150, audit passes
        // 150 and unaudit passes 100.
        DynamicObject amountBill = isAudit ? apply : letter;
        CreditLimitServiceHelper.changeCreditLimitUseAmt(letter.getLong("id"), amountBill.getBigDecimal("amount"));
    }

    /**
     * 保函开出的保票取变更后的金额及日期
     */
    public static void changeSuretyBill(DynamicObject letter, DynamicObject other) {
        // Every surety bill pointing at the letter is found, then each is loaded in full so it can
        // be saved back.
        QFilter filter = new QFilter("letterofguarantee", "=", letter.getPkValue());
        List<DynamicObject> suretyBills = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gm_suretybill", "id", filter.toArray())) {
            DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(row.get("id"), "gm_suretybill");
            // Only amount, start date and expiry date come from other, and the other fields keep
            // their values.
            suretyBill.set("amount", other.get("amount"));
            suretyBill.set("startdate", other.get("startdate"));
            suretyBill.set("expiredate", other.get("expiredate"));
            suretyBills.add(suretyBill);
        }
        // All surety bills are saved together after the loop, and with none found an empty array
        // is passed.
        SaveServiceHelper.save(suretyBills.toArray(new DynamicObject[0]));
    }

    /**
     * 保函的授信占用由支用回到预占
     */
    public static void change2PreUseCreditLimt(DynamicObject[] letters) {
        // Only the letter ids are passed on, and the credit-limit service performs the state
        // change.
        CreditLimitServiceHelper.change2PreUse(Arrays.stream(letters).map(o -> o.getLong("id")).collect(Collectors.toList()));
    }
}
