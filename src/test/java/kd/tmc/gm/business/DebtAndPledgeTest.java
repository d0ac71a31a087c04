/*
 * Runs debt register and pledge bill plugins through PluginRun, each built from a JSON description
 * of the entity, the plugin classes, a store of existing records and the bills, then checks the
 * stored records and the validation messages. Debt cases cover guarantee use on submit, audit,
 * delete and unaudit. Pledge cases cover deposit status moves, import filling, auto-cancel rules,
 * and changes of usable range against contracts that use the pledge.
 */
package kd.tmc.gm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class DebtAndPledgeTest {

    /**
     * Two open uses of contract 201, from registers 801 and 805, with balances 100 and 50. The
     * audit and delete cases start from them.
     */
    private static final String USES = """
        'gm_guaranteeuse': [
          {'id': 1, 'gsrcbillid': 801, 'guaranteecontractid': 201, 'gdebtbalance': 100, 'billstatus': 'A'},
          {'id': 2, 'gsrcbillid': 805, 'guaranteecontractid': 201, 'gdebtbalance': 50, 'billstatus': 'A'}]""";

    /**
     * Wraps one debt register plugin, named relative to the business package, with the given store
     * entries and bills.
     */
    private static PluginRun debt(String plugin, String store, String bills) {
        return new PluginRun("{'entity': 'gm_debt_register', 'plugins': ['kd.tmc.gm.business." + plugin + "'],"
                + " 'store': {" + store + "}, 'bills': [" + bills + "]}");
    }

    /**
     * Of the three bills, only 801 yields a use, because 802 occupies without a contract and 803
     * is a release.
     */
    @Test
    void submitStoresAGuaranteeUseForEachOccupyWithContract() {
        PluginRun run = debt("opservice.debt.DebtRegisterSubmitService", "", """
            {'id': 801, 'billno': 'DR-801', 'changetype': 'occupy', 'gmbillno': {'id': 201}, 'amount': 300,
             'guaranteerate': 60, 'convertrate': 1, 'currency': {'id': 1}, 'guaranteedorg': 21,
             'guaranteedorgtext': 'Branch', 'creditortext': 'Bank', 'begindate': '2026-01-01', 'enddate': '2027-01-01'},
            {'id': 802, 'billno': 'DR-802', 'changetype': 'occupy', 'amount': 10, 'currency': {'id': 1}},
            {'id': 803, 'billno': 'DR-803', 'changetype': 'release', 'gmbillno': {'id': 201}, 'rootid': 801}""");
        JsonArray uses = run.stored("gm_guaranteeuse");
        assertEquals(1, uses.size());
        JsonObject use = uses.get(0).getAsJsonObject();
        assertEquals(801, use.get("gsrcbillid").getAsLong());
        assertEquals("gm_debt_register", use.get("gsrcbilltype").getAsString());
        assertEquals(201, use.get("guaranteecontractid").getAsLong());
        // The use takes the register's 300 as its debt balance and 60 from guaranteerate as its
        // ratio.
        assertEquals(300, use.get("gdebtbalance").getAsInt());
        assertEquals(60, use.get("gratio").getAsInt());
        assertEquals(21, use.get("gdebtorg").getAsLong());
        // The counterparty is the creditor text, and the new use is still unconfirmed with status
        // A.
        assertEquals("Bank", use.get("gcparty").getAsString());
        assertEquals("2027-01-01", use.get("gdebtenddate").getAsString());
        assertEquals("A", use.get("billstatus").getAsString());
    }

    /**
     * Release 806 returns 30 against its root 801, leaving 100 - 30 = 70. Release 807 has no
     * contract, so the 50 of 805 is untouched while occupy 805 confirms that use.
     */
    @Test
    void auditConfirmsOccupyAndReturnsReleaseAgainstTheRootRegister() {
        PluginRun run = debt("opservice.debt.DebtRegisterAuditService", USES, """
            {'id': 805, 'billno': 'DR-805', 'changetype': 'occupy', 'gmbillno': {'id': 201}},
            {'id': 806, 'billno': 'DR-806', 'changetype': 'release', 'gmbillno': {'id': 201}, 'rootid': 801, 'releaseamount': 30},
            {'id': 807, 'billno': 'DR-807', 'changetype': 'release', 'rootid': 805, 'releaseamount': 50}""");
        JsonObject returned = run.stored("gm_guaranteeuse", 1);
        assertEquals(70, returned.get("gdebtbalance").getAsInt());
        assertEquals("A", returned.get("billstatus").getAsString());
        // The return entry records which release bill returned how much.
        JsonObject returnRow = returned.getAsJsonArray("returnentry").get(0).getAsJsonObject();
        assertEquals(806, returnRow.get("returnbillid").getAsLong());
        assertEquals(30, returnRow.get("returnamount").getAsInt());
        JsonObject confirmed = run.stored("gm_guaranteeuse", 2);
        assertEquals("C", confirmed.get("billstatus").getAsString());
        assertEquals(50, confirmed.get("gdebtbalance").getAsInt());
    }

    /**
     * Register 801 loses its use, 805 has no contract and keeps use 2, and release 806 removes no
     * use. Both stored registers are gone after delete.
     */
    @Test
    void deleteRemovesTheUseOfOccupyRegistersOnly() {
        PluginRun run = new PluginRun("{'entity': 'gm_debt_register', 'operation': 'delete',"
                + " 'plugins': ['kd.tmc.gm.business.opservice.debt.DebtRegisterDeleteService'], 'store': {" + USES + ","
                + " 'gm_debt_register': [{'id': 801}, {'id': 806}]}, 'bills': ["
                + "{'id': 801, 'changetype': 'occupy', 'gmbillno': {'id': 201}},"
                + "{'id': 805, 'changetype': 'occupy'},"
                + "{'id': 806, 'changetype': 'release', 'gmbillno': {'id': 201}, 'rootid': 801}]}");
        assertNull(run.stored("gm_guaranteeuse", 1));
        assertEquals(1, run.stored("gm_guaranteeuse").size());
        assertEquals(0, run.stored("gm_debt_register").size());
    }

    /**
     * Register 801 is refused because release 806 points back at it. Register 803 passes because
     * the register pointing at it is an occupy, not a release.
     */
    @Test
    void unAuditIsRefusedWhileAReleasePointsBack() {
        PluginRun run = debt("validate.debt.DebtRegisterUnAuditValidator", """
            'gm_debt_register': [{'id': 806, 'changetype': 'release', 'rootid': '801'},
                                 {'id': 807, 'changetype': 'occupy', 'rootid': '803'}]""",
                "{'id': 801, 'billno': 'DR-801'}, {'id': 803, 'billno': 'DR-803'}");
        assertEquals(List.of("ERROR DR-801: 债务占用存在释放的记录不允许反审核。"), run.messages());
    }

    /**
     * Deposit 1001 is pledged by pledge bill 901, deposit 1003 by 902, and 1002 is free.
     */
    private static final String DEPOSITS = """
        'gm_deposit': [{'id': 1001, 'bizstatus': 'pledging'}, {'id': 1002, 'bizstatus': 'free'}, {'id': 1003, 'bizstatus': 'free'}],
        'gm_pledgebill': [{'id': 901, 'pledgeno': 1001}, {'id': 902, 'pledgeno': 1003}]""";

    /**
     * Bill 901 moves from 1001 to 1002, so 1001 becomes cancelpledge and 1002 pledging. Bill 902
     * keeps 1003, which is still written as pledging, and 903 has no pledge number.
     */
    @Test
    void saveMovesThePledgeFromTheOldDepositToTheNewAndFillsImports() {
        PluginRun run = new PluginRun("{'entity': 'gm_pledgebill', 'variables': {'importtype': 'new'},"
                + " 'plugins': ['kd.tmc.gm.business.opservice.pledgebill.PledgeBillSaveService'], 'store': {" + DEPOSITS + "},"
                + " 'bills': [{'id': 901, 'pledgeno': 1002, 'realright': {'id': 31, 'name': 'Owner'}},"
                + " {'id': 902, 'pledgeno': 1003}, {'id': 903}]}");
        assertEquals("cancelpledge", run.stored("gm_deposit", 1001).get("bizstatus").getAsString());
        assertEquals("pledging", run.stored("gm_deposit", 1002).get("bizstatus").getAsString());
        assertEquals("pledging", run.stored("gm_deposit", 1003).get("bizstatus").getAsString());
        // With importtype set, the realright reference is copied into the id and name fields.
        JsonObject imported = run.stored("gm_pledgebill", 901);
        assertEquals(31, imported.get("realrightpersonid").getAsLong());
        assertEquals("Owner", imported.get("realrightpersontext").getAsString());
    }

    /**
     * The cleared number on 901 releases 1001, new bill 904 pledges 1002, and 1003 stays free
     * because 902 is not in this run. Without an import type, the right holder is not filled in.
     */
    @Test
    void submitReleasesTheOldDepositWhenThePledgeNumberIsCleared() {
        PluginRun run = new PluginRun("{'entity': 'gm_pledgebill',"
                + " 'plugins': ['kd.tmc.gm.business.opservice.pledgebill.PledgeBillSubmitService'], 'store': {" + DEPOSITS + "},"
                + " 'bills': [{'id': 901, 'realright': {'id': 31}}, {'id': 904, 'pledgeno': 1002}]}");
        assertEquals("cancelpledge", run.stored("gm_deposit", 1001).get("bizstatus").getAsString());
        assertEquals("pledging", run.stored("gm_deposit", 1002).get("bizstatus").getAsString());
        assertEquals("free", run.stored("gm_deposit", 1003).get("bizstatus").getAsString());
        assertNull(run.stored("gm_pledgebill", 901).get("realrightpersonid"));
    }

    /**
     * PB-1 passes every rule: audited, entered by hand, not pledged, and past its end date. PB-2
     * breaks all four rules, and the messages come in that order.
     */
    @Test
    void autoCancelNeedsAnAuditedManualBillPastItsEndDate() {
        PluginRun run = new PluginRun("""
            {'entity': 'gm_pledgebill',
             'plugins': ['kd.tmc.gm.business.validate.pledgebill.PledgeBillAutoCancelValidator'],
             'bills': [{'id': 1, 'billno': 'PB-1', 'billstatus': 'C', 'billsource': 'gm_pledgebill', 'pledgestatus': 'free',
                        'enddate': '2020-01-01'},
                       {'id': 2, 'billno': 'PB-2', 'billstatus': 'A', 'billsource': 'gm_guaranteecontract',
                        'pledgestatus': 'pledging', 'enddate': '2999-01-01'}]}""");
        assertEquals(List.of("ERROR PB-2: 单据状态非已审核，不允许注销。", "ERROR PB-2: 单据来源为手工新增的抵质押物单才可以注销。",
                "ERROR PB-2: 业务状态在押或者已经注销，不允许注销。", "ERROR PB-2: PB-2抵（质）押结束日期必须小于等于今天。"),
                run.messages());
    }

    /**
     * Audited contract 201 mortgages pledge 901 for guarantors 11 and 12, and audited contract 202
     * counter-pledges 902 for guaranteed org 13. Contract 203 uses 903 but is only at status A.
     */
    private static final String CONTRACTS = """
        'gm_guaranteecontract': [
          {'id': 201, 'billstatus': 'C', 'morentity': [{'m_pleg': {'id': 901}}],
           'entry_guaranteeorg': [{'a_guaranteeorg': {'id': 11}}, {'a_guaranteeorg': {'id': 12}}]},
          {'id': 202, 'billstatus': 'C', 'cpletgageentity': [{'cp_pleg': {'id': 902}}],
           'entry_guaranteedorg': [{'b_guaranteedorg': {'id': 13}}]},
          {'id': 203, 'billstatus': 'A', 'morentity': [{'m_pleg': {'id': 903}}],
           'entry_guaranteeorg': [{'a_guaranteeorg': {'id': 14}}]}]""";

    /**
     * Runs the submit-change validator with the contracts above plus the stored pledge bills to
     * compare against.
     */
    private static PluginRun change(String pledgeBills, String bills) {
        return new PluginRun("{'entity': 'gm_pledgebill',"
                + " 'plugins': ['kd.tmc.gm.business.validate.pledgebill.PledgeBillSubmitChangeValidator'],"
                + " 'store': {" + CONTRACTS + ", 'gm_pledgebill': [" + pledgeBills + "]}, 'bills': [" + bills + "]}");
    }

    /**
     * Bill 901 narrows to owner 11 while org 12 also uses it, so it is refused. Bill 902 narrows
     * to 13, its only user, and 903's user sits on an unaudited contract. Bill 904 is unaudited
     * and not in the store.
     */
    @Test
    void submitChangeToOrgRangeIsRefusedWhileOtherOrgsUseThePledge() {
        PluginRun run = change("{'id': 901, 'usablerange': 'share'}, {'id': 902, 'usablerange': 'specifyshare'},"
                        + " {'id': 903, 'usablerange': 'share'}",
                "{'id': 901, 'billno': 'PB-901', 'billstatus': 'C', 'usablerange': 'org', 'realrightpersonid': 11},"
                        + "{'id': 902, 'billno': 'PB-902', 'billstatus': 'C', 'usablerange': 'org', 'realrightpersonid': 13},"
                        + "{'id': 903, 'billno': 'PB-903', 'billstatus': 'C', 'usablerange': 'org', 'realrightpersonid': 11},"
                        + "{'id': 904, 'billno': 'PB-904', 'billstatus': 'B', 'usablerange': 'org'}");
        assertEquals(List.of("ERROR PB-901: 当前抵质押物已在担保合同中被其他组织使用，不允许修改。",
                "ERROR PB-904: 单据状态不为已审核，请重新确认。", "ERROR PB-904: 单据不存在，请重新确认。"), run.messages());
    }

    /**
     * Dropping a using org from the share list is refused, org 12 for 901 and org 13 for 902, the
     * latter with the counter-guarantee message. Keeping 13 and 15 and adding 16 passes.
     */
    @Test
    void submitChangeOfShareOrgsKeepsEveryUsingOrgShared() {
        String stored = "{'id': 901, 'usablerange': 'share'},"
                + " {'id': 902, 'usablerange': 'specifyshare', 'shareorgentry': [{'eorg': {'id': 13}}, {'eorg': {'id': 15}}]}";
        PluginRun run = change(stored,
                "{'id': 901, 'billno': 'PB-901', 'billstatus': 'C', 'usablerange': 'specifyshare',"
                        + " 'shareorgentry': [{'eorg': {'id': 11}}]},"
                        + "{'id': 902, 'billno': 'PB-902', 'billstatus': 'C', 'usablerange': 'specifyshare',"
                        + " 'shareorgentry': [{'eorg': {'id': 15}}]}");
        assertEquals(List.of("ERROR PB-901: 当前抵质押物已在担保合同中被其他组织使用，不允许修改。",
                "ERROR PB-902: 当前抵质押物已在担保合同反担保中被其他组织使用，不允许修改。"), run.messages());
        PluginRun added = change(stored, "{'id': 902, 'billno': 'PB-902', 'billstatus': 'C', 'usablerange': 'specifyshare',"
                + " 'shareorgentry': [{'eorg': {'id': 13}}, {'eorg': {'id': 15}}, {'eorg': {'id': 16}}]}");
        assertEquals(List.of(), added.messages());
    }
}
