/*
 * On unaudit of guarantee contract applications, reverses what the application wrote. For each
 * application it first calls cancelWriteBackQuota. Then, unless the application is an add
 * application with ishascontract false, it queries the contracts whose applybill points to it and
 * deletes those still in SAVE status. For a change application, it reloads the referenced contract
 * and copies values from genDelChangeHistory back onto it. It then sets bizstatus to CHANGING and
 * passes both objects to cancelWriteBackChangeApplyQuota. Collected contracts are saved with
 * SaveServiceHelper.
 */
package kd.tmc.gm.business.opservice.guaranteeapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.BizRangeTypeEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.entitymap.EntityMapFactory;
import kd.tmc.gm.common.enums.GmSourceBillTypeEnum;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeHelper;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

/**
 * 担保合同变更申请动态表单反审核业务操作服务实现类
 *
 */
public class GuaranteeApplyUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Besides the fixed fields, the selector appends extension fields from the CHANGE-range
        // deal service for the mapping from gm_guaranteeapply to gm_guaranteecontract. The
        // selector asks with true, while process asks with false for the list it copies.
        List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("currency");
        selector.add("guacontract");

        // 收项
        selector.add("ensureentity");
        selector.add("ensureentity.e_type");
        selector.add("ensureentity.e_ensuretext");
        selector.add("ensureentity.e_ensure");
        selector.add("ensureentity.e_amount");
        selector.add("ensureentity.e_ensurerate");
        selector.add("ensureentity.e_remarks");

        // 付项
        selector.add("ensureamtentity");
        selector.add("ensureamtentity.a_type");
        selector.add("ensureamtentity.a_ensuretext");
        selector.add("ensureamtentity.a_ensure");
        selector.add("ensureamtentity.a_ensurerate");
        selector.add("ensureamtentity.a_amount");
        selector.add("ensureamtentity.a_remarks");

        // 应收
        selector.add("morentity");
        selector.add("morentity.m_pleg");
        selector.add("morentity.m_pledgevalue");
        selector.add("morentity.m_totalpledgevalue");
        selector.add("morentity.m_amount");
        selector.add("morentity.m_remarks");
        // 实收
        selector.add("pletgageentity");
        selector.add("pletgageentity.p_pleg");
        selector.add("pletgageentity.p_pledgevalue");
        selector.add("pletgageentity.p_totalpledgevalue");
        selector.add("pletgageentity.p_amount");
        selector.add("pletgageentity.p_remarks");

        // 收项额度
        selector.add("entry_guaranteeorg");
        selector.add("entry_guaranteeorg.a_guaranteequota");
        selector.add("entry_guaranteeorg.a_gamount");
        // 付项额度
        selector.add("entry_guaranteedorg");
        selector.add("entry_guaranteedorg.b_guaranteequota");
        selector.add("entry_guaranteedorg.b_gamount");
        selector.add("entry_guaranteedorg.b_reguaranteetype");
        selector.add("entry_guaranteedorg.b_guaranteedorg");

        // fbp 扩展属性必选字段
        List<String> extFields = EntityMapFactory.getDealService(BizRangeTypeEnum.CHANGE.getValue()).getExtSelectorProp(
            "gm_guaranteeapply", "gm_guaranteecontract", BizRangeTypeEnum.CHANGE.getValue(), true);
            // Extension fields are appended only when the service returns a non-empty list.
            if (EmptyUtil.isNoEmpty(extFields)) {
                selector.addAll(extFields);
            }
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // This list is shared by the whole loop and never cleared, so it accumulates contracts
        // from every change application processed so far.
        List<DynamicObject> guaranteeContractList = new ArrayList<>(10);
        for (DynamicObject applyBill : dataEntities) {
            String applyType = applyBill.getString("applytype");

            // Quota write-back is cancelled for every application, whatever its type, before any
            // contract handling.
            GuaranteeQuotaHelper.cancelWriteBackQuota(applyBill, GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue());

            // 若为新增申请且没有生成过合同无需回写担保合同id，否则需删除合同
            if (!GuaContractApplTypeEnum.isAddApply(applyType) || applyBill.getBoolean("ishascontract")) {
                // 处理生成过的担保合同，若合同已保存需删除
                DynamicObjectCollection contracts = QueryServiceHelper.query("gm_guaranteecontract", "id,billno,billstatus", new QFilter[]{new QFilter("applybill", "=", applyBill.getPkValue())});
                // Only contracts whose billstatus equals SAVE go to delete, and linked contracts
                // in any other status are kept. For example, two linked contracts in SAVE and one
                // in another status yield two ids.
                if (EmptyUtil.isNoEmpty(contracts)) {
                    Object[] contractIds = contracts.stream().filter(o -> BillStatusEnum.SAVE.getValue().equals(o.getString("billstatus"))).map(o->(o.get("id"))).toArray();
                    TmcOperateServiceHelper.execOperate("delete", "gm_guaranteecontract", contractIds, OperateOption.create());
                }
                // Only change applications restore the referenced contract; an add application
                // that reaches this point only has its saved contracts deleted.
                if (GuaContractApplTypeEnum.isChangeApply(applyType)) {
                    DynamicObject guaContract = applyBill.getDynamicObject("guacontract");
                    // 回写担保合同的业务状态（变更中)
                    Long guaContractId = (Long) guaContract.getPkValue();
                    DynamicObject guaranteeContract = TmcDataServiceHelper.loadSingle(guaContractId, "gm_guaranteecontract");
                    // The object from genDelChangeHistory for this contract id is the copy source,
                    // and the freshly loaded contract is the target.
                    DynamicObject oldGuaranteeContract = BillChangeHistoryHelper.genDelChangeHistory(guaContractId, "gm_guaranteecontract");
                   // The copied field list is the extension fields queried with false plus
                   // CHANGEFIELDS. addAll modifies the returned list, so it must be mutable.
                   List<String> extFields = EntityMapFactory.getDealService(BizRangeTypeEnum.CHANGE.getValue()).getExtSelectorProp(
                       "gm_guaranteeapply", "gm_guaranteecontract", BizRangeTypeEnum.CHANGE.getValue(), false);
                    extFields.addAll(GuaranteeContractHelper.CHANGEFIELDS);
                    GuaranteeHelper.copyValue(oldGuaranteeContract, guaranteeContract, extFields, GuaranteeContractHelper.CONTRACT_ENTRY_NAMES);
                    // bizstatus is set to CHANGING after the copy, so it does not take any value
                    // that copyValue carried over.
                    guaranteeContract.set("bizstatus", GuaConBizStatusEnum.CHANGING.getValue());
                    guaranteeContractList.add(guaranteeContract);

                    // 回写合同额度
                    GuaranteeQuotaHelper.cancelWriteBackChangeApplyQuota(guaranteeContract, oldGuaranteeContract);
                }
                // The save runs inside the loop with the whole accumulated list, so a contract
                // collected for an earlier application is saved again on each later pass.
                if (guaranteeContractList.size() > 0) {
                    SaveServiceHelper.save(guaranteeContractList.toArray(new DynamicObject[0]));
                }
            }

        }
    }
    
}
