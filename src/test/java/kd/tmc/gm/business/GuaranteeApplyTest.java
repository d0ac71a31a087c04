/*
 * Exercises guarantee apply plugins through PluginRun. Audit writes a change onto its contract and
 * keeps a history snapshot, and unaudit restores the contract from that snapshot and rebuilds its
 * quota use. The save, submit and unaudit validators are checked through the exact messages they
 * raise. The submit cases share one store of two quotas and a contract with existing quota use,
 * with bills built by apply() and run by submit().
 */
package kd.tmc.gm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class GuaranteeApplyTest {

    /**
     * Change 301 on contract 201 copies the amount and end date, change 302 works the same way on
     * contract 202, and add apply 303 touches no contract. One snapshot is kept per change apply.
     */
    @Test
    void auditCopiesTheChangeOntoTheContractAndKeepsItsHistory() {
        PluginRun run = new PluginRun("""
            {'entity': 'gm_guaranteeapply',
             'plugins': ['kd.tmc.gm.business.opservice.guaranteeapply.GuaranteeApplyAuditService'],
             'store': {
               'gm_guaranteecontract': [
                 {'id': 201, 'billno': 'GC-201', 'amount': 100, 'enddate': '2026-12-31', 'countorguaway': 'x',
                  'bizstatus': 'changing', 'censureentity': [{'ce_amount': 9}], 'ensureentity': [{'e_amount': 100}]},
                 {'id': 202, 'billno': 'GC-202', 'amount': 50, 'bizstatus': 'changing'}],
               'gm_guaranteeuse': [{'id': 1, 'guaranteecontractid': 201, 'gdebtbalance': 10}]},
             'bills': [
               {'id': 301, 'billno': 'GA-301', 'applytype': 'change', 'guacontract': {'id': 201}, 'amount': 500,
                'enddate': '2027-06-30', 'isneedreg': false, 'countorguaway': 'y', 'censureentity': [{'ce_amount': 1}],
                'ensureentity': [{'e_amount': 300}, {'e_amount': 200}]},
               {'id': 302, 'billno': 'GA-302', 'applytype': 'change', 'guacontract': {'id': 202}, 'amount': 80,
                'isneedreg': true, 'countorguaway': 'z'},
               {'id': 303, 'billno': 'GA-303', 'applytype': 'add', 'amount': 1}]}""");
        JsonObject changed = run.stored("gm_guaranteecontract", 201);
        assertEquals(500, changed.get("amount").getAsInt());
        assertEquals("2027-06-30", changed.get("enddate").getAsString());
        // Apply 301 has isneedreg false, and the expected contract has countorguaway cleared and
        // censureentity emptied, although the apply carries a value and a row.
        assertTrue(changed.get("countorguaway").isJsonNull());
        assertEquals(0, changed.getAsJsonArray("censureentity").size());
        assertEquals(2, changed.getAsJsonArray("ensureentity").size());
        // Contract 201, with isneedreg false, goes from changing to doing, while 202, with
        // isneedreg true, goes to registed.
        assertEquals("doing", changed.get("bizstatus").getAsString());
        JsonObject registed = run.stored("gm_guaranteecontract", 202);
        assertEquals("registed", registed.get("bizstatus").getAsString());
        assertEquals("z", registed.get("countorguaway").getAsString());
        JsonArray history = run.stored("fbp_changehistory");
        assertEquals(2, history.size());
        // The first snapshot holds contract 201 as it was before the change, with amount 100,
        // tagged with the apply number.
        JsonObject snapshot = history.get(0).getAsJsonObject();
        assertEquals(201, snapshot.get("billid").getAsLong());
        assertEquals("GA-301", snapshot.get("changebillno").getAsString());
        assertEquals(100, snapshot.getAsJsonObject("bill").get("amount").getAsInt());
    }

    /**
     * Unaudit of change 301 brings contract 201 back to the snapshot: amount 100, the single row
     * of 100, and remark 'old' because the entity map lists remark for the change range.
     */
    @Test
    void unAuditRestoresTheContractAndItsQuotaUse() {
        PluginRun run = new PluginRun("""
            {'entity': 'gm_guaranteeapply',
             'plugins': ['kd.tmc.gm.business.opservice.guaranteeapply.GuaranteeApplyUnAuditService'],
             'store': {
               'gm_guaranteecontract': [
                 {'id': 201, 'billno': 'GC-201', 'amount': 500, 'currency': {'id': 1}, 'bizstatus': 'doing',
                  'remark': 'new', 'ensureentity': [{'e_amount': 500}]},
                 {'id': 205, 'billno': 'GC-205', 'applybill': {'id': 301}, 'billstatus': 'A'},
                 {'id': 206, 'billno': 'GC-206', 'applybill': {'id': 301}, 'billstatus': 'C'}],
               'fbp_changehistory': [{'id': 1, 'billid': 201, 'entity': 'gm_guaranteecontract', 'bill':
                 {'id': 201, 'billno': 'GC-201', 'amount': 100, 'currency': {'id': 1}, 'remark': 'old',
                  'ensureentity': [{'e_amount': 100}],
                  'entry_guaranteeorg': [{'a_guaranteetype': 'org', 'a_guaranteeorg': 11, 'a_gamount': 100,
                                          'a_guaranteequota': {'id': 501}}]}}],
               'fbp_entitymap': [{'id': 1, 'srcentity': 'gm_guaranteeapply', 'targetentity': 'gm_guaranteecontract',
                                  'bizrange': 'change', 'fields': 'remark'}],
               'gm_guaranteequota': [{'id': 501, 'currency': {'id': 1}}],
               'gm_guaranteequotause': [
                 {'id': 1, 'gmguaranteequota': 501, 'gmbilltype': 'gm_guaranteeapply', 'gmbillid': 301, 'gmadvancequota': 500},
                 {'id': 2, 'gmguaranteequota': 501, 'gmbilltype': 'gm_guaranteecontract', 'gmbillid': 201, 'gmactualquota': 500},
                 {'id': 3, 'gmguaranteequota': 501, 'gmbilltype': 'gm_guaranteeapply', 'gmbillid': 399, 'gmadvancequota': 7}]},
             'bills': [{'id': 301, 'billno': 'GA-301', 'applytype': 'change', 'guacontract': {'id': 201}}]}""");
        JsonObject contract = run.stored("gm_guaranteecontract", 201);
        assertEquals(100, contract.get("amount").getAsInt());
        assertEquals("old", contract.get("remark").getAsString());
        assertEquals(100, contract.getAsJsonArray("ensureentity").get(0).getAsJsonObject().get("e_amount").getAsInt());
        assertEquals("changing", contract.get("bizstatus").getAsString());
        // Unaudited contract 205 made from apply 301 is deleted, while audited contract 206 is
        // kept.
        assertNull(run.stored("gm_guaranteecontract", 205));
        assertEquals("C", run.stored("gm_guaranteecontract", 206).get("billstatus").getAsString());
        // The snapshot is consumed once it has been restored.
        assertEquals(0, run.stored("fbp_changehistory").size());
        // Apply 301's record and contract 201's record of 500 are removed. Apply 399's record
        // stays first, followed by one rebuilt record.
        JsonArray quotaUse = run.stored("gm_guaranteequotause");
        assertEquals(2, quotaUse.size());
        assertEquals(399, quotaUse.get(0).getAsJsonObject().get("gmbillid").getAsLong());
        // Built from the snapshot's guarantor row: quota 501, org 11, and 100 in the same
        // currency, so no conversion is applied.
        JsonObject rewritten = quotaUse.get(1).getAsJsonObject();
        assertEquals(201, rewritten.get("gmbillid").getAsLong());
        assertEquals(11, rewritten.get("gmorgid").getAsLong());
        assertEquals(100, rewritten.get("gmactualquota").getAsInt());
    }

    /**
     * An add apply with no contract drops its quota use and leaves contract 205 in place.
     */
    @Test
    void unAuditOfAnAddApplyWithoutContractOnlyReleasesItsQuota() {
        PluginRun run = new PluginRun("""
            {'entity': 'gm_guaranteeapply',
             'plugins': ['kd.tmc.gm.business.opservice.guaranteeapply.GuaranteeApplyUnAuditService'],
             'store': {
               'gm_guaranteecontract': [{'id': 205, 'applybill': {'id': 301}, 'billstatus': 'A'}],
               'gm_guaranteequotause': [{'id': 1, 'gmbilltype': 'gm_guaranteeapply', 'gmbillid': 301}]},
             'bills': [{'id': 301, 'billno': 'GA-301', 'applytype': 'add', 'ishascontract': false}]}""");
        assertEquals(0, run.stored("gm_guaranteequotause").size());
        assertEquals(1, run.stored("gm_guaranteecontract").size());
    }

    /**
     * GA-301's creditor 21 also appears as the guaranteed org on row 2, and equal dates count as
     * not later. GA-302 clashes with pending apply 309 on contract 201, ends before it begins, and
     * asks 299 against a duty of 300. GA-303 has the same billno as the pending apply, and its 300
     * meets the duty, so it raises nothing.
     */
    @Test
    void saveChecksCreditorDatesPendingChangeAndDutyAmount() {
        // The duty amount is the debt balance of the contract's use, credit-limit use left out: 300.
        PluginRun run = new PluginRun("""
            {'entity': 'gm_guaranteeapply',
             'plugins': ['kd.tmc.gm.business.validate.guarnateeapply.GuaranteeApplySaveValidator'],
             'store': {
               'gm_guaranteeapply': [{'id': 309, 'billno': 'GA-309', 'guacontract': {'id': 201}, 'billstatus': 'B'}],
               'gm_guaranteeuse': [
                 {'id': 1, 'guaranteecontractid': 201, 'gsrcbilltype': 'gm_debt_register', 'gdebtbalance': 200},
                 {'id': 2, 'guaranteecontractid': 201, 'gsrcbilltype': 'cfm_loanbill', 'gdebtbalance': 100},
                 {'id': 3, 'guaranteecontractid': 201, 'gsrcbilltype': 'cfm_creditlimit', 'gdebtbalance': 900}]},
             'bills': [
               {'id': 301, 'billno': 'GA-301', 'applytype': 'add', 'creditor': 21, 'begindate': '2026-05-01',
                'enddate': '2026-05-01', 'entry_guaranteedorg': [{'b_guaranteedorg': 22}, {'b_guaranteedorg': 21}]},
               {'id': 302, 'billno': 'GA-302', 'applytype': 'change', 'guacontract': {'id': 201}, 'amount': 299,
                'begindate': '2026-05-01', 'enddate': '2026-04-01'},
               {'id': 303, 'billno': 'GA-309', 'applytype': 'change', 'guacontract': {'id': 201}, 'amount': 300,
                'begindate': '2026-05-01'}]}""");
        assertEquals(List.of("ERROR GA-301: 被担保人分录第2行中被担保人和债权人不能相同。",
                "ERROR GA-301: 预计担保结束日期必须大于预计担保开始日期。",
                "ERROR GA-302: 变更中，请不要重复操作。", "ERROR GA-302: 担保结束日期必须大于担保开始日期。",
                "ERROR GA-302: 担保合约金额不能小于责任金额。"), run.messages());
    }

    /**
     * Quota 501 is controlled by guarantor with 60 left, and quota 502 by guaranteed party, with
     * one line for org 21 limited to 100. Contract 201 already uses 20 actual and 10 advance on
     * 501 and 40 on 502, and it allows the guarantee and deposit ways.
     */
    private static final String APPLY_STORE = """
        'gm_guaranteequota': [
          {'id': 501, 'org': {'id': 11}, 'currency': {'id': 1}, 'enable': '1', 'status': 'C', 'ctrllimit': 'guaranteeorg',
           'begindate': '2026-01-01', 'availablequota': 60},
          {'id': 502, 'org': {'id': 11}, 'currency': {'id': 1}, 'enable': '1', 'status': 'C', 'ctrllimit': 'guaranteedorg',
           'begindate': '2026-01-01', 'availablequota': 100,
           'entry_guaranteedorg': [{'q_reguaranteetype': 'org', 'q_guaranteedorg': 21, 'q_limitamount': 100}]}],
        'gm_guaranteecontract': [{'id': 201, 'guaranteeway': ',guarantee,deposit,'}],
        'gm_guaranteequotause': [
          {'id': 1, 'gmguaranteequota': 501, 'gmorgtype': 'org', 'gmorgid': 11, 'gmbilltype': 'gm_guaranteecontract',
           'gmbillid': 201, 'gmactualquota': 20, 'gmadvancequota': 10},
          {'id': 2, 'gmguaranteequota': 502, 'gmorgtype': 'org', 'gmorgid': 21, 'gmbilltype': 'gm_guaranteecontract',
           'gmbillid': 201, 'gmactualquota': 40}]""";

    /**
     * Builds an apply on contract 201 in currency 1 with one deposit row, a guarantor row for org
     * 11 on quota 501, and a guaranteed row for org 21 on quota 502, both for the given amount.
     */
    private static String apply(long id, String applyType, String way, long amount) {
        return "{'id': " + id + ", 'billno': 'GA-" + id + "', 'applytype': '" + applyType + "', 'guacontract': {'id': 201},"
                + " 'guaranteeway': '" + way + "', 'currency': {'id': 1}, 'begindate': '2026-03-01', 'ensureamtentity': [{'a_amount': 1}],"
                + " 'entry_guaranteeorg': [{'a_guaranteetype': 'org', 'a_guaranteeorg': 11, 'a_gamount': " + amount
                + ", 'a_guaranteequota': {'id': 501}}], 'entry_guaranteedorg': [{'b_reguaranteetype': 'org', 'b_guaranteedorg': 21,"
                + " 'b_gamount': " + amount + ", 'b_guaranteequota': {'id': 502}}]}";
    }

    /**
     * Runs the submit validator over the shared store with the given bills.
     */
    private static PluginRun submit(String... bills) {
        return new PluginRun("{'entity': 'gm_guaranteeapply', 'plugins': "
                + "['kd.tmc.gm.business.validate.guarnateeapply.GuaranteeApplySubmitValidator'], 'store': {"
                + APPLY_STORE + "}, 'bills': [" + String.join(",", bills) + "]}");
    }

    @Test
    void submitOfAChangeDeductsWhatTheContractAlreadyUses() {
        // 90 less the contract's 30 (guarantor) fits 60; 90 less 40 (guaranteed) fits 100 and the line's 100 - 40.
        PluginRun run = submit(apply(301, "change", ",guarantee,deposit,", 90));
        assertEquals(List.of(), run.messages());
        // The deposit row survives because the apply keeps the deposit way.
        assertEquals(1, run.bill(0).getAsJsonArray("ensureamtentity").size());
    }

    /**
     * An add apply gets no deduction, so both rows of 90 are refused. Apply 302, with no party
     * rows, gets the two empty-info messages.
     */
    @Test
    void submitOfAnAddApplyChecksTheFullAmountAndClearsUnusedWays() {
        PluginRun run = submit(apply(301, "add", ",guarantee,", 90), "{'id': 302, 'billno': 'GA-302', 'applytype': 'add'}");
        assertEquals(List.of("ERROR GA-301: 担保人分录第1行担保额度金额不足，请重新选择。",
                "ERROR GA-301: 被担保人分录第1行担保额度金额不足，请重新选择。",
                "ERROR GA-302: 担保人信息不能为空。", "ERROR GA-302: 被担保人信息不能为空。"), run.messages());
        // Deposit is not among the selected ways, so its entry is emptied during submit.
        assertEquals(0, run.bill(0).getAsJsonArray("ensureamtentity").size());
    }

    /**
     * The amount fits, but dropping deposit from the contract's ,guarantee,deposit, is refused.
     */
    @Test
    void submitOfAChangeKeepsTheContractsGuaranteeWays() {
        PluginRun run = submit(apply(301, "change", ",guarantee,", 10));
        assertEquals(List.of("ERROR GA-301: 原始的担保方式不能去掉。"), run.messages());
    }

    /**
     * Apply 301's contract 205 is past status A and blocks unaudit, while apply 303's contract 206
     * at status A does not. Apply 302 is older than 304 on the same contract, so only 304 may be
     * unaudited.
     */
    @Test
    void unAuditIsRefusedForUsedContractsAndOlderChanges() {
        PluginRun run = new PluginRun("""
            {'entity': 'gm_guaranteeapply',
             'plugins': ['kd.tmc.gm.business.validate.guarnateeapply.GuaranteeApplyUnAuditValidator'],
             'store': {
               'gm_guaranteecontract': [{'id': 205, 'applybill': {'id': 301}, 'billstatus': 'B'},
                                        {'id': 206, 'applybill': {'id': 303}, 'billstatus': 'A'}],
               'gm_guaranteeapply': [
                 {'id': 302, 'billno': 'GA-302', 'guacontract': {'id': 201}, 'createtime': '2026-02-01 10:00'},
                 {'id': 304, 'billno': 'GA-304', 'guacontract': {'id': 201}, 'createtime': '2026-03-01 09:00'}]},
             'bills': [
               {'id': 301, 'billno': 'GA-301', 'applytype': 'add', 'ishascontract': true},
               {'id': 302, 'billno': 'GA-302', 'applytype': 'change', 'guacontract': {'id': 201}},
               {'id': 303, 'billno': 'GA-303', 'applytype': 'add', 'ishascontract': true},
               {'id': 304, 'billno': 'GA-304', 'applytype': 'change', 'guacontract': {'id': 201}}]}""");
        assertEquals(List.of("ERROR GA-301: 担保申请单已存在下游担保合同，请先删除下游单据再做反审核。",
                "ERROR GA-302: 变更申请只能反审核最新的记录。"), run.messages());
    }
}
