/*
 * Submits pledge bills using the same deposit bookkeeping as saving. Each bill is compared with
 * its stored copy. Deposits tied to a stored pledge number that was cleared or changed are
 * collected for rollback, and deposits for the current data are collected for update. Both batches
 * are written afterwards, rollbacks first. Unlike the save service, no import-specific handling
 * runs here.
 */
package kd.tmc.gm.business.opservice.pledgebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.helper.PledgeBillHelper;

/**
 * <p>  抵押签订业务提交服务  </p>
 */
public class PledgeBillSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selectProperties = super.getSelector();
        selectProperties.add("pledgetypeid");
        selectProperties.add("pledgeno");
        return selectProperties;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        List<DynamicObject> backList = new ArrayList<>();
        List<DynamicObject> list = new ArrayList<>();

        for (DynamicObject data : dynamicObjects) {
            QFilter qFilter = new QFilter("id", "=", data.getPkValue());
            DynamicObject oldData = TmcDataServiceHelper.loadSingle(data.getDataEntityType().getName(), qFilter.toArray());
            // oldPledgeNo stays null when there is no stored copy or its pledge number is empty,
            // which skips rollback. A change from 1001 to 1002, or from 1001 to empty, triggers
            // it.
            Long oldPledgeNo = !EmptyUtil.isEmpty(oldData) && !EmptyUtil.isEmpty(oldData.getLong("pledgeno")) ? oldData.getLong("pledgeno"): null;
            Long newPledgeNo = data.getLong("pledgeno");
            // 编号有发生变更时，旧的保证金回退
            if (EmptyUtil.isNoEmpty(oldPledgeNo) && (EmptyUtil.isEmpty(newPledgeNo) || !newPledgeNo.equals(oldPledgeNo))) {
                PledgeBillHelper.getBackDepositBizStatus(oldData, backList);
            }
            // 收集需更新的保证金
            PledgeBillHelper.getUpdateDepositBizStatus(data, list);
        }

        // 更新需回退的保证金
        if (!backList.isEmpty()) {
            // Both lists are skipped when empty, so a submit that touches no deposits issues no
            // update calls.
            SaveServiceHelper.update(backList.toArray(new DynamicObject[0]));
        }

        if (!list.isEmpty()) {
            SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
        }
    }
}
