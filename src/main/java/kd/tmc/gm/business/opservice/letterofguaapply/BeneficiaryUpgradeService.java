/*
 * Copies each row's single beneficiary (type, id and text) from the two letter-of-guarantee tables
 * into t_gm_beneficiary_entry as entry sequence 1. Any fid that already has an entry row is
 * skipped, so a rerun does not insert duplicates. beforeExecuteSqlWithResult runs both table
 * migrations inside one new transaction, and any exception rolls back the work done for both
 * tables. For each table, dataUpgrade collects every fid and asks getEntryMap which of them
 * already have entries. It then allocates one entry id per missing row and inserts the rows one
 * statement at a time.
 */
package kd.tmc.gm.business.opservice.letterofguaapply;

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

// 保函受益人数据升级服务
// 迁移 收款人 到 收款人分录
public class BeneficiaryUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(BeneficiaryUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The level is set to "warning" up front and is never changed afterwards; only the catch
        // block touches the success flag.
        UpgradeResult result = new UpgradeResult();
        // 默认警告
        result.setEl("warning");
        // TX.requiresNew opens a transaction of its own, so the inserts for both tables commit
        // together or not at all.
        try (TXHandle h = TX.requiresNew()) {
            try {
                result.setLog("start upgrade beneficiary type and value");
                // 数据迁移开始
                // 处理 t_gm_letterofguaapply
                this.dataUpgrade("t_gm_letterofguaapply");
                // 处理 t_gm_letterofguarantee
                this.dataUpgrade("t_gm_letterofguarantee");

                result.setLog("end upgrade beneficiary type and value");
            } catch (Exception e) {
                // Rolling back here also undoes the inserts already made for the first table when
                // the second one fails. The exception is reported through the result instead of
                // being rethrown.
                h.markRollback();
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
                logger.error(e.getMessage(), e);
            }
        }
        return result;
    }


    private void dataUpgrade(String tableName) {
        String applyQuerySql = "select fid, fbeneficiarytype, fbeneficiaryid, ftextbeneficiary from " + tableName;
        // The query result is copied twice so it can be read in two passes: idRows collects the
        // fids and insertRows drives the inserts, while beneficiaryData itself is only used for
        // the emptiness check.
        try (DataSet beneficiaryData = DB.queryDataSet("BeneficiaryUpgradeService", DBRouteConst.TMC, applyQuerySql);
             DataSet idRows = beneficiaryData.copy(); DataSet insertRows = beneficiaryData.copy()) {

            // Returning on an empty table also keeps getEntryMap from being called with an empty
            // id list.
            if (beneficiaryData.isEmpty()) {
                return;
            }
            List<Long> existIds = new ArrayList<>();
            for (Row beneficiaryDatum : idRows) {
                existIds.add(beneficiaryDatum.getLong("fid"));
            }
            logger.info("existIds:{}", existIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
            Set<Long> fidEntrySet = this.getEntryMap(existIds);
            String insertSql = "insert into t_gm_beneficiary_entry(fid, fentryid, fseq, fbeneficiarytype, fbeneficiary, ftextbeneficiary) values (?, ?, ?, ?, ?, ?)";
            // One id is allocated per fid that has no entry yet. For example, 10 source rows with
            // 3 already migrated give 7 ids, which are consumed in order through i. This count
            // matches the loop only if each fid appears once in the table.
            long[] entryIds = DB.genLongIds("t_gm_beneficiary_entry", existIds.size() - fidEntrySet.size());
            int i = 0;
            List<String> upgradeIds = new ArrayList<>();
            for (Row beneficiaryDatum : insertRows) {
                if (fidEntrySet.contains(beneficiaryDatum.getLong("fid"))) {
                    continue;
                }
                // fseq is fixed at 1 because each source row carries exactly one beneficiary.
                // Type, id and text are copied unchanged.
                Object[] params = new Object[]{
                        beneficiaryDatum.getLong("fid"),
                        entryIds[i],
                        1,
                        beneficiaryDatum.getString("fbeneficiarytype"),
                        beneficiaryDatum.getLong("fbeneficiaryid"),
                        beneficiaryDatum.getString("ftextbeneficiary")
                };
    			upgradeIds.add(beneficiaryDatum.getString("fid"));
                DB.execute(DBRouteConst.TMC, insertSql, params);
                // i advances only when a row is inserted, so it never passes the number of ids
                // allocated above.
                i++;
            }
            logger.info("upgrade upgradeIds:{}", String.join(",", upgradeIds));
        }
    }

    /**
     * Returns the subset of ids that already appear as fid in t_gm_beneficiary_entry. The ids are
     * joined as plain numbers into a single IN clause, so the list must not be empty.
     */
    private Set<Long> getEntryMap(List<Long> ids) {
        String querySql = "select fid from t_gm_beneficiary_entry where fid in (%s)";
        StringJoiner sj = new StringJoiner(",");
        ids.forEach(v-> sj.add(v.toString()));
        try (DataSet beneficiaryDataSet = DB.queryDataSet("getEntryMap",DBRouteConst.TMC, String.format(querySql, sj.toString()));
             DataSet rows = beneficiaryDataSet.copy()) {
            Set<Long> fidSet = new HashSet<>();
            if (EmptyUtil.isEmpty(beneficiaryDataSet)) {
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
