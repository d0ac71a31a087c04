/*
 * Upgrade hook that copies each guarantee quota header row into a single entry row of the entry
 * table, working inside a new transaction. dataUpgrade reads every header row and asks getEntryMap
 * which header ids already have entries. It preallocates one entry id per header without entries.
 * It then inserts those rows with the header's type, guaranteed org and total amount. Any
 * exception marks the transaction for rollback and reports failure with the exception's message.
 */
package kd.tmc.gm.business.opservice.quota;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>保证额度升级脚本</p>.
 */
public class GuaranteeQuotaUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(GuaranteeQuotaUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set to warning up front; only the catch branch sets success to false and
        // records the error text.
        result.setEl("warning");

        try(TXHandle handle = TX.requiresNew()){
            try {
                result.setLog("start upgrade guaranteequota type and value");
                dataUpgrade("t_gm_guaranteequota");
                result.setLog("end upgrade guaranteequota type and value");
            } catch (Exception e){
                // Marks the new transaction for rollback so that work done under this handle is
                // not committed when the handle closes.
                handle.markRollback();
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
                logger.error(e.getMessage(), e);
            }
        }
        return result;
    }
    /**
     * upgrade data
     */
    private void dataUpgrade(String tableName) {
        String applyQuerySql = "select fid, freguaranteetype, fguaranteedorgid, fguaranteedorgtext, ftotalamount from " + tableName;
        // The query result is copied twice so that each copy is iterated once: one gathers the ids
        // and the other drives the inserts.
        try (DataSet guaranteeQuotaData = DB.queryDataSet("GuaranteeQuotaUpgradeService", DBRouteConst.TMC, applyQuerySql);
             DataSet idRows = guaranteeQuotaData.copy(); DataSet insertRows = guaranteeQuotaData.copy()) {
            // With no header rows there is nothing to copy, and returning here also keeps
            // getEntryMap from building an empty IN list.
            if (guaranteeQuotaData.isEmpty()) {
                return;
            }
            List<Long> existIds = new ArrayList<>();
            for (Row guaranteeQuotaDatum : idRows) {
                existIds.add(guaranteeQuotaDatum.getLong("fid"));
            }
            logger.info("existIds:{}", existIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
            Set<Long> fidEntrySet = getEntryMap(existIds);
            String insertSql = "insert into t_gm_reguaquota_entry(fid, fentryid, fseq, freguaranteetype, fguaranteedorgid, fguaranteedorgtext, flimitamount) values (?, ?, ?, ?, ?, ?, ?)";
            // One id is requested per header that still lacks an entry. For example, 10 headers of
            // which 3 already have entries gives 7 ids, and i advances only for rows actually
            // inserted.
            long[] entryIds = DB.genLongIds("t_gm_reguaquota_entry", existIds.size() - fidEntrySet.size());
            int i = 0;
            List<String> upgradeIds = new ArrayList<>();
            for (Row guaranteeQuotaDatum : insertRows) {
                if (fidEntrySet.contains(guaranteeQuotaDatum.getLong("fid"))) {
                    continue;
                }
                // Each new entry gets sequence 1 and takes the header's total amount as its limit
                // amount.
                Object[] params = {guaranteeQuotaDatum.getLong("fid"), entryIds[i], 1, guaranteeQuotaDatum.getString("freguaranteetype"),
                        guaranteeQuotaDatum.getLong("fguaranteedorgid"), guaranteeQuotaDatum.getString("fguaranteedorgtext"), guaranteeQuotaDatum.getBigDecimal("ftotalamount")};
                upgradeIds.add(guaranteeQuotaDatum.getString("fid"));
                DB.execute(DBRouteConst.TMC, insertSql, params);
                i++;
            }
            logger.info("upgrade upgradeIds:{}", String.join(",", upgradeIds));
        }
    }

    private Set<Long> getEntryMap(List<Long> ids) {
        //查询已存在分录的id
        String querySql = "select fid from t_gm_reguaquota_entry where fid in (%s)";
        // Ids are joined as plain numbers into the IN clause; dataUpgrade only calls this with at
        // least one id.
        StringJoiner sj = new StringJoiner(",");
        ids.forEach(v->sj.add(v.toString()));
        try (DataSet entryDataSet = DB.queryDataSet("getEntryMap", DBRouteConst.TMC, String.format(querySql,sj.toString()))) {
            Set<Long> fidSet = new HashSet<>();
            // An empty result gives an empty set, which means every header row gets a new entry.
            if(EmptyUtil.isEmpty(entryDataSet)){
                return fidSet;
            }
            for(Row row : entryDataSet){
                Long fid = row.getLong("fid");
                fidSet.add(fid);
            }
            return fidSet;
        }
    }

}
