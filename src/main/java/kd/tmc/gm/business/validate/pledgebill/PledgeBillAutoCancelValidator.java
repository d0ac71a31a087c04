/*
 * Checks each pledge bill before it is cancelled and attaches a localized error for every rule it
 * breaks, so one bill can collect several messages. The selector adds the bill number, source,
 * pledge status and end date to the base fields so that validate can read them. The bill must be
 * audited and created by hand. Its pledge status must be neither pledging nor already cancelled,
 * and its end date must not be after today.
 */
package kd.tmc.gm.business.validate.pledgebill;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.gm.common.enums.PledgeStatusEnum;

/**
 * 抵质押物单注销校验器
 */
public class PledgeBillAutoCancelValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the base field list instead of replacing it, so that fields the parent validator
     * loads stay available alongside the four added here.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectProperties = super.getSelector();
        selectProperties.add("billno");
        selectProperties.add("billsource");
        selectProperties.add("pledgestatus");
        selectProperties.add("enddate");
        return selectProperties;
    }

    /**
     * The checks are independent and none stops the loop, so a bill that fails all four rules gets
     * four error messages.
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            // 单据状态非已审核,不允许注销
            if(!BillStatusEnum.AUDIT.getValue().equals(info.getString("billstatus"))){
                this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("单据状态非已审核，不允许注销。","PledgeBillAutoCancelValidator_3","tmc-gm-business" ));
            }
            //只有手工新增的抵质押物单才可以注销
            if(!"gm_pledgebill".equals(info.get("billsource"))){
                // Only a source value equal to the string gm_pledgebill passes; bills generated
                // from any other source are rejected.
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据来源为手工新增的抵质押物单才可以注销。", "PledgeTypeCancelAuditValidator_0", "tmc-gm-business"));
            }
            //业务状态为在押或已注销时不允许注销
            if(PledgeStatusEnum.PLEDGING.getValue().equals(info.getString("pledgestatus")) || PledgeStatusEnum.CACELPLEDGE.getValue().equals(info.getString("pledgestatus"))){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("业务状态在押或者已经注销，不允许注销。","PledgeBillAutoCancelValidator_1","tmc-gm-business" ));
            }
            Date currentDate = DateUtils.getCurrentDate();
            // The error is raised only when the end date is strictly later than the current date,
            // so an end date equal to the current date passes.
            if(currentDate.before(info.getDate("enddate"))){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("%s抵（质）押结束日期必须小于等于今天。","PledgeBillAutoCancelValidator_2" ,"tmc-gm-business", info.getString("billno")));
            }
        }
    }
}
