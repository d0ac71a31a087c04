/*
 * Guards the action that generates a receive letter from a letter of guarantee, and runs only when
 * the operation carries the genreceiveletter variable. A bill passes only when it is audited, its
 * beneficiary type is the company value, and its genreceiveletter flag is not yet set.
 */
package kd.tmc.gm.business.validate.letterofguarantee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 要求：
 *      1 单据状态为已审核
 *      2 受益人类型为公司
 *      3 没有生成收函单，才允许生成收函单
 */
public class LetterOfGuaranteeGenReceiveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sl = super.getSelector();
        sl.add("billstatus");
        sl.add("beneficiarytype");
        sl.add("genreceiveletter");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // The operation's variables decide whether this validator applies at all; getOrDefault
        // returns null when the key is absent.
        String operateParam = getOption().getVariables().getOrDefault("genreceiveletter", null);
        // 非生成收函单时，不校验
        if(EmptyUtil.isEmpty(operateParam)){
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject letter = dataEntity.getDataEntity();
            String billStatus = letter.getString("billstatus");
            String beneficiaryType = letter.getString("beneficiarytype");
            boolean genReceiveLetter = letter.getBoolean("genreceiveletter");
            // 状态为已审核、且受益人类型为公司、且未生成收函单时，才允许生成收函单
            if(!(BillStatusEnum.AUDIT.getValue().equals(billStatus)&&
                    OppUnitTypeEnum.BOSORG.getValue().equals(beneficiaryType)) || genReceiveLetter){
                addErrorMessage(dataEntity, ResManager.loadKDString("单据状态为已审核、且受益人类型为公司且未生成收函单的才允许生成收函单。","LetterOfGuaranteeGenReceiveValidator_2","tmc-gm-business"));
            }
        }
    }
}
