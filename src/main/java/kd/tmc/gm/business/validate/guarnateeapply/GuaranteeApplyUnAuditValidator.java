/*
 * Blocks un-audit of guarantee applications in two cases: when a guarantee contract linked back
 * through its applybill field has any status other than saved, and, for change applications, when
 * the bill is not the newest application for its contract. Each bill in the batch is checked on
 * its own and gets its own errors. Add applications skip both checks unless they are flagged as
 * already having a contract.
 */
package kd.tmc.gm.business.validate.guarnateeapply;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;

/**
 * @Description 反审核时，下游存在非暂存的担保合同则不允许反审核；变更申请只能反审核最新的记录
 */
public class GuaranteeApplyUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Fields loaded onto each bill for validate, which reads each of these four.
        List<String> sl = new ArrayList<>(10);
        sl.add("ishascontract");
        sl.add("applytype");
        sl.add("billno");
        sl.add("guacontract");
        return sl;
    }
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject applyBill = extendedDataEntity.getDataEntity();
            String applyType = applyBill.getString("applytype");
            // An add application without the ishascontract flag passes untouched; any other type,
            // or an add application with the flag set, goes through the checks below.
            if(!GuaContractApplTypeEnum.isAddApply(applyType) || applyBill.getBoolean("ishascontract")){
                DynamicObjectCollection contracts = QueryServiceHelper.query("gm_guaranteecontract", "id,billno,billstatus",
                        new QFilter[]{new QFilter("applybill", QCP.equals, applyBill.getPkValue())});
                // Only contracts whose status differs from the saved value count, so a contract
                // still in the saved state does not block un-audit, and neither does an empty
                // result.
                List<DynamicObject> bills = contracts.stream().filter(o -> !BillStatusEnum.SAVE.getValue().equals(o.getString("billstatus"))).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(bills)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保申请单已存在下游担保合同，请先删除下游单据再做反审核。","GuaranteeApplyUnAuditValidator_0","tmc-gm-business"));
                }
                String billNo = applyBill.getString("billno");
                // 变更申请的处理
                if(GuaContractApplTypeEnum.isChangeApply(applyType)){
                    DynamicObject guaContract = applyBill.getDynamicObject("guacontract");
                    QFilter[] qFilters = {new QFilter("guacontract.id", QCP.equals, guaContract.getPkValue())};
                    // Sorting by createtime descending with a limit of 1 returns only the newest
                    // application for the same contract. If its billno differs from this bill's,
                    // an older change application is being reversed and is rejected. If the query
                    // returns nothing, no error is added.
                    DynamicObjectCollection applys = QueryServiceHelper.query("gm_guaranteeapply", "billno", qFilters, "createtime desc",1);
                    if (EmptyUtil.isNoEmpty(applys)){
                        DynamicObject apply = applys.get(0);
                        if (!apply.getString("billno").equals(billNo)){
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("变更申请只能反审核最新的记录。","GuaranteeApplyUnAuditValidator_1","tmc-gm-business"));
                        }
                    }
                }

            }
        }
    }
}
