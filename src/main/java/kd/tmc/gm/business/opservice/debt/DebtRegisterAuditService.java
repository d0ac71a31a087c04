/*
 * On audit, sorts the selected debt registrations by change type and hands each group to
 * DebtRegisterUseHelper in one batch. Rows with no associated contract in gmbillno are ignored. A
 * row whose changetype equals DEBT_OCCUPY adds its primary key to an id list. Any other row
 * becomes a GuaranteeUseReturnBean. The id list goes to confirmGuaranteeUse first, then the beans
 * go to returnGuaranteeUse.
 */
package kd.tmc.gm.business.opservice.debt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.DebtChangeTypeEnum;
import kd.tmc.gm.common.helper.DebtRegisterUseHelper;

/**
 * @description 审核业务操作-处理
 */
public class DebtRegisterAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // process reads gmbillno, changetype, rootid and releaseamount, so they are added to the
        // inherited selector.
        List<String> sl = super.getSelector();
        sl.add("gmbillno"); // 所关联担保合同
        sl.add("changetype"); // 变更类型
        sl.add("rootid");
        sl.add("releaseamount");
        // 根据业务需要添加校验字段
        return sl;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 满足业务规则的
        List<Long> gUseList = new ArrayList<>(dataEntities.length);
        List<GuaranteeUseReturnBean> returnGuList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject contract = dataEntity.getDynamicObject("gmbillno");
            if (EmptyUtil.isEmpty(contract)) {
                continue;
            }
            // Any changetype other than DEBT_OCCUPY, including null, fails this equals check and
            // takes the return branch.
            if (DebtChangeTypeEnum.DEBT_OCCUPY.getValue().equals(dataEntity.getString("changetype"))) {
                gUseList.add((Long) dataEntity.getPkValue());
            } else {
                // 生成归还数据
                GuaranteeUseReturnBean returnBean = new GuaranteeUseReturnBean();
                // rootid identifies the bill being returned against, while the return bill is this
                // registration itself, given by its own primary key and entity name.
                returnBean.setBizBillId(dataEntity.getLong("rootid"));
                returnBean.setReturnBillId((Long)dataEntity.getPkValue());
                returnBean.setReturnBillType(dataEntity.getDataEntityType().getName());
                returnBean.setReturnAmount(dataEntity.getBigDecimal("releaseamount"));
                returnGuList.add(returnBean);
            }
        }
        // Each helper is called only when its list has entries, so a batch with no matching rows
        // makes no helper call.
        if (gUseList.size() > 0) {
            DebtRegisterUseHelper.confirmGuaranteeUse(gUseList);
        }
        if (returnGuList.size() > 0) {
            DebtRegisterUseHelper.returnGuaranteeUse(returnGuList);
        }
    }
}
