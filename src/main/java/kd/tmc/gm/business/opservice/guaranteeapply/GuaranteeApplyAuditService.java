/*
 * On audit of guarantee contract applications, writes each change application back onto the
 * contract it refers to; applications of other types are left alone. For each change application,
 * the contract is reloaded by key. A change-history record is written from that loaded contract,
 * and only then does copyValue overwrite it with the application's CHANGEFIELDS and
 * CONTRACT_ENTRY_NAMES entries. After the loop, each collected contract gets a bizstatus based on
 * whether GuaranteeHelper.getContractUseIds returns its id. All contracts are then saved through
 * one save operation.
 */
package kd.tmc.gm.business.opservice.guaranteeapply;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeHelper;

/**
 * 担保合同变更申请动态表单审核业务操作服务实现类
 */
public class GuaranteeApplyAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // The selector loads the application's header fields and every entry collection with its
        // columns, because copyValue copies from the application and process clears three of these
        // collections.
        List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("guacontract");
        selector.add("amount");
        selector.add("begindate");
        selector.add("enddate");
        selector.add("isneedreg");
        selector.add("countorguaway");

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

        // 已获担保
        selector.add("censureentity");
        selector.add("censureentity.ce_type");
        selector.add("censureentity.ce_ensuretext");
        selector.add("censureentity.ce_ensure");
        selector.add("censureentity.ce_amount");
        selector.add("censureentity.ce_ensurerate");
        selector.add("censureentity.ce_remarks");

        // 应收质押物
        selector.add("cmorentity");
        selector.add("cmorentity.cm_pleg");
        selector.add("cmorentity.cm_pledgevalue");
        selector.add("cmorentity.cm_totalpledgevalue");
        selector.add("cmorentity.cm_amount");
        selector.add("cmorentity.cm_remarks");

        // 已获质押物
        selector.add("cpletgageentity");
        selector.add("cpletgageentity.cp_pleg");
        selector.add("cpletgageentity.cp_pledgevalue");
        selector.add("cpletgageentity.cp_totalpledgevalue");
        selector.add("cpletgageentity.cp_amount");
        selector.add("cpletgageentity.cp_remarks");

        // 收项额度
        selector.add("entry_guaranteeorg");
        selector.add("entry_guaranteeorg.a_guaranteetype");
        selector.add("entry_guaranteeorg.a_guaranteeorg");
        selector.add("entry_guaranteeorg.a_guaranteeorgtext");
        selector.add("entry_guaranteeorg.a_gamount");
        selector.add("entry_guaranteeorg.a_gratio");
        selector.add("entry_guaranteeorg.a_gdutyamount");
        selector.add("entry_guaranteeorg.a_guaranteequota");
        // 付项额度
        selector.add("entry_guaranteedorg");
        selector.add("entry_guaranteedorg.b_reguaranteetype");
        selector.add("entry_guaranteedorg.b_guaranteedorg");
        selector.add("entry_guaranteedorg.b_guaranteedorgtext");
        selector.add("entry_guaranteedorg.b_gamount");
        selector.add("entry_guaranteedorg.b_gratio");
        selector.add("entry_guaranteedorg.b_guaranteequota");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> guaranteeContractList = new ArrayList<>(dataEntities.length);

        for (DynamicObject apply : dataEntities) {
            // 变更申请才需处理
            if (GuaContractApplTypeEnum.isChangeApply(apply.getString("applytype"))) {

                // When isneedreg is false, countorguaway and the censureentity, cmorentity and
                // cpletgageentity entries are emptied on the application. This happens before
                // copyValue runs, so the copy reads the cleared state.
                boolean isNeedReg = apply.getBoolean("isneedreg");
                //不登记入账
                if (!isNeedReg) {
                    apply.set("countorguaway",null);
                    apply.getDynamicObjectCollection("censureentity").clear();
                    apply.getDynamicObjectCollection("cmorentity").clear();
                    apply.getDynamicObjectCollection("cpletgageentity").clear();
                }

                //回写变更申请单数据到担保合同
                DynamicObject guaContract = apply.getDynamicObject("guacontract");
                // Only the primary key of the guacontract reference is used. The contract is then
                // reloaded from gm_guaranteecontract by that key rather than using the reference
                // object.
                Long guaranteeContractId = (Long)guaContract.getPkValue();
                DynamicObject guaContractDo = TmcDataServiceHelper.loadSingle(guaranteeContractId, "gm_guaranteecontract");

                // History is recorded before copyValue, so it captures the contract as loaded,
                // before this application's values are applied; swapping the two calls would
                // record the already changed contract.
                saveHistory(guaContractDo, apply);
                // The loaded contract object is modified in place and collected, so the later
                // status update and save act on these same instances.
                GuaranteeHelper.copyValue(apply, guaContractDo, GuaranteeContractHelper.CHANGEFIELDS,GuaranteeContractHelper.CONTRACT_ENTRY_NAMES);
                guaranteeContractList.add(guaContractDo);
            }
        }
        // The status update and save run once for the whole batch, and a batch with no change
        // applications saves nothing.
        if (guaranteeContractList.size() > 0) {
            // 这里要处理担保合同的业务状态
            List<Long> contractIds = guaranteeContractList.stream().map(o->o.getLong("id")).collect(Collectors.toList());
            Set<Long> contractUseIds = GuaranteeHelper.getContractUseIds(contractIds);
            for (DynamicObject guarantee : guaranteeContractList) {
                // A contract whose id is in the returned set gets DOING, and any other gets
                // REGISTED. For example, with contracts 11 and 12 and a returned set {11},
                // contract 11 becomes DOING and contract 12 becomes REGISTED.
                String guaType = GuaConBizStatusEnum.DOING.getValue();
                if (!contractUseIds.contains(guarantee.getLong("id"))) {
                    guaType = GuaConBizStatusEnum.REGISTED.getValue();
                }
                guarantee.set("bizstatus", guaType);
            }
            // The contracts are saved together through the platform save operation on
            // gm_guaranteecontract with default options.
            TmcOperateServiceHelper.execOperate("save", "gm_guaranteecontract", guaranteeContractList.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    /**
     * 处理变更历史
     * */
    private void saveHistory(DynamicObject guaContract, DynamicObject apply){

        // The history is keyed to the application by its primary key, entity name and billno, with
        // an empty string, the literal GC, and the contract as loaded before the copy.
        BillChangeHistoryHelper.addChangeHistory((Long)apply.getPkValue(),
                apply.getDataEntityType().getName(),
                apply.getString("billno"),
                "",
                "GC",
                guaContract);
    }

}
