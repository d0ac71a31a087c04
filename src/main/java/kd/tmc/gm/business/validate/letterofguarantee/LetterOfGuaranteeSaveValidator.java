/*
 * Requires a partner financial institution and a currency on each letter of guarantee when it is
 * saved. Each missing field adds its own error, so a bill lacking both receives two messages.
 */
package kd.tmc.gm.business.validate.letterofguarantee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 保存时校验合作金融机构、币种必填
 */
public class LetterOfGuaranteeSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the two reference fields that validate inspects to the parent's list.
        List<String> sl = super.getSelector();
        sl.add("finorginfo");
        sl.add("currency");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject letter = dataEntity.getDataEntity();
            DynamicObject finOrgInfo = letter.getDynamicObject("finorginfo");
            DynamicObject currency = letter.getDynamicObject("currency");
            // The two checks are independent; the currency check still runs when this one fails.
            if(EmptyUtil.isEmpty(finOrgInfo)){
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“合作金融机构”。","LetterOfGuaranteeSaveValidator_0","tmc-gm-business"));
            }
            if(EmptyUtil.isEmpty(currency)){
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“币种”。","LetterOfGuaranteeSaveValidator_1","tmc-gm-business"));
            }
        }
    }
}
