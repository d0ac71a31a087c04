/*
 * Handles audit of letter-of-guarantee applications, acting only on those whose business type is a
 * change; applications of any other type do nothing here. For each change application it loads the
 * current guarantee and records a change-history entry for it before overwriting anything. It then
 * copies the change fields from the application onto the guarantee, marks it registered, and
 * adjusts the credit limit and surety bill. After the loop, guarantee-use records for all changed
 * guarantees are saved and confirmed, and the guarantees are saved in one batch through the save
 * operation.
 */
package kd.tmc.gm.business.opservice.letterofguaapply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.gm.common.enums.BizStatusEnum;
import kd.tmc.gm.common.enums.LetterOfGuaApplyBizTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeHelper;
import kd.tmc.gm.common.helper.LetterOfGuaranteeHelper;

/**
 * @Description:保函申请单审核服务
 * 1、换开保函申请更新对应的保函
 * 2、授信金额处理
 * 3、生成业务变更历史单据
 */
public class LetterOfGuaApplyAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the application fields that process and the helpers read, so they are loaded on the
        // entities passed to process.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("biztype");
        selector.add("letterofguarantee");
        selector.add("currency");
        selector.add("amount");

        // 保函生成登记信息
        selector.add("startdate");
        selector.add("expiredate");
        selector.add("guaranteeterm");
        selector.add("contractno");
        selector.add("contractamount");
        selector.add("description");
        selector.add("comprehfeerate");
        selector.add("estimatedtotalfee");
        selector.add("feepaymentmethod");
        selector.add("isrevokableinadv");
        selector.add("hasunfrozenfund");
        selector.add("unfrozenfundbank");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> letterOfGuaranteeList = new ArrayList<>(dataEntities.length);
        for (DynamicObject letterOfGuaApply : dataEntities) {
            //1、 保函申请单审核 ，若为【换开保函申请】，审核后更新对应的保函
            if (LetterOfGuaApplyBizTypeEnum.isChangeLetter(letterOfGuaApply.getString("biztype"))) {
                // letterofguarantee holds only a reference; its primary key is used to reload the
                // full guarantee before it is changed.
                DynamicObject letterOfGuaranteeF7 = letterOfGuaApply.getDynamicObject("letterofguarantee");
                Long letterOfGuaranteeId = (Long) letterOfGuaranteeF7.getPkValue();
                DynamicObject letterOfGuarantee = GuaranteeContractHelper.getLetterOfGua(letterOfGuaranteeId);
                // 生成变更信息
                saveHistory(letterOfGuarantee, letterOfGuaApply);
                // saveHistory has already run on the line above, so the history records the
                // guarantee's values from before this copy.
                GuaranteeHelper.copyValue(letterOfGuaApply, letterOfGuarantee, LetterOfGuaranteeHelper.CHANGEFIELDS, Collections.singletonList("entry_gcontract"));
                letterOfGuarantee.set("bizstatus", BizStatusEnum.REGISTERED.getValue());
                letterOfGuaranteeList.add(letterOfGuarantee);
                //2、处理授信额度
                LetterOfGuaranteeHelper.changeCreditLimit(letterOfGuarantee, letterOfGuaApply, true);
                //3、更新保票
                LetterOfGuaranteeHelper.changeSuretyBill(letterOfGuarantee, letterOfGuaApply);
            }
        }
        // When no change applications are in the batch, this array is empty and the helpers below
        // receive nothing to process.
        DynamicObject[] letterOfGuaranteeDynamicArray = letterOfGuaranteeList.toArray(new DynamicObject[0]);
        //4、保存担保使用信息，确认担保使用情况
        LetterOfGuaranteeHelper.saveGuaranteeUse(letterOfGuaranteeDynamicArray);
        // Guarantee use is confirmed by the ids of the changed guarantees, not by the ids of the
        // applications.
        List<Long> bizIdSet = letterOfGuaranteeList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        GuaranteeUseHelper.confirmGuaranteeUse(bizIdSet);
        //5、保存保函
        OperateOption operate = OperateOption.create();
        operate.setVariableValue("history", "true");
        // Unlike unaudit, which writes with SaveServiceHelper.update, this goes through the
        // guarantee's save operation with the history variable set.
        TmcOperateServiceHelper.execOperate("save", "gm_letterofguarantee", letterOfGuaranteeDynamicArray, operate);

    }

    /**
     * Records a change-history entry keyed by the application's primary key, entity name, bill
     * number and description, with the guarantee object attached.
     */
    private void saveHistory(DynamicObject letterOfGua, DynamicObject apply) {
        BillChangeHistoryHelper.addChangeHistory(
                (Long) apply.getPkValue()
                , apply.getDataEntityType().getName()
                , apply.getString("billno")
                , apply.getString("description")
                , "GH"
                , letterOfGua);
    }
}
