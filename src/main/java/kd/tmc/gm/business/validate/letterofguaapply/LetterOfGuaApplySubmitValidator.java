/*
 * Checks a letter-of-guarantee application on submit. At least one beneficiary row is required,
 * and when the letter is reissued the applying company and the reissuing company must differ; both
 * of these add errors. A change-letter application that carries a credit limit also has its amount
 * checked against that limit through the credit-limit service. A failed limit check adds only a
 * warning with the message returned by the service.
 */
package kd.tmc.gm.business.validate.letterofguaapply;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.LetterOfGuaApplyBizTypeEnum;

/**
 * @Description 开函申请提交时，校验保函受益人、转开公司，变更开函且有额度时校验额度占用
 */
public class LetterOfGuaApplySubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds every field validate reads, including the beneficiary entry rows and the fields fed
        // into the credit-limit check.
        List<String> sl = super.getSelector();
        sl.add("biztype");
        sl.add("creditlimit");
        sl.add("amount");
        sl.add("letterofguarantee");
        sl.add("guaranteevariety");
        sl.add("isreissue");
        sl.add("applyorg");
        sl.add("applyreissueorg");
        sl.add("currency");
        sl.add("entryentity");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {

            // 保函受益人必填
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection beneficiaryCollection = data.getDynamicObjectCollection("entryentity");
            // An entry collection with no rows fails this check.
            if(EmptyUtil.isEmpty(beneficiaryCollection)){
                addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“保函受益人”。","LetterOfGuaApplySubmitValidator_0","tmc-gm-business"));
            }

            // 转开时，申请转开公司、保函申请公司不能相同
            if(data.getBoolean("isreissue")){
                DynamicObject applyOrg = data.getDynamicObject("applyorg");
                DynamicObject applyReissueOrg = data.getDynamicObject("applyreissueorg");
                // Compared by primary key, so the same company selected twice always matches. A
                // company left empty has nothing to compare.
                if (applyOrg != null && applyReissueOrg != null && applyOrg.getPkValue().equals(applyReissueOrg.getPkValue())){
                    addErrorMessage(dataEntity, ResManager.loadKDString("转开时，申请转开公司及保函申请公司不能相同。","LetterOfGuaApplySubmitValidator_2","tmc-gm-business"));
                }
            }

            DynamicObject creditLimit = data.getDynamicObject("creditlimit");
            // 当开函申请为变更单据，且有额度时，才校验额度占用
            if(LetterOfGuaApplyBizTypeEnum.isChangeLetter(data.getString("biztype"))&&creditLimit!=null){
                // The bean describes this bill as the source of the usage: its entity name and id,
                // then the registration bill, credit type, org, currency, limit and amount set
                // below.
                CreditLimitUseBean bean = new CreditLimitUseBean();
                bean.setSourceType(data.getDynamicObjectType().getName());
                bean.setPkId(data.getLong("id"));
                DynamicObject applyOrg = data.getDynamicObject("applyorg");
                // Without an applying company the bean is never sent, so no limit check takes
                // place.
                if(applyOrg != null) {
                    // 开函登记的ID
                    Long sourceBillId = Optional.ofNullable(data.getDynamicObject("letterofguarantee")).map(r -> r.getLong("id")).orElse(0L);
                    bean.setSourceBillId(sourceBillId);
                    // 信用类型
                    Long creditTypeId = Optional.ofNullable(data.getDynamicObject("guaranteevariety")).map(r -> r.getDynamicObject("credittype")).map(c -> c.getLong("id")).orElse(0L);
                    bean.setCreditTypeId(creditTypeId);
                    bean.setOrgId(applyOrg.getLong("id"));
                    bean.setCurrencyId(data.getDynamicObject("currency").getLong("id"));
                    bean.setCreditLimitId(creditLimit.getLong("id"));
                    bean.setBizAmt(data.getBigDecimal("amount"));
                    // The service checks the bean's amount against the chosen limit; when its
                    // success flag is false, the returned message becomes a warning on this bill.
                    CreditLimitF7ResBean result = CreditLimitServiceHelper.validataCreditLimitAmt(bean);
                    if(!result.getSuccess()) {
                        addWarningMessage(dataEntity, result.getMsg());
                    }
                }
            }
        }
    }
}
