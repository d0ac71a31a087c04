/*
 * Runs the guarantee contract plugins (an audit service plus the auto-close, submit and un-close
 * validators) through PluginRun. Each run gets a JSON description of the entity, the plugin class
 * names, a store of related records and the bills. The tests then assert on the records left in
 * the store and on the messages. Messages are ordered strings of severity, bill number and text,
 * so each expected list also fixes the order of the checks. Scenarios are varied by plain string
 * replacement on the fixtures, so a replacement that does not match the fixture text exactly
 * leaves the scenario unchanged.
 */
package kd.tmc.gm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

class GuaranteeContractTest {

    /**
     * Two quota records for org 11. Quota 501 is in CNY, controlled by guarantor, with 1000
     * available. Quota 502 is in USD, controlled by guaranteed org, with 1000 available and a
     * tmcorg line for org 21 limited to 2000. The one rate, CNY to USD at 0.5, is what the submit
     * tests convert through. The text has no surrounding braces, so submit wraps it and other
     * tests append entries after it with a leading comma.
     */
    private static final String QUOTAS = """
        'gm_guaranteequota': [
          {'id': 501, 'org': {'id': 11}, 'currency': {'id': 1, 'name': 'CNY'}, 'enable': '1', 'availablequota': 1000,
           'status': 'C', 'ctrllimit': 'guaranteeorg', 'begindate': '2026-01-01', 'enddate': '2027-12-31'},
          {'id': 502, 'org': {'id': 11}, 'currency': {'id': 2, 'name': 'USD'}, 'enable': '1', 'status': 'C',
           'ctrllimit': 'guaranteedorg', 'begindate': '2026-01-01', 'enddate': '2027-12-31', 'availablequota': 1000,
           'entry_guaranteedorg': [{'q_reguaranteetype': 'tmcorg', 'q_guaranteedorg': 21, 'q_limitamount': 2000}]}],
        'bd_exrate': [{'id': 1, 'fromcurrency': 1, 'tocurrency': 2, 'rate': 0.5}]""";

    /**
     * Builds a bill of 300 CNY starting 2026-03-01, with one guarantor row of 300 for org 11 on
     * quota 501. The guaranteed rows go inside entry_guaranteedorg, and extra is spliced in before
     * the closing brace, so a non-empty extra must start with a comma. The bill number is GC- plus
     * the id, which the expected messages depend on.
     */
    private static String contract(long id, String guaranteedRows, String extra) {
        return "{'id': " + id + ", 'billno': 'GC-" + id + "', 'amount': 300, 'currency': {'id': 1, 'name': 'CNY'},"
                + " 'begindate': '2026-03-01', 'entry_guaranteeorg': [{'a_guaranteetype': 'org', 'a_guaranteeorg': 11,"
                + " 'a_gamount': 300, 'a_guaranteequota': {'id': 501}}], 'entry_guaranteedorg': [" + guaranteedRows + "]" + extra + "}";
    }

    /**
     * One guaranteed row of type org for org 21 on quota 502; the amount is in the contract
     * currency, CNY.
     */
    private static String guaranteed(long amount) {
        return "{'b_reguaranteetype': 'org', 'b_guaranteedorg': 21, 'b_gamount': " + amount + ", 'b_guaranteequota': {'id': 502}}";
    }

    /**
     * Runs only the submit validator; the bills are joined with commas, and store is put inside
     * braces, so it must be bare entries.
     */
    private static PluginRun submit(String store, String... bills) {
        return new PluginRun("{'entity': 'gm_guaranteecontract', 'plugins': "
                + "['kd.tmc.gm.business.validate.contract.GuaranteeContractSubmitValidator'], 'store': {" + store
                + "}, 'bills': [" + String.join(",", bills) + "]}");
    }

