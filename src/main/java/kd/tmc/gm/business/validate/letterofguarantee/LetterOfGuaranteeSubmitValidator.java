/*
 * Validates a letter of guarantee on submit. Every bill needs beneficiary rows. Reissued letters
 * need two positive fee rates, and also different applying and reissuing companies when no
 * application bill number is recorded. A set unfrozen-fund flag needs its bank, and the start date
 * may not fall after the expiry date. Every failed rule adds its own error and none stops the
 * others, so one bill can collect several messages.
 */
package kd.tmc.gm.business.validate.letterofguarantee;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 单据提交审核时，校验必填项为必填状态
 */
public class LetterOfGuaranteeSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Lists each field the rules below read, including the beneficiary entry rows.
        List<String> sl = super.getSelector();
        sl.add("isreissue");
        sl.add("applybillno");
        sl.add("applyorg");
        sl.add("applyreissueorg");
        sl.add("localreissuebank");
        sl.add("reissuebankfeerate");
        sl.add("issuebankfeerate");
        sl.add("hasunfrozenfund");
        sl.add("unfrozenfundbank");
        sl.add("startdate");
        sl.add("creditlimit");
        sl.add("expiredate");
        sl.add("entryentity");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject letter = dataEntity.getDataEntity();

            // 保函受益人必填
            DynamicObjectCollection beneficiaryCollection = letter.getDynamicObjectCollection("entryentity");
            if(EmptyUtil.isEmpty(beneficiaryCollection)){
                addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“保函受益人”。","LetterOfGuaranteeSubmitValidator_5","tmc-gm-business"));
            }
            // 转开时的校验
            if(letter.getBoolean("isreissue")){
                String applyBillNo = letter.getString("applybillno");
                // The reissuing company's primary key is null when that field is blank, so the
                // equality test below is false and no error is raised.
                Object applyReissueOrgId = EmptyUtil.isEmpty(letter.getDynamicObject("applyreissueorg"))?null:letter.getDynamicObject("applyreissueorg").getPkValue();
                // 无开函申请单时，申请转开公司与保函申请公司不能相同
                if(EmptyUtil.isEmpty(applyBillNo) && EmptyUtil.isNoEmpty(letter.getDynamicObject("applyorg")) && letter.getDynamicObject("applyorg").getPkValue().equals(applyReissueOrgId)){
                    addErrorMessage(dataEntity, ResManager.loadKDString("开函新增且转开时，申请转开公司及保函申请公司不能相同。","LetterOfGuaranteeSubmitValidator_0","tmc-gm-business"));
                }
                // 必填 转开时：银行转开手续费比例大于0
                BigDecimal reissueBankFeeRate = letter.getBigDecimal("reissuebankfeerate");
                // compareTo returns 0 or more when the rate is zero or negative, so 0 and -0.5
                // both fail while 0.01 passes; an empty rate fails as well.
                if(EmptyUtil.isEmpty(reissueBankFeeRate) || BigDecimal.ZERO.compareTo(reissueBankFeeRate) >= 0){
                    addErrorMessage(dataEntity, ResManager.loadKDString("银行转开时,开立银行保函费率必须大于0。","LetterOfGuaranteeSubmitValidator_1","tmc-gm-business"));
                }
                // 必填 转开时：转开银行手续费比例大于0
                BigDecimal issueBankFeeRate = letter.getBigDecimal("issuebankfeerate");
                // The same rule applies to the second rate, and each rate reports its own message.
                if(EmptyUtil.isEmpty(issueBankFeeRate) || BigDecimal.ZERO.compareTo(issueBankFeeRate) >= 0){
                    addErrorMessage(dataEntity, ResManager.loadKDString("银行转开时,转开银行保函费率必须大于0。","LetterOfGuaranteeSubmitValidator_2","tmc-gm-business"));
                }
            }
            // 必填 有解活资金为是时 必须填写解活资金对应银行
            if(letter.getBoolean("hasunfrozenfund") && EmptyUtil.isEmpty(letter.getDynamicObject("unfrozenfundbank"))){
                addErrorMessage(dataEntity, ResManager.loadKDString("有解活资金为是时,解活资金对应银行字段不能为空。","LetterOfGuaranteeSubmitValidator_3","tmc-gm-business"));
            }
            // 单据开始日期 <= 单据结束日期
            Date startDate = letter.getDate("startdate");
            Date expireDate = letter.getDate("expiredate");
            // Equal dates pass because after is false for the same instant; if either date is
            // missing, the check is skipped.
            if(startDate!=null && expireDate!=null && startDate.after(expireDate)){
                addErrorMessage(dataEntity, ResManager.loadKDString("开函到期日应晚于等于开函开始日。","LetterOfGuaranteeSubmitValidator_4","tmc-gm-business"));
            }
        }
    }
}
