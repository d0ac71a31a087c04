/*
 * Fills the creditor on guarantee usage records (t_gm_guaranteeuse) that loan contracts, loan
 * bills and bond bills took from a guarantee contract, and splits a record into one per bank or
 * investor. The upgrade entry point opens a new transaction and calls dataUpgradeLoanContract.
 * That method first gathers bank and investor rows linked through a credit limit's guarantee
 * usage, plus the amount rule per contract and the bank names. It then hands each row to an
 * updateGcSql overload. Last, it copies the creditor from the contract or bill header onto records
 * still without one.
 */
package kd.tmc.gm.business.opservice.contract;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.constant.DBRouteConst;

public class GuaranteeUseBankUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(GuaranteeUseBankUpgradeService.class);
    /**
     * Runs before the upgrade SQL file, with the whole data change in its own new transaction. Any
     * exception marks that transaction for rollback, so no partial update stays. The exception is
     * reported through the result's error info, a false success flag and the error log. The
     * result's level is set to warning before anything runs.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try (TXHandle handle = TX.requiresNew()) {
            try {
                result.setLog("start upgrade guaranteeusebank type and value");
                this.dataUpgradeLoanContract();
                result.setLog("end upgrade guaranteeusebank type and value");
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
     * The steps run in a fixed order: bank and bond rows are claimed or split per creditor first,
     * then the header-level creditor copy fills whatever is still blank. Every update here only
     * touches records whose creditor type and id are blank, so the copy cannot overwrite a
     * creditor set by the split. Returns 1 on every path that does not throw.
     */
    private int dataUpgradeLoanContract() {
        // Each row pairs a loan contract or loan bill bank line (tclb, whose fid is the usage
        // record's source bill id) with a usage record tgg1 of that bill that still has no
        // creditor. The link runs through a usage record tgg of the bank line's credit limit on
        // the same guarantee contract, and fgratio comes from that credit limit usage, not from
        // the bill's own record.
        String slGcQuerySql = "select tgg1.fid as fgcid,tclb.fid,tgg.fguaranteecontractid,tgg.fgratio,tclb.fbankrole,tclb.ffinorginfoid,tclb.fcreditlimitid,tclb.fshareamount,tclb.floanamount from t_gm_guaranteeuse tgg,t_cfm_loancontractbill_ba tclb,t_gm_guaranteeuse tgg1 where tgg.fgsrcbillid=tclb.fcreditlimitid and tgg.fgsrcbilltype='cfm_creditlimit' and tgg1.fgsrcbillid=tclb.fid and tgg1.fgsrcbilltype in ('cfm_loancontract_bl_l','cfm_loancontractbill','cfm_loanbill_b_l','cfm_loanbill')  and tgg1.fguaranteecontractid=tgg.fguaranteecontractid and (tgg1.fgcreditortype is null or tgg1.fgcreditortype = ' ') and (tgg1.fgcreditorid is null or tgg1.fgcreditorid=0)";
        DataSet slGcData = DB.queryDataSet("GuaranteeUseBankUpgradeService", DBRouteConst.TMC, slGcQuerySql);
        Map<Long, List<Row>> slGcMap = new HashMap<>();
        Set<Long> finOrgInfoIdSet = new HashSet<>();
        // The emptiness check reads the original data set while the loop walks a copy, and the
        // resource block closes both. Rows are grouped by bill id, so a bill with two banks on one
        // guarantee contract gets a list of two rows. Each bank's financial organization id is
        // kept for the name lookup.
        try (slGcData; DataSet slGcRows = slGcData.copy()) {
            if (!slGcData.isEmpty()) {
                for (Row slGcDatum : slGcRows) {
                    Long fid = slGcDatum.getLong("fid");
                    List<Row> listTemp = slGcMap.get(fid);
                    if (listTemp == null) {
                        listTemp = new ArrayList<>();
                    }
                    listTemp.add(slGcDatum);
                    slGcMap.put(fid, listTemp);
                    finOrgInfoIdSet.add(slGcDatum.getLong("ffinorginfoid"));
                }
            }
        }
        // Same pairing for bond bills. Here the creditor is the investor line of
        // t_cfm_loanbill_bond_vr, with its own type, id, name and invest amount, so no name lookup
        // is needed.
        String bondGcQuerySql = "select tgg1.fid as fgcid,tclbv.fid,tgg.fguaranteecontractid,tgg.fgratio,tclbv.finvestortype,tclbv.finvestorid,tclbv.finvestorname,tclbv.fcreditlimitid,tclbv.finvestamount from t_gm_guaranteeuse tgg,t_cfm_loanbill_bond_vr tclbv,t_gm_guaranteeuse tgg1 where tgg.fgsrcbillid=tclbv.fcreditlimitid and tgg.fgsrcbilltype='cfm_creditlimit' and tgg1.fgsrcbillid=tclbv.fid and tgg1.fgsrcbilltype in ('cfm_loancontract_bo','cfm_loanbill_bond') and tgg1.fguaranteecontractid=tgg.fguaranteecontractid and (tgg1.fgcreditortype is null or tgg1.fgcreditortype = ' ') and (tgg1.fgcreditorid is null or tgg1.fgcreditorid=0)";
        DataSet bondGcData = DB.queryDataSet("GuaranteeUseBankUpgradeService", DBRouteConst.TMC, bondGcQuerySql);
        Map<Long, List<Row>> bondGcMap = new HashMap<>();
        try (bondGcData; DataSet bondGcRows = bondGcData.copy()) {
            if (!bondGcData.isEmpty()) {
                for (Row bondGcDatum : bondGcRows) {
                    Long fid = bondGcDatum.getLong("fid");
                    List<Row> listTemp = bondGcMap.get(fid);
                    if (listTemp == null) {
                        listTemp = new ArrayList<>();
                    }
                    listTemp.add(bondGcDatum);
                    bondGcMap.put(fid, listTemp);
                }
            }
        }
        // Reads every loan contract bill, not only those found above, with its flags. The left
        // joins keep contracts that have no f row or no product factory, and their flags then read
        // as null.
        String factoryQuerySql = "select tcle.fid,tclf.fissyncdraw,tcp.fisloancommit from t_cfm_loancontractbill_e tcle left join t_cfm_loancontractbill_f tclf on tcle.fid=tclf.fid left join t_cfm_productfactory tcp on tcle.fproductfactoryid=tcp.fid";
        DataSet factoryData = DB.queryDataSet("GuaranteeUseBankUpgradeService", DBRouteConst.TMC, factoryQuerySql);
        Map<Long, Boolean> factoryMap = new HashMap<>();
        try (factoryData; DataSet factoryRows = factoryData.copy()) {
            if (!factoryData.isEmpty()) {
                for (Row factoryDatum : factoryRows) {
                    // A null fisloancommit counts as false. The map value is true only when
                    // fissyncdraw is true and fisloancommit is not. For example, fissyncdraw true
                    // with fisloancommit false gives true, while fisloancommit true gives false
                    // whatever fissyncdraw holds.
                    boolean isContractOccupy = factoryDatum.getBoolean("fisloancommit") != null && factoryDatum.getBoolean("fisloancommit");
                    boolean isLoanAmount = Boolean.TRUE.equals(factoryDatum.getBoolean("fissyncdraw")) && !isContractOccupy;
                    factoryMap.put(factoryDatum.getLong("fid"), isLoanAmount);
                }
            }
        }
        // 查询金融机构名称
        DynamicObjectCollection finOrgCol = QueryServiceHelper.query("bd_finorginfo", "id,name", new QFilter[]{new QFilter("id", "in", finOrgInfoIdSet)});
        Map<Long,String> finOrgDsMap = new HashMap<>();
        for (DynamicObject finOrgInfo : finOrgCol) {
            finOrgDsMap.put(finOrgInfo.getLong("id"), finOrgInfo.getString("name"));
        }
        // 按合同的银行信息更新或新增担保占用记录
        for (Map.Entry<Long, List<Row>> entry : slGcMap.entrySet()) {
            Long fid = entry.getKey();
            // Rows of one bill are handled in query order, and that order matters. The first bank
            // takes over the blank usage record, so later banks on the same guarantee contract no
            // longer match it and each get a copied record in updateGcSql.
            for (Row slGcDatum : entry.getValue()) {
                // Picks the amount base per bank row: true in factoryMap picks the bank's loan
                // amount, while false or no entry for the bill picks its share amount.
                BigDecimal bizAmount = factoryMap.get(fid) != null && factoryMap.get(fid)
                        ? slGcDatum.getBigDecimal("floanamount") : slGcDatum.getBigDecimal("fshareamount");
                updateGcSql(slGcDatum, bizAmount, fid, finOrgDsMap.get(slGcDatum.getLong("ffinorginfoid")));
            }
        }
        // Bond rows go through the same claim-or-copy logic, with the investor as creditor and the
        // invest amount as base.
        for (Map.Entry<Long, List<Row>> entry : bondGcMap.entrySet()) {
            Long fid = entry.getKey();
            for (Row bondGcDatum : entry.getValue()) {
                updateGcSql(bondGcDatum, fid);
            }
        }
        // 从借款合同和借款单同步债权人信息到担保占用记录
        String loanContractQuerySql = "select tcle.fid,tcle.fcreditortype,tcle.fcreditorid,tcle.ftextcreditor from t_cfm_loancontractbill_e tcle,t_gm_guaranteeuse tgg where tcle.fid=tgg.fgsrcbillid and tcle.fcreditortype is not null and tcle.fcreditortype != ' ' and tcle.fcreditorid is not null and tcle.fcreditorid != 0 and (tgg.fgcreditortype is null or tgg.fgcreditortype = ' ') and (tgg.fgcreditorid is null or tgg.fgcreditorid=0)";
        DataSet loanContractData = DB.queryDataSet("GuaranteeUseBankUpgradeService", DBRouteConst.TMC, loanContractQuerySql);
        try (loanContractData; DataSet loanContractRows = loanContractData.copy()) {
            if (!loanContractData.isEmpty()) {
                List<Object[]> paramList = new ArrayList<>(100);
                for (Row loanContractDatum : loanContractRows) {
                    // Parameters follow the update's placeholders: type, id, text, then source
                    // bill id. A bill with several blank usage records yields several identical
                    // rows; the first update fills all of that bill's blank records and the rest
                    // match nothing.
                    Object[] params = new Object[]{loanContractDatum.getString("fcreditortype"),loanContractDatum.getLong("fcreditorid"),loanContractDatum.getString("ftextcreditor"),loanContractDatum.getLong("fid")};
                    paramList.add(params);
                }
                if(!paramList.isEmpty()){
                    DB.executeBatch(DBRouteConst.TMC, "update t_gm_guaranteeuse set fgcreditortype=?,fgcreditorid=?,fgcreditortext=? where fgsrcbillid=? and (fgcreditortype is null or fgcreditortype = ' ') and (fgcreditorid is null or fgcreditorid=0)", paramList);

                }

            }
        }
        // Same copy for loan bill headers from t_cfm_loanbill_e, run after the contract copy and
        // under the same blank-creditor condition.
        String loanQuerySql = "select tcle.fid,tcle.fcreditortype,tcle.fcreditorid,tcle.ftextcreditor from t_cfm_loanbill_e tcle,t_gm_guaranteeuse tgg where tcle.fid=tgg.fgsrcbillid and tcle.fcreditortype is not null and tcle.fcreditortype != ' ' and tcle.fcreditorid is not null and tcle.fcreditorid != 0 and (tgg.fgcreditortype is null or tgg.fgcreditortype = ' ') and (tgg.fgcreditorid is null or tgg.fgcreditorid=0)";
        DataSet loanData = DB.queryDataSet("GuaranteeUseBankUpgradeService", DBRouteConst.TMC, loanQuerySql);
        try (loanData; DataSet loanRows = loanData.copy()) {
            if (!loanData.isEmpty()) {
                List<Object[]> paramList = new ArrayList<>(100);
                for (Row loanDatum : loanRows) {
                    Object[] params = new Object[]{loanDatum.getString("fcreditortype"),loanDatum.getLong("fcreditorid"),loanDatum.getString("ftextcreditor"),loanDatum.getLong("fid")};
                    paramList.add(params);
                }
                if(!paramList.isEmpty()){
                    DB.executeBatch(DBRouteConst.TMC, "update t_gm_guaranteeuse set fgcreditortype=?,fgcreditorid=?,fgcreditortext=? where fgsrcbillid=? and (fgcreditortype is null or fgcreditortype = ' ') and (fgcreditorid is null or fgcreditorid=0)", paramList);
                }
            }
        }
        return 1;
    }

    /**
     * Claims or copies one usage record of a loan contract or loan bill for one bank line, with
     * the bank role and financial organization as creditor. gAmount is bizAmount times fgratio
     * divided by Constants.ONE_HUNDRED; with that constant at 100, a share amount of 1,000,000 and
     * a ratio of 60 give 600,000. A null amount or ratio throws NullPointerException, which the
     * caller's catch turns into a rollback of the whole upgrade.
     */
    private void updateGcSql(Row gcRow, BigDecimal bizAmount, Long fid, String creditorText) {
        String creditorType = gcRow.getString("fbankrole");
        Long creditorId = gcRow.getLong("ffinorginfoid");
        Long guaranteeContractId = gcRow.getLong("fguaranteecontractid");
        BigDecimal gRatio = gcRow.getBigDecimal("fgratio");
        BigDecimal gAmount = bizAmount.multiply(gRatio).divide(Constants.ONE_HUNDRED);
        // Looks for a loan usage record of this bill and guarantee contract that is still blank or
        // already belongs to this same bank. A bank that already owns a record therefore updates
        // it instead of adding another.
        String gcQuerySql = "select fid from t_gm_guaranteeuse where fgsrcbilltype in ('cfm_loancontract_bl_l','cfm_loancontractbill','cfm_loanbill_b_l','cfm_loanbill') and fgsrcbillid="+fid +" and fguaranteecontractid="+guaranteeContractId+" and (fgcreditortype is null or fgcreditortype = ' ' or fgcreditortype = ?) and (fgcreditorid is null or fgcreditorid = 0 or fgcreditorid = "+creditorId+")";
        DataSet gcData = DB.queryDataSet("GuaranteeUseBankUpgradeService", DBRouteConst.TMC, gcQuerySql, new Object[]{creditorType});
        try (gcData; DataSet gcRows = gcData.copy()) {
            if(!gcData.isEmpty()){
                // Only the first matching record is updated. All three amount columns receive
                // gAmount, and the source amount becomes bizAmount.
                Row gcDatum = gcRows.next();
                Object[] params = new Object[]{gRatio, gAmount, gAmount, gAmount, bizAmount, creditorType, creditorId, creditorText, gcDatum.getLong("fid")};
                DB.execute(DBRouteConst.TMC, "update t_gm_guaranteeuse set fgratio=?, fgamount=?, fgdebtamount=?, fgdebtbalance=?, fgsrcbillbizamount=?, fgcreditortype=?, fgcreditorid=?, fgcreditortext=? where fid=?", params);
            }else{
                // No matching record means another bank of the same bill already took it. Any loan
                // usage record of this bill and guarantee contract then serves as a template for a
                // new record. The new record keeps the template's status, currency, party, rate,
                // bill number and debtor org, but carries this bank's ratio, amounts and creditor.
                // With no template row, nothing is inserted.
                String querySql = "select fid,fgsrcbilltype,fgsrcbillid,fguaranteecontractid,fbillstatus,fgamount,fgratio,fgdebtbalance,fgdebtamount,fgdebtcurrency,fgcparty,fgexchrate,fgsrcbillno,fgsrcbillbizamount,fgdebtorg,fgdebtorgtext from t_gm_guaranteeuse where fgsrcbilltype in ('cfm_loancontract_bl_l','cfm_loancontractbill','cfm_loanbill_b_l','cfm_loanbill') and fgsrcbillid="+fid+" and fguaranteecontractid="+guaranteeContractId;
                DataSet queryData = DB.queryDataSet("GuaranteeUseBankUpgradeService", DBRouteConst.TMC, querySql);
                Long id = DB.genLongId("t_gm_guaranteeuse");
                try (queryData; DataSet queryRows = queryData.copy()) {
                    if(queryData.isEmpty()){
                        return;
                    }
                    Row queryDatum = queryRows.next();
                    String insertSql = "insert into t_gm_guaranteeuse(fid,fgsrcbilltype,fgsrcbillid,fguaranteecontractid,fbillstatus,fgamount,fgratio,fgdebtbalance,fgdebtamount,fgdebtcurrency,fgcparty,fgexchrate,fgsrcbillno,fgsrcbillbizamount,fgdebtorg,fgdebtorgtext,fgcreditortype,fgcreditorid,fgcreditortext) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
                    Object[]  params = new Object[]{id, queryDatum.getString("fgsrcbilltype"), fid, guaranteeContractId,queryDatum.getString("fbillstatus"),gAmount,gRatio,gAmount,gAmount,queryDatum.getLong("fgdebtcurrency"),queryDatum.getString("fgcparty"),queryDatum.getBigDecimal("fgexchrate"),queryDatum.getString("fgsrcbillno"),bizAmount,queryDatum.getLong("fgdebtorg"),queryDatum.getString("fgdebtorgtext"),creditorType,creditorId,creditorText};
                    DB.execute(DBRouteConst.TMC, insertSql, params);
                }
            }
        }
    }

    /**
     * Bond counterpart of the method above. The creditor is the investor's type, id and name, and
     * the amount base is the invest amount. The usage records looked up and copied are limited to
     * the bond source types, and the claim-or-copy steps are otherwise the same.
     */
    private void updateGcSql(Row gcRow, Long fid) {
        String creditorType = gcRow.getString("finvestortype");
        Long creditorId = gcRow.getLong("finvestorid");
        BigDecimal bizAmount = gcRow.getBigDecimal("finvestamount");
        String creditorText = gcRow.getString("finvestorname");
        Long guaranteeContractId = gcRow.getLong("fguaranteecontractid");
        BigDecimal gRatio = gcRow.getBigDecimal("fgratio");
        BigDecimal gAmount = bizAmount.multiply(gRatio).divide(Constants.ONE_HUNDRED);
        // Matches a bond usage record of this bill and guarantee contract that is still blank or
        // already this investor's.
        String gcQuerySql = "select fid from t_gm_guaranteeuse where fgsrcbilltype in ('cfm_loancontract_bo','cfm_loanbill_bond') and fgsrcbillid = "+fid +" and fguaranteecontractid = "+guaranteeContractId+" and (fgcreditortype is null or fgcreditortype = ' ' or fgcreditortype = ?) and (fgcreditorid is null or fgcreditorid = 0 or fgcreditorid = "+creditorId+")";
        DataSet gcData = DB.queryDataSet("GuaranteeUseBankUpgradeService", DBRouteConst.TMC, gcQuerySql, new Object[]{creditorType});
        try (gcData; DataSet gcRows = gcData.copy()) {
            if(!gcData.isEmpty()){
                Row gcDatum = gcRows.next();
                Object[] params = new Object[]{gRatio, gAmount, gAmount, gAmount, bizAmount, creditorType, creditorId, creditorText, gcDatum.getLong("fid")};
                DB.execute(DBRouteConst.TMC, "update t_gm_guaranteeuse set fgratio=?, fgamount=?, fgdebtamount=?, fgdebtbalance=?, fgsrcbillbizamount=?, fgcreditortype=?, fgcreditorid=?, fgcreditortext=? where fid=?", params);
            }else{
                // Template for the new investor's record when every bond usage record of this bill
                // and contract already belongs to another investor. If none is found, nothing is
                // inserted.
                String querySql = "select fid,fgsrcbilltype,fgsrcbillid,fguaranteecontractid,fbillstatus,fgamount,fgratio,fgdebtbalance,fgdebtamount,fgdebtcurrency,fgcparty,fgexchrate,fgsrcbillno,fgsrcbillbizamount,fgdebtorg,fgdebtorgtext from t_gm_guaranteeuse where fgsrcbilltype in ('cfm_loancontract_bo','cfm_loanbill_bond') and fgsrcbillid="+fid+" and fguaranteecontractid="+guaranteeContractId;
                DataSet queryData = DB.queryDataSet("GuaranteeUseBankUpgradeService", DBRouteConst.TMC, querySql);
                Long id = DB.genLongId("t_gm_guaranteeuse");
                try (queryData; DataSet queryRows = queryData.copy()) {
                    if(queryData.isEmpty()){
                        return;
                    }
                    Row queryDatum = queryRows.next();
                    String insertSql = "insert into t_gm_guaranteeuse(fid,fgsrcbilltype,fgsrcbillid,fguaranteecontractid,fbillstatus,fgamount,fgratio,fgdebtbalance,fgdebtamount,fgdebtcurrency,fgcparty,fgexchrate,fgsrcbillno,fgsrcbillbizamount,fgdebtorg,fgdebtorgtext,fgcreditortype,fgcreditorid,fgcreditortext) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
                    Object[]  params = new Object[]{id, queryDatum.getString("fgsrcbilltype"), fid, guaranteeContractId,queryDatum.getString("fbillstatus"),gAmount,gRatio,gAmount,gAmount,queryDatum.getLong("fgdebtcurrency"),queryDatum.getString("fgcparty"),queryDatum.getBigDecimal("fgexchrate"),queryDatum.getString("fgsrcbillno"),bizAmount,queryDatum.getLong("fgdebtorg"),queryDatum.getString("fgdebtorgtext"),creditorType,creditorId,creditorText};
                    DB.execute(DBRouteConst.TMC, insertSql, params);
                }
            }
        }
    }
}
