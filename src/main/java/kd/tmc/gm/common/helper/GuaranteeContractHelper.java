/*
 * Shared pieces for guarantee contracts: the field and entry lists a change apply writes back, a
 * duty-amount sum over guarantee-use records, a letter loader, and a step that empties the entries
 * of guarantee ways the bill does not select. The way check relies on guaranteeway being a
 * comma-wrapped list such as ,guarantee,deposit,.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 担保合同工具类
 */
public class GuaranteeContractHelper {

    /**
     * 变更申请回写担保合同的分录
     */
    public static final List<String> CONTRACT_ENTRY_NAMES = Arrays.asList("ensureentity", "ensureamtentity", "morentity",
            "pletgageentity", "censureentity", "cmorentity", "cpletgageentity", "entry_guaranteeorg", "entry_guaranteedorg");

    /**
     * 变更申请回写担保合同的表头字段
     */
    public static final List<String> CHANGEFIELDS = Arrays.asList("amount", "begindate", "enddate", "isneedreg", "countorguaway");

    /**
     * 担保方式与其分录
     */
    private static final String[][] WAY_ENTRYS = {{"guarantee", "ensureentity"}, {"deposit", "ensureamtentity"},
            {"mortgage", "morentity"}, {"pledge", "pletgageentity"}};

    /**
     * 担保合同的责任金额：担保使用记录的债务余额之和，不含授信额度占用
     */
    public static BigDecimal getContractDutyAmtExcludeCreditLimit(Long contractId) {
        // Credit-limit uses are excluded by source type, and with no matching record the sum stays
        // at zero. For use balances 200 and 100 plus a credit-limit 900, the duty amount is 300.
        QFilter filter = new QFilter("guaranteecontractid", "=", contractId)
                .and(new QFilter("gsrcbilltype", "!=", "cfm_creditlimit"));
        return QueryServiceHelper.query("gm_guaranteeuse", "gdebtbalance", filter.toArray()).stream()
                .map(o -> o.getBigDecimal("gdebtbalance")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public static DynamicObject getLetterOfGua(Long letterOfGuaId) {
        return TmcDataServiceHelper.loadSingle(letterOfGuaId, "gm_letterofguarantee");
    }

    /**
     * 未选择的担保方式，清空其分录
     */
    public static void handleEntryByWay(DynamicObject bill) {
        String guaranteeWay = bill.getString("guaranteeway");
        for (String[] wayEntry : WAY_ENTRYS) {
            // Wrapping the code in commas keeps one way from matching inside another. With
            // ,guarantee, the deposit, mortgage and pledge entries are emptied, and a null way
            // empties all four.
            if (guaranteeWay == null || !guaranteeWay.contains("," + wayEntry[0] + ",")) {
                bill.getDynamicObjectCollection(wayEntry[1]).clear();
            }
        }
    }
}
