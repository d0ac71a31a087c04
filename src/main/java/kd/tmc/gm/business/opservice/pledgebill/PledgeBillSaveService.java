/*
 * Saves pledge bills and keeps linked deposit records in step. For each bill it loads the stored
 * copy. If the stored pledge number was set and the new one is empty or different, the helper
 * collects deposits to roll back based on the old copy. The helper also collects deposits to
 * update from the new data. Import-sourced saves get extra handling, and then the two collected
 * lists are written.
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
 * <p>  抵押签订业务保存服务  </p>
 */
public class PledgeBillSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selectProperties = super.getSelector();
        selectProperties.add("realright");
        selectProperties.add("realrightpersonid");
        selectProperties.add("realrightpersontext");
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
            // A first save has no stored copy, so oldPledgeNo is null and no rollback happens. For
            // example, stored 1001 with new 1002 triggers a rollback for the stored copy, while
            // stored 1001 with new 1001 does not.
            Long oldPledgeNo = !EmptyUtil.isEmpty(oldData) && !EmptyUtil.isEmpty(oldData.getLong("pledgeno")) ? oldData.getLong("pledgeno"): null;
            Long newPledgeNo = data.getLong("pledgeno");
            // 编号有发生变更时，旧的保证金回退
            if (EmptyUtil.isNoEmpty(oldPledgeNo) && (EmptyUtil.isEmpty(newPledgeNo) || !newPledgeNo.equals(oldPledgeNo))) {
                PledgeBillHelper.getBackDepositBizStatus(oldData, backList);
            }
            PledgeBillHelper.getUpdateDepositBizStatus(data, list);
        }

        // 导入的数据单独处理
        Boolean isFromImport = getOperationVariable().containsKey("importtag_of_datasource");
        // The save counts as an import when either operation variable key is present; only whether
        // the key exists is checked, not its value.
        Boolean isFromImportType = getOperationVariable().containsKey("importtype");
        if (isFromImport || isFromImportType) {
            PledgeBillHelper.handlePledgeBillImport(dynamicObjects);
        }

        // 更新需回退的保证金
        if (!backList.isEmpty()) {
            SaveServiceHelper.update(backList.toArray(new DynamicObject[0]));
        }

        // Each list is written in its own update call and only when it is non-empty, with the
        // rollback batch written before this one.
        if (!list.isEmpty()) {
            SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
        }
    }
}