    @Test
    void auditSetsStatusAndClearsCounterGuaranteeWithoutRegistration() {
        // Bill 1 needs registration and ends registed with its censure rows kept. Bill 2 needs
        // none and returns to its old status, doing; countorguaway, censureentity and cmorentity
        // are cleared while ensureentity stays. Bill 3 has no sourcebillid and still ends
        // registed.
        PluginRun run = new PluginRun("""
            {'entity': 'gm_guaranteecontract',
             'plugins': ['kd.tmc.gm.business.opservice.contract.GuaranteeContractAuditService'],
             'bills': [
               {'id': 1, 'sourcebillid': 9, 'oldbizstatus': 'closed', 'isneedreg': true, 'countorguaway': 'a',
                'censureentity': [{'ce_amount': 5}]},
               {'id': 2, 'sourcebillid': 9, 'oldbizstatus': 'doing', 'isneedreg': false, 'countorguaway': 'a',
                'censureentity': [{'ce_amount': 5}], 'cmorentity': [{'cm_amount': 1}], 'ensureentity': [{'e_amount': 7}]},
               {'id': 3, 'oldbizstatus': 'doing', 'isneedreg': true}]}""");
        JsonObject first = run.stored("gm_guaranteecontract", 1);
        JsonObject second = run.stored("gm_guaranteecontract", 2);
        assertEquals("registed", first.get("bizstatus").getAsString());
        assertEquals(1, first.getAsJsonArray("censureentity").size());
        assertEquals("doing", second.get("bizstatus").getAsString());
        // The cleared counter-guarantee way is stored as a JSON null rather than removed, which is
        // what isJsonNull checks.
        assertTrue(second.get("countorguaway").isJsonNull());
        assertEquals(0, second.getAsJsonArray("censureentity").size());
        assertEquals(0, second.getAsJsonArray("cmorentity").size());
        assertEquals(1, second.getAsJsonArray("ensureentity").size());
        assertEquals("registed", run.stored("gm_guaranteecontract", 3).get("bizstatus").getAsString());
    }

    @Test
    void autoCloseNeedsAuditedOpenContractAtItsEndDate() {
        // Bill 1 is audited, open and past its end date, so it draws nothing. Bill 2 fails all
        // three checks, reported in the order bill status, closed, end date; its end date of
        // 2999-01-01 lies after today.
        PluginRun run = new PluginRun("""
            {'entity': 'gm_guaranteecontract',
             'plugins': ['kd.tmc.gm.business.validate.contract.GuaranteeContractAutoCloseValidator'],
             'bills': [{'id': 1, 'billno': 'GC-1', 'billstatus': 'C', 'bizstatus': 'doing', 'enddate': '2020-01-01'},
                       {'id': 2, 'billno': 'GC-2', 'billstatus': 'B', 'bizstatus': 'closed', 'enddate': '2999-01-01'}]}""");
        assertEquals(List.of("ERROR GC-2: 单据状态非已审核，不允许关闭。", "ERROR GC-2: 担保合同已关闭，不允许关闭。",
                "ERROR GC-2: GC-2担保结束日期必须小于等于今天。"), run.messages());
    }

    @Test
    void submitChecksQuotasConvertedIntoTheQuotaCurrency() {
        // 300 CNY is 150 USD on the guaranteed quota; two such bills use 300 of the line's 2000.
        PluginRun run = submit(QUOTAS, contract(1, guaranteed(300), ""), contract(2, guaranteed(300), ""));
        // The guarantor side needs no rate because quota 501 and the bills are both CNY: two rows
        // of 300 take 600 of its 1000.
        assertEquals(List.of(), run.messages());
        assertEquals(2, run.stored("gm_guaranteecontract").size());
    }

    @Test
    void submitReportsAMissingRateAndAnEmptyGuarantor() {
        // Moving the rate to fromcurrency 3 leaves no CNY to USD rate, so the guaranteed row
        // cannot be converted onto the USD quota 502.
        String noRate = QUOTAS.replace("'fromcurrency': 1", "'fromcurrency': 3");
        // This bill has no entry_guaranteeorg at all, which produces the empty guarantor error
        // ahead of the rate error.
        PluginRun run = submit(noRate, "{'id': 1, 'billno': 'GC-1', 'amount': 300, 'currency': {'id': 1, 'name': 'CNY'},"
                + " 'begindate': '2026-03-01', 'entry_guaranteedorg': [" + guaranteed(300) + "]}");
        assertEquals(List.of("ERROR GC-1: 担保人信息不能为空。", "ERROR GC-1: 没有找到CNY币种和USD币种的转换汇率。"), run.messages());
        // A bill with errors is not stored.
        assertEquals(0, run.stored("gm_guaranteecontract").size());
    }

