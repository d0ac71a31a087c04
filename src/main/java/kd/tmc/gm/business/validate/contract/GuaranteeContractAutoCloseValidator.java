/*
 * Checks each guarantee contract before it is closed automatically: it must be audited, not
 * already closed, and its guarantee end date must not be later than the current date. getSelector
 * names the properties for the contracts that validate then reads, with entry fields written as
 * entry.field. Each failed check adds a message to that contract and none of them stops the loop,
 * so one contract can collect up to three messages.
 */
package kd.tmc.gm.business.validate.contract;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;

/**
 * 描述: 担保合同自动关闭校验器
 * 功能: 担保合同 -> 自动关闭校验器
*/
public class GuaranteeContractAutoCloseValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector(){
        // Entry-level amounts are listed as entryname.fieldname; validate itself reads only
        // billno, billstatus, bizstatus and enddate.
        List<String> sl = new ArrayList<>( 10);
        sl.add("billno");
        sl.add("billstatus");
        sl.add("bizstatus");
        sl.add("oldbizstatus");
        sl.add("closeuser");
        sl.add("closetime");
        sl.add("begindate");
        sl.add("enddate");
        sl.add("ensureentity.e_amount");
        sl.add("ensureamtentity.a_amount");
        sl.add("morentity.m_amount");
        sl.add("morentity.m_pleg");
        sl.add("pletgageentity.p_pleg");
        sl.add("pletgageentity.p_amount");
        return sl;
    }
    /**
     * 校验担保合同关闭
     * @param dataEntity 数据实体
     * @throws KDBizException 业务异常
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity:dataEntity){
            DynamicObject info = extendedDataEntity.getDataEntity();

            // Any status other than audited fails here, including an empty one, and the closed
            // check below still runs.
            if (!BillStatusEnum.AUDIT.getValue().equals( info.getString("billstatus")) ) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据状态非已审核，不允许关闭。",
                        "GuaranteeContractCloseValidator_0",
                        "tmc-gm-business"));
            }

            if (GuaConBizStatusEnum.CLOSED.getValue().equals(info.getString("bizstatus") )) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保合同已关闭，不允许关闭。",
                        "GuaranteeContractCloseValidator_1",
                        "tmc-gm-business"));
            }

            // Errors when the current date is strictly before the end date, for example an end
            // date one day after today; billno fills the %s so the message names the contract.
            if (DateUtils.getCurrentDate().before(info.getDate("enddate") )){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("%s担保结束日期必须小于等于今天。",
                        "GuaranteeContractAutoCloseValidator_2",
                        "tmc-gm-business",
                        info.getString("billno")));
            }

        }
    }
}
