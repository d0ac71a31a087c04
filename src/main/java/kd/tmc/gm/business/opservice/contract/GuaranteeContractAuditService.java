/*
 * Sets a guarantee contract's business status on audit, and strips counter-guarantee data from
 * contracts that need no registration. getSelector names the fields the operation loads, covering
 * every field that process reads or writes.
 */
package kd.tmc.gm.business.opservice.contract;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;

/**
 * @Description 保证合同-审核service
 */
public class GuaranteeContractAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sl = new ArrayList<>(10);
        sl.add("isneedreg");
        sl.add("countorguaway");
        sl.add("bizstatus");
        sl.add("sourcebillid");
        sl.add("oldbizstatus");
        sl.add("entry");
        sl.add("censureentity");
        sl.add("cmorentity");
        sl.add("cpletgageentity");
        return sl;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // 保证合同状态
        for (DynamicObject dataEntity : dataEntities) {
            if (EmptyUtil.isNoEmpty(dataEntity.get("sourcebillid"))) {
                //有来源单据时沿用原业务状态，已关闭的改为已登记
                String oldStatus = dataEntity.getString("oldbizstatus");
                // A source-linked contract keeps its old status, except that a closed one becomes
                // registered again.
                dataEntity.set("bizstatus", GuaConBizStatusEnum.CLOSED.getValue().equals(oldStatus) ? GuaConBizStatusEnum.REGISTED.getValue() : oldStatus);
            } else {
                // Contracts with no source bill always end up registered.
                dataEntity.set("bizstatus", GuaConBizStatusEnum.REGISTED.getValue());
            }

            //如果不需要登记，清空反担保方式及相关分录
            boolean isNeedReg = dataEntity.getBoolean("isneedreg");
            // Clears the counter-guarantee way and empties its three detail collections in place,
            // so a contract that skips registration carries none of them.
            if (!isNeedReg) {
                dataEntity.set("countorguaway", null);
                dataEntity.getDynamicObjectCollection("censureentity").clear();
                dataEntity.getDynamicObjectCollection("cmorentity").clear();
                dataEntity.getDynamicObjectCollection("cpletgageentity").clear();
            }
        }
    }
}
