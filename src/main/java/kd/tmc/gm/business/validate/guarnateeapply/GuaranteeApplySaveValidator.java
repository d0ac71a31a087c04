/*
 * Checks guarantee application bills on save. For each bill it first rejects any
 * guaranteed-organisation entry row that equals the creditor. It then branches on the application
 * type. A new application only needs its expected end date to fall after its begin date. A change
 * application must also have no other draft or submitted application for the same contract, and
 * its amount must not fall below the contract's duty amount. Errors are added per bill and do not
 * stop the later checks.
 */
package kd.tmc.gm.business.validate.guarnateeapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;

public class GuaranteeApplySaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Lists the fields loaded onto the entities before validate runs. The entry collection and its
     * guaranteed-org field are both listed so the row check can read them.
     */
    @Override
    public List<String> getSelector() {
        List<String> sl = new ArrayList<>(10);
        sl.add("bizdate");
        sl.add("begindate");
        sl.add("enddate");
        sl.add("entry_guaranteedorg");
        sl.add("b_guaranteedorg");
        sl.add("creditor");
        sl.add("applytype");
        sl.add("amount");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject applyBill = extendedDataEntity.getDataEntity();
            Date beginDate = applyBill.getDate("begindate");
            Date endDate = applyBill.getDate("enddate");
            String applyType = applyBill.getString("applytype");
            BigDecimal amount = applyBill.getBigDecimal("amount");
            DynamicObjectCollection guaranteedOrgCollection = applyBill.getDynamicObjectCollection("entry_guaranteedorg");
            // 债权人
            Long creditorId = applyBill.getLong("creditor");
            // Each offending row adds its own message with a one-based row number, so entry index
            // 0 is reported as row 1.
            for (int i = 0; i < guaranteedOrgCollection.size(); i++) {
                // 被担保人分录的被担保人不能与债权人相同
                if (EmptyUtil.isNoEmpty(creditorId) && guaranteedOrgCollection.get(i).getLong("b_guaranteedorg") == creditorId) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行中被担保人和债权人不能相同。", "GuaranteeApplySaveValidator_2", "tmc-gm-business", i + 1));
                }
            }
            // For a new application, a missing end date skips the date check. An end date equal to
            // the begin date fails because after is strict.
            if (GuaContractApplTypeEnum.isAddApply(applyType)) {
                // 预计担保结束日期大于开始日期校验
                if(endDate !=null && !endDate.after(beginDate)){
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("预计担保结束日期必须大于预计担保开始日期。", "GuaranteeApplySaveValidator_1", "tmc-gm-business"));
                }
            } else if (GuaContractApplTypeEnum.isChangeApply(applyType)) {
                DynamicObject guaContract = applyBill.getDynamicObject("guacontract");
                // 变更中的单据再次点击变更
                QFilter[] qFilter = new QFilter[3];
                qFilter[0] = new QFilter("guacontract.id" , "=" , guaContract.getPkValue());
                qFilter[1] = new QFilter("billstatus", "in", new String[]{"A", "B"});
                // 不是当前打开的单据|| 担保申请单审核中的数据
                qFilter[2] = new QFilter("billno" , "!=" , applyBill.getString("billno"));
                // The three filters are combined, so any other bill (different billno) for the
                // same contract in status A or B means a change is already in progress.
                if (TmcDataServiceHelper.exists("gm_guaranteeapply", qFilter)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("变更中，请不要重复操作。", "GuaranteeApplySaveValidator_6", "tmc-gm-business"));
                }
                // 担保合同总责任金额 -- 总责任金额 - 总授信金额
                BigDecimal dutyAmt = GuaranteeContractHelper.getContractDutyAmtExcludeCreditLimit((Long) guaContract.getPkValue());
                // 担保结束日期大于开始日期校验
                if(endDate !=null && !endDate.after(beginDate)){
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保结束日期必须大于担保开始日期。", "GuaranteeApplySaveValidator_5", "tmc-gm-business"));
                }
                // 合同金额不能小于责任金额
                if (amount.compareTo(dutyAmt) < 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保合约金额不能小于责任金额。", "GuaranteeApplySaveValidator_3", "tmc-gm-business"));
                }
            }
        }
    }
}
