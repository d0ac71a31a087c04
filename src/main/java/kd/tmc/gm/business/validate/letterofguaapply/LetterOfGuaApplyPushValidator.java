/*
 * Decides whether a letter-of-guarantee application may be pushed to a registration bill. The
 * application must be audited and must not be a change-letter type, and the platform's
 * bill-tracking links must not lead to an existing registration bill. Each failed condition adds
 * its own error, so one bill can receive both messages.
 */
package kd.tmc.gm.business.validate.letterofguaapply;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.gm.common.enums.LetterOfGuaApplyBizTypeEnum;

/**
 * @Description 只有已审核且业务类型为开函的申请才允许下推开函登记单，且下游已存在开函登记单时不允许重复下推
 */
public class LetterOfGuaApplyPushValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Extends the parent's field list so billstatus and biztype are loaded for validate.
        List<String> sl = super.getSelector();
        sl.add("billstatus");
        sl.add("biztype");
        return sl;
    }
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject apply = dataEntity.getDataEntity();
            String billStatus = apply.getString("billstatus");
            String bizType = apply.getString("biztype");
            // 单据状态为已审核且业务类型为开函时，才允许下推开函登记
            if(!BillStatusEnum.AUDIT.getValue().equals(billStatus)||LetterOfGuaApplyBizTypeEnum.isChangeLetter(bizType)){
                addErrorMessage(dataEntity, ResManager.loadKDString("已审核的单据且业务类型为开函时，才允许下推开函登记。","LetterOfGuaApplyPushValidator_0","tmc-gm-business"));
            }

            // 上游已生成下游的开函登记单据
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(apply.getDataEntityType().getName(), new Long[]{apply.getLong("id")});
            HashSet<Long> bizIdSet = targetBills.get("gm_letterofguarantee");
            QFilter qFilter = new QFilter("id",QCP.in,bizIdSet);
            if(QueryServiceHelper.exists("gm_letterofguarantee", qFilter.toArray())){
                addErrorMessage(dataEntity, ResManager.loadKDString("下游已经存在开函登记单据，请勿重复下推。","LetterOfGuaApplyPushValidator_1","tmc-gm-business"));
            }

        }
    }
}
