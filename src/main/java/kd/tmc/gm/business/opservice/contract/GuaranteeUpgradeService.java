/*
 * Moves the single guarantor and guaranteed-party values stored on guarantee application and
 * guarantee contract header rows into separate guarantor and guaranteed entry tables.
 * beforeExecuteSqlWithResult runs the move for both header tables inside one new transaction. It
 * turns any failure into a rollback and an unsuccessful result instead of an exception.
 * dataUpgrade reads every header row and asks getEntryMap which headers already own an entry. It
 * then batch-inserts one entry per remaining header, so a second run adds nothing.
 */
package kd.tmc.gm.business.opservice.contract;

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
import kd.tmc.fbp.common.util.ListUtils;

/**
 * @Description 升级担保人、被担保人分录数据
 */
public class GuaranteeUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(GuaranteeUpgradeService.class);

    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result starts at warning level and stays successful unless the catch below flips it.
        result.setEl("warning");
        //在新事务中执行
        try (TXHandle handle = TX.requiresNew()) {
            try {
                result.setLog("start upgrade guarantee type and value");
                //升级担保申请单及担保合同
                dataUpgrade("t_gm_guaranteeapply");
                dataUpgrade("t_gm_guarcontract");
                result.setLog("end upgrade guarantee type and value");
            } catch (Exception e) {
                // Marks the transaction for rollback when the handle closes; the exception is
                // swallowed and reported only through the result and the log.
                handle.markRollback();
                //记录失败信息，不向外抛出
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
                logger.error(e.getMessage(),e);
            }
        }
        return result;
    }

    private void dataUpgrade(String tableName) {

        //查询单据的担保信息
        String applyQuerySql = "select fid, fguaranteetype, fguaranteeorgid, fguaranteeorgtext, freguaranteetype, "
                + "fguaranteedorgid, fguaranteedorgtext, famount "
                + "from " + tableName;
        // The query is read in several passes, and each loop below walks its own copy rather than
        // a shared row iterator.
        try (DataSet guaranteeData = DB.queryDataSet("GuaranteeUpgradeService", DBRouteConst.TMC, applyQuerySql);
             DataSet rows = guaranteeData.copy(); DataSet guarantorRows = guaranteeData.copy(); DataSet guaranteedRows = guaranteeData.copy()) {
            // With no header rows there is nothing to move, which also keeps getEntryMap from
            // building an empty IN list.
            if (guaranteeData.isEmpty()) {
                return;
            }

            List<Long> existIds = new ArrayList<>();
            for (Row guaranteeDatum : rows) {
                existIds.add(guaranteeDatum.getLong("fid"));
            }

            logger.info("existIds:{}", existIds.stream().map(String::valueOf).collect(Collectors.joining(",")));

            //查询子单据，避免重复添加
            Set<Long> fidEntrySet = getEntryMap(existIds, "select fid from t_gm_guarantee_entry where fid in (%s)");
            // Counts only headers still lacking an entry, since the returned fids all come from
            // existIds. For example, 5 headers with 2 already upgraded give 3 new ids, consumed by
            // i as 0, 1 and 2.
            int size = existIds.size() - fidEntrySet.size();
            long[] entryIds = DB.genLongIds("t_gm_guarantee_entry", size);
            int i = 0;
            List<String> upgradeIds = new ArrayList<>();

            //添加担保人
            List<Object[]> paramList = new ArrayList<>();
            for (Row guaranteeDatum : guarantorRows) {
                if (fidEntrySet.contains(guaranteeDatum.getLong("fid"))) {
                    continue;
                }
                // Each header yields exactly one entry with sequence 1, ratio 100 and the header's
                // full amount as the entry amount.
                Object[] params = new Object[]{
                        guaranteeDatum.getLong("fid"),
                        entryIds[i],
                        1,
                        guaranteeDatum.getString("fguaranteetype"),
                        guaranteeDatum.getLong("fguaranteeorgid"),
                        guaranteeDatum.getString("fguaranteeorgtext"),
                        100,
                        guaranteeDatum.getBigDecimal("famount")
                };
                paramList.add(params);
                // Collects fids for the final log only; a header upgraded in both passes is listed
                // twice.
                upgradeIds.add(guaranteeDatum.getString("fid"));
                i++;
            }

            if (!paramList.isEmpty()) {
                // Inserts run in batches of at most 1000 rows, so 2500 pending entries take three
                // executeBatch calls.
                List<List<Object[]>> paramSplitList = ListUtils.splitList(paramList, 1000L);
                for (List<Object[]> paramSplit : paramSplitList) {
                    DB.executeBatch(DBRouteConst.TMC,
                            "insert into t_gm_guarantee_entry("
                                    + "fid, fentryid, fseq, fguaranteetype, fguaranteeorgid, "
                                    + "fguaranteeorgtext, fgratio, fgamount) "
                                    + "values (?, ?, ?, ?, ?, ?, ?, ?)",
                            paramSplit);
                }
            }

            //查询子单据，避免重复添加
            fidEntrySet = getEntryMap(existIds, "select fid from t_gm_guaranteed_entry where fid in (%s)");
            size = existIds.size() - fidEntrySet.size();
            entryIds = DB.genLongIds("t_gm_guaranteed_entry", size);
            i = 0;

            //添加被担保人
            paramList = new ArrayList<>();
            for (Row guaranteedDatum : guaranteedRows) {
                if (fidEntrySet.contains(guaranteedDatum.getLong("fid"))) {
                    continue;
                }
                // The guaranteed entry takes its type from freguaranteetype and its party from the
                // guaranteed org columns, with the same fixed sequence, ratio and amount as above.
                Object[] params = new Object[]{
                        guaranteedDatum.getLong("fid"),
                        entryIds[i],
                        1,
                        guaranteedDatum.getString("freguaranteetype"),
                        guaranteedDatum.getLong("fguaranteedorgid"),
                        guaranteedDatum.getString("fguaranteedorgtext"),
                        100,
                        guaranteedDatum.getBigDecimal("famount")
                };
                paramList.add(params);
                upgradeIds.add(guaranteedDatum.getString("fid"));
                i++;
            }

            if (!paramList.isEmpty()) {
                List<List<Object[]>> paramSplitList = ListUtils.splitList(paramList, 1000L);
                for (List<Object[]> paramSplit : paramSplitList) {
                    DB.executeBatch(DBRouteConst.TMC,
                            "insert into t_gm_guaranteed_entry("
                                    + "fid, fentryid, fseq, freguaranteetype, fguaranteedorgid, "
                                    + "fguaranteedorgtext, fgratio, fgamount) "
                                    + "values (?, ?, ?, ?, ?, ?, ?, ?)",
                            paramSplit);
                }
            }
            logger.info("upgrade upgradeIds:{}", String.join(",", upgradeIds));
        }

    }

    /**
     * Returns the distinct fids that the given query finds, so a header with several entry rows
     * counts once. The query must hold one %s, which is filled with the ids joined by commas.
     */
    private Set<Long> getEntryMap(List<Long> ids, String querySql) {
        StringJoiner sj = new StringJoiner(",");
        ids.forEach(v -> sj.add(v.toString()));

        // The ids are numeric Longs written straight into the IN clause. The caller guarantees at
        // least one id, so the list is never empty.
        try (DataSet entryDataSet = DB.queryDataSet("getEntryMap", DBRouteConst.TMC, String.format(querySql, sj.toString()));
             DataSet rows = entryDataSet.copy()) {
            Set<Long> fidSet = new HashSet<>();

            // An empty result yields an empty set, meaning every header still needs an entry.
            if (EmptyUtil.isEmpty(entryDataSet)) {
                return fidSet;
            }
            for (Row row : rows) {
                Long fid = row.getLong("fid");
                fidSet.add(fid);
            }

            return fidSet;
        }
    }

}
