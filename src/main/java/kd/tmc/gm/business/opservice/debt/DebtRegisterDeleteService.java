/*
 * On delete, collects the primary keys of debt registrations that have an associated contract and
 * a DEBT_OCCUPY change type. It passes them in one call to
 * DebtRegisterUseHelper.deleteGuaranteeUse, and rows with any other change type are skipped.
 */
package kd.tmc.gm.business.opservice.debt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.DebtChangeTypeEnum;
import kd.tmc.gm.common.helper.DebtRegisterUseHelper;

/**
 * @description 删除业务操作-处理
 */
public class DebtRegisterDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sl = super.getSelector();
        sl.add("gmbillno"); // 所关联担保合同
        sl.add("changetype"); // 变更类型
        // 根据业务需要添加校验字段
        return sl;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 满足业务规则的
        List<Long> gUseList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject contract = dataEntity.getDynamicObject("gmbillno");
            // A row is kept only when both conditions hold, so a null changetype also fails the
            // equals check and the row is skipped.
            if (EmptyUtil.isEmpty(contract) || !DebtChangeTypeEnum.DEBT_OCCUPY.getValue().equals(dataEntity.getString("changetype"))) {
                continue;
            }
            gUseList.add((Long) dataEntity.getPkValue());
        }
        // No helper call is made when no row qualifies.
        if (gUseList.size() > 0) {
            DebtRegisterUseHelper.deleteGuaranteeUse(gUseList);
        }
    }
}
