/*
 * Fills the debtor organization id and name on each guarantee usage record from the bill that
 * record came from. The upgrade entry opens a new transaction and calls dataUpgrade on
 * t_gm_guaranteeuse. For each record, dataUpgrade maps the source form id to an entity, reads that
 * bill's debtor org through QueryServiceHelper, and writes it back with a direct SQL update. Debt
 * register bills take the guaranteed org from t_gm_debtregister instead.
 */
package kd.tmc.gm.business.opservice.contract;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class GuaranteeUseUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(GuaranteeUseUpgradeService.class);
    /**
     * Any exception from dataUpgrade rolls back every record update made so far and is reported in
     * the result as a failure carrying its message.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try (TXHandle handle = TX.requiresNew()) {
            try {
                result.setLog("start upgrade guaranteeuse type and value");
                this.dataUpgrade("t_gm_guaranteeuse");
                result.setLog("end upgrade guaranteeuse type and value");
            } catch (Exception e) {
                handle.markRollback();
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
                logger.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Returns the number of records updated, or 0 when the table is empty. A record is skipped,
     * not failed, when its source type is empty, the bill query throws, or the bill or its org id
     * is missing. An exception from the update SQL propagates to the caller and rolls back the
     * whole transaction.
     */
    private int dataUpgrade(String tableName) {
        //查询所有担保占用记录的来源单据
        String applyQuerySql = "select fid, fgsrcbilltype, fgsrcbillid from " + tableName;
        try (DataSet guaranteeUseData = DB.queryDataSet("GuaranteeUseUpgradeService", DBRouteConst.TMC, applyQuerySql);
             DataSet guaranteeUseRows = guaranteeUseData.copy()) {
            if (guaranteeUseData.isEmpty()) {
                return 0;
            }
            int i = 0;
           List<String> upgradeIds = new ArrayList<>();
            for (Row guaranteeUseDatum : guaranteeUseRows) {
                String formId = guaranteeUseDatum.getString("fgsrcbilltype");
                if (EmptyUtil.isEmpty(formId)) {
                    continue;
                }
                String entityName = formId;
                // The enum maps a form id to its entity, and an unknown form id is used as the
                // entity name itself. ifm_loancontractbill is then forced to cfm_loancontractbill,
                // overriding whatever the enum returned.
                ProductTypeEnum productTypeEnum = ProductTypeEnum.getEnumByFormId(formId);
                if (productTypeEnum != null) {
                    entityName =  productTypeEnum.getEntity();
                }
                if("ifm_loancontractbill".equals(formId)){
                    entityName = "cfm_loancontractbill";
                }
                Long pkValue = guaranteeUseDatum.getLong("fgsrcbillid");
                // When the helper names no debtor field for the entity, org is used, and the query
                // reads that field's id and name.
                String orgPropName = GuaranteeUseHelper.getBizPropName(entityName, "debtor");
                orgPropName = orgPropName == null ? "org" : orgPropName;
                QFilter pkFilter = new QFilter("id", "=", pkValue);
                DynamicObject srcBillDO;
                try {
                    srcBillDO = QueryServiceHelper.queryOne(entityName, orgPropName + ".id," + orgPropName + ".name", pkFilter.toArray());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    continue;
                }
                // The bill must exist with a debtor org id even for debt registers, although for
                // them that org is not what gets written.
                if (EmptyUtil.isEmpty(srcBillDO) || EmptyUtil.isEmpty(srcBillDO.getLong(orgPropName + ".id"))) {
                    continue;
                }
                String updateSql = "update " + tableName + " set fgdebtorg = ?, fgdebtorgtext = ? where fid = ?";
                if ("gm_debt_register".equals(entityName)) {
                    // Debt registers write their guaranteed org and its text. A missing register
                    // row skips the record after both data sets are closed.
                    String debtQuerySql = "select freguaranteetype, fguaranteedorg, fguaranteedorgtext from t_gm_debtregister where fid = " + pkValue;
                    try (DataSet debtRegisterData = DB.queryDataSet("DebtRegisterService", DBRouteConst.TMC, debtQuerySql);
                         DataSet debtRegisterRows = debtRegisterData.copy()) {
                        if (debtRegisterData.isEmpty()) {
                            continue;
                        }
                        Row debtRegisterDatum = debtRegisterRows.next();
                        Object[] params = new Object[]{debtRegisterDatum.getLong("fguaranteedorg"), debtRegisterDatum.getString("fguaranteedorgtext"), guaranteeUseDatum.getLong("fid")};
                        DB.execute(DBRouteConst.TMC, updateSql, params);
                    }
                } else {
                    Object[] params = new Object[]{srcBillDO.getLong(orgPropName + ".id"), srcBillDO.getString(orgPropName + ".name"), guaranteeUseDatum.getLong("fid")};
                    DB.execute(DBRouteConst.TMC, updateSql, params);
                }
                // Ids are collected only for records actually updated, and are logged at info
                // level as one comma-joined list at the end.
                upgradeIds.add(guaranteeUseDatum.getString("fid"));
                i++;
            }
            logger.info("upgrade upgradeIds:{}",String.join(",", upgradeIds));
            return i;
        }
    }

}
