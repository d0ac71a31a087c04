/*
 * Reverses the audit of letters of guarantee. First it deletes the receive letters that these
 * letters generated and that are still in SAVE status. It then sets each letter back to the
 * registering business status and clears the receive-letter flag when the beneficiary is an
 * internal organization. Last, it cancels the guarantee use and moves the credit limit back to
 * pre-used. getSelector adds the fields that process reads and writes, so the loaded entities
 * carry them.
 */
package kd.tmc.gm.business.opservice.letterofguarantee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.BizStatusEnum;
import kd.tmc.gm.common.helper.LetterOfGuaranteeHelper;

/**
 * <p>保函反审服务</p>.
 */
public class LetterOfGuaranteeUnauditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> sl = super.getSelector();
        sl.add("bizstatus");
        sl.add("creditlimit");
        sl.add("currency");
        sl.add("genreceiveletter");
        sl.add("beneficiarytype");
        return sl;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //删除本业务单据生成的、状态为暂存的收函
        List<Object> idList =  Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(
                Collectors.toList());
        // Only receive letters that meet all three conditions match: the source is one of these
        // letters, the source bill type is the letter-of-guarantee form, and the bill status is
        // SAVE. Receive letters in any other status are kept.
        QFilter rlQFilter = new QFilter("sourcebillid", "in", idList);
        rlQFilter.and(new QFilter("sourcebilltype", "=", "gm_letterofguarantee"));
        rlQFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
        DynamicObjectCollection rlDOs = QueryServiceHelper.query("gm_receiveletter", "id", rlQFilter.toArray());
        // Delete is only invoked when at least one receive letter matched, so the operation never
        // receives an empty id array.
        if(EmptyUtil.isNoEmpty(rlDOs)){
            TmcOperateServiceHelper.execOperate("delete", "gm_receiveletter", rlDOs.stream().map(d->d.get("id")).toArray(), OperateOption.create());
        }
        //回写单据
        for (DynamicObject letter : dataEntities) {
            letter.set( "bizstatus", BizStatusEnum.REGISTERING.getValue());
            // The constant is compared with the value below, so a null beneficiary type simply
            // fails the check and the flag is left as loaded.
            String beneficiaryType = letter.getString("beneficiarytype");
            //受益人为内部组织时，生成收函标识置为 false
            if(OppUnitTypeEnum.BOSORG.getValue().equals(beneficiaryType)){
                letter.set("genreceiveletter", false);
            }
        }
        // 取消授信支用
        cancelGuaranteeUse(dataEntities);
        //反审核后，额度回到预占额度
        LetterOfGuaranteeHelper.change2PreUseCreditLimt(dataEntities);
    }

    private void cancelGuaranteeUse(DynamicObject[] dataEntities) {
        // Ids are read as longs from the id field for the guarantee-use helper, with one entry per
        // letter in array order.
        List<Long> bizIdSet = new ArrayList<>(dataEntities.length);
        for(DynamicObject letter : dataEntities) {
            bizIdSet.add(letter.getLong("id"));
        }
        GuaranteeUseHelper.cancelGuaranteeUse(bizIdSet);
    }
}