    @Test
    void submitSumsQuotaUseAcrossRowsAndBillsOfTheBatch() {
        // Two rows of 300 (150 USD each) on one bill, then 300 on the next: 450 of the 1000 available.
        String quotas = QUOTAS.replace("'rate': 0.5", "'rate': 1");
        // With the rate set to 1, rows count in full: 600 from GC-1 and 300 from GC-2 leave 100 of
        // quota 502's 1000. GC-3's row of 200 is therefore the first to fail, while the line limit
        // of 2000 is not reached.
        PluginRun run = submit(quotas, contract(1, guaranteed(300) + "," + guaranteed(300), ""),
                contract(2, guaranteed(300), ""), contract(3, guaranteed(200), ""));
        assertEquals(List.of("ERROR GC-3: 被担保人分录第1行担保额度金额不足，请重新选择。"), run.messages());
    }

    @Test
    void submitChecksTheQuotaLineAgainstItsRecordedUse() {
        // The tmcorg line counts org and tmcorg use: 2000 - 1500 - 300 leaves 200 for a 250 USD row.
        String store = QUOTAS + """
            , 'gm_guaranteequotause': [
              {'id': 1, 'gmguaranteequota': 502, 'gmorgtype': 'org', 'gmorgid': 21, 'gmactualquota': 1500},
              {'id': 2, 'gmguaranteequota': 502, 'gmorgtype': 'tmcorg', 'gmorgid': 21, 'gmadvancequota': 300},
              {'id': 3, 'gmguaranteequota': 502, 'gmorgtype': 'other', 'gmorgid': 21, 'gmactualquota': 900}]""";
        // The 250 USD row is well within the 1000 available on quota 502, so the error can only
        // come from the line limit of 2000 less its recorded use.
        PluginRun run = submit(store, contract(1, guaranteed(500), ""));
        assertEquals(List.of("ERROR GC-1: 被担保人分录第1行担保额度金额不足，请重新选择。"), run.messages());
    }

    @Test
    void submitDeductsWhatTheLinkedApplyStillHolds() {
        // The guarantor row of 1100 is over the 1000 available, less the apply's 100 + 50 it is not.
        String store = QUOTAS + """
            , 'gm_guaranteequotause': [
              {'id': 1, 'gmguaranteequota': 501, 'gmorgtype': 'org', 'gmorgid': 11, 'gmbilltype': 'gm_guaranteeapply',
               'gmbillid': 77, 'gmactualquota': 100, 'gmadvancequota': 50}]""";
        // On its own the row of 1100 exceeds quota 501's 1000 available.
        String row = "'entry_guaranteeorg': [{'a_guaranteetype': 'org', 'a_guaranteeorg': 11, 'a_gamount': 1100, 'a_guaranteequota': {'id': 501}}]";
        String withApply = "{'id': 1, 'billno': 'GC-1', 'amount': 1100, 'currency': {'id': 1}, 'begindate': '2026-03-01',"
                + " 'applybill': {'id': 77}, " + row + ", 'entry_guaranteedorg': [{'b_guaranteedorg': 21}]}";
        // The same bill runs twice, and only dropping the applybill reference turns it into a
        // shortfall. The guaranteed row names no quota and draws no message, so only the guarantor
        // row is checked against a quota here.
        assertEquals(List.of(), submit(store, withApply).messages());
        assertEquals(List.of("ERROR GC-1: 担保人分录第1行担保额度金额不足，请重新选择。"),
                submit(store, withApply.replace("'applybill': {'id': 77}, ", "")).messages());
    }

    @Test
    void submitChecksQuotaStateControlAndDateRange() {
        // One replacement gives quota 501 status B, control by guaranteed org, and a start of
        // 2026-06-01, which is after the contract's start of 2026-03-01. That yields the three
        // guarantor-row errors.
        String store = QUOTAS.replace("'status': 'C', 'ctrllimit': 'guaranteeorg', 'begindate': '2026-01-01'",
                "'status': 'B', 'ctrllimit': 'guaranteedorg', 'begindate': '2026-06-01'");
        // Moving the guaranteed row to org 22 misses quota 502's line for org 21, giving the
        // fourth error; its amount of 100 raises no shortfall.
        PluginRun run = submit(store, contract(1, guaranteed(100).replace("'b_guaranteedorg': 21", "'b_guaranteedorg': 22"), ""));
        assertEquals(List.of("ERROR GC-1: 担保人分录第1行担保额度单已关闭或被反审核，请重新选择。",
                "ERROR GC-1: 担保人分录第1行担保额度单控制对象或担保人不符合，请重新选择。",
                "ERROR GC-1: 担保开始日期不在担保人分录第1行担保额度单日期范围内，请重新选择。",
                "ERROR GC-1: 被担保人分录第1行担保额度单控制对象或被担保人不符合，请重新选择。"), run.messages());
    }

    @Test
    void submitChecksSecuritiesCreditorAndDates() {
        // Pledge PB-1 is worth 40 while the mortgage row asks 50, the source of the value warning.
        String store = QUOTAS + """
            , 'gm_pledgebill': [{'id': 61, 'billno': 'PB-1', 'pledgevalue': 40}]""";
        // Even all four security rows together, 100 + 50 + 1 + 50 = 201, fall short of the 300
        // amount, hence the sum warning. The creditor 31 equals the guaranteed org 31, and the end
        // date equals the start date. The pledge has status cancelpledge. GC-1's warnings come
        // before its errors.
        String pledged = contract(1, "{'b_guaranteedorg': 31}", ", 'guaranteeway': ',guarantee,mortgage,deposit,',"
                + " 'creditortype': 'org', 'creditor': 31, 'enddate': '2026-03-01', 'ensureentity': [{'e_amount': 100}],"
                + " 'ensureamtentity': [{'a_amount': 50}], 'pletgageentity': [{'p_amount': 1}],"
                + " 'morentity': [{'m_amount': 50, 'm_pleg': {'id': 61, 'billstatus': 'C', 'pledgestatus': 'cancelpledge'}}]");
        // GC-2's one mortgage row of 300 equals its amount, so there is no sum warning. The row
        // has no m_pleg, giving the empty pledge error, and the empty guaranteed list gives the
        // other.
        String missingPledge = contract(2, "", ", 'guaranteeway': ',mortgage,', 'morentity': [{'m_amount': 300}]");
        PluginRun run = submit(store, pledged, missingPledge);
        assertEquals(List.of("WARNING GC-1: 担保信息中的金额之和不等于担保合约金额。",
                "WARNING GC-1: 抵质押物PB-1的可抵押价值小于当前抵押价值。",
                "ERROR GC-1: 被担保人分录第1行中被担保人和债权人不能相同。",
                "ERROR GC-1: 担保结束日期必须大于担保开始日期。",
                "ERROR GC-1: 担保信息中所选的抵质押物非已审核状态或已被注销，请修改后再提交。",
                "ERROR GC-2: 被担保人信息不能为空。",
                "ERROR GC-2: 担保信息中的抵质押物为空，不允许提交。"), run.messages());
    }

    @Test
    void unCloseNeedsAClosedUnchangedContractAndFreeQuota() {
        // Rows sharing a quota are summed: 60 passes against the 100 available, 60 + 50 does not.
        PluginRun run = new PluginRun("""
            {'entity': 'gm_guaranteecontract',
             'plugins': ['kd.tmc.gm.business.validate.contract.GuaranteeContractUnCloseValidator'],
             'store': {'gm_guaranteequota': [{'id': 502, 'currency': {'id': 1}, 'enable': '1', 'availablequota': 100,
               'entry_guaranteedorg': [{'q_reguaranteetype': 'org', 'q_guaranteedorg': 21, 'q_limitamount': 500}]}]},
             'bills': [
               {'id': 1, 'billno': 'GC-1', 'billstatus': 'C', 'bizstatus': 'closed', 'currency': {'id': 1},
                'entry_guaranteedorg': [{'b_guaranteedorg': 21, 'b_gamount': 60, 'b_guaranteequota': {'id': 502}},
                                        {'b_guaranteedorg': 21, 'b_gamount': 50, 'b_guaranteequota': {'id': 502}}]},
               {'id': 2, 'billno': 'GC-2', 'billstatus': 'A', 'bizstatus': 'doing', 'ischange': true, 'currency': {'id': 1},
                'entry_guaranteeorg': [{'a_gamount': 101, 'a_guaranteequota': {'id': 502}}]}]}""");
        // Quota 502 and both bills use currency 1, so amounts compare without a rate. GC-1 passes
        // the state checks and fails only on its second row, because 60 + 50 exceeds 100. GC-2
        // fails the status, closed and change checks, and its guarantor row of 101 exceeds 100.
        // Each row error gives the row's position within its own entry.
        assertEquals(List.of("ERROR GC-1: 被担保人分录第2行担保额度金额不足，请重新选择。",
                "ERROR GC-2: 单据状态非已审核，不允许反关闭。", "ERROR GC-2: 担保合同非已关闭，不允许反关闭。",
                "ERROR GC-2: 已发生变更的担保合同不允许反关闭。", "ERROR GC-2: 担保人分录第1行担保额度金额不足，请重新选择。"),
                run.messages());
    }
}
