/*
 * Runs the letter-of-guarantee plugins through PluginRun: the audit and unaudit services for
 * applies, the unaudit service for letters, and validators for push, apply submit, receive-letter
 * generation, letter save and letter submit. LETTER_STORE supplies the credit limit and its use
 * records, the surety bills and a guarantee use row, and it is spliced into each store. Services
 * are checked through the records they leave in the store. Validators are checked through their
 * ordered messages of severity, bill number and text.
 */
package kd.tmc.gm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class LetterOfGuaranteeTest {

    /**
     * Credit limit 701 of 1000 has 100 in use by letter 401 and 40 pre-used by apply 302. Surety
     * bill 1 and guarantee use 1 belong to letter 401, while surety bill 2 points at letter 499 so
     * the tests can see it left alone. It is bare entries, placed either right after a store's
     * opening brace or after other entries ending in a comma.
     */
    private static final String LETTER_STORE = """
        'cfm_creditlimit': [{'id': 701, 'number': 'CL-701', 'amount': 1000}],
        'cfm_creditlimituse': [{'id': 1, 'creditlimit': 701, 'sourcebillid': 401, 'amount': 100, 'status': 'use'},
                               {'id': 2, 'creditlimit': 701, 'sourcebillid': 302, 'amount': 40, 'status': 'preuse'}],
        'gm_suretybill': [{'id': 1, 'letterofguarantee': 401, 'amount': 100, 'startdate': '2026-01-01', 'expiredate': '2026-12-31'},
                          {'id': 2, 'letterofguarantee': 499, 'amount': 5}],
        'gm_guaranteeuse': [{'id': 1, 'gsrcbillid': 401, 'guaranteecontractid': 201, 'gamount': 100, 'billstatus': 'C'}]""";

    @Test
    void applyAuditChangesTheLetterItsCreditSuretyAndGuaranteeUse() {
        // Change apply 301 rewrites letter 401 out of its changing state: the amount goes from 100
        // to 150, both dates move, and its single contract row is replaced by the apply's two
        // rows.
        PluginRun run = new PluginRun("""
            {'entity': 'gm_letterofguaapply',
             'plugins': ['kd.tmc.gm.business.opservice.letterofguaapply.LetterOfGuaApplyAuditService'],
             'store': {
               'gm_letterofguarantee': [{'id': 401, 'billno': 'LG-401', 'amount': 100, 'currency': {'id': 1},
                 'startdate': '2026-01-01', 'expiredate': '2026-12-31', 'creditlimit': {'id': 701}, 'bizstatus': 'changing',
                 'applyorg': {'id': 11, 'name': 'Head office'}, 'textbeneficiary': 'Port authority',
                 'entry_gcontract': [{'gcontract': {'id': 201}, 'gratio': 100, 'gamount': 100}]}], """ + LETTER_STORE + """
             },
             'bills': [
               {'id': 301, 'billno': 'LA-301', 'biztype': 'changeletter', 'letterofguarantee': {'id': 401},
                'currency': {'id': 1}, 'amount': 150, 'startdate': '2026-02-01', 'expiredate': '2027-01-31',
                'description': 'extended',
                'entry_gcontract': [{'gcontract': {'id': 201}, 'gratio': 60, 'gamount': 90},
                                    {'gcontract': {'id': 202}, 'gratio': 40, 'gamount': 60}]},
               {'id': 302, 'billno': 'LA-302', 'biztype': 'openletter', 'amount': 40}]}""");
        JsonObject letter = run.stored("gm_letterofguarantee", 401);
        assertEquals(150, letter.get("amount").getAsInt());
        assertEquals("2027-01-31", letter.get("expiredate").getAsString());
        assertEquals("registered", letter.get("bizstatus").getAsString());
        assertEquals(2, letter.getAsJsonArray("entry_gcontract").size());
        // Credit use 1 of letter 401 follows the new amount of 150, and surety bill 1 takes the
        // new amount and start date; surety bill 2, tied to letter 499, keeps its 5.
        assertEquals(150, run.stored("cfm_creditlimituse", 1).get("amount").getAsInt());
        JsonObject surety = run.stored("gm_suretybill", 1);
        assertEquals(150, surety.get("amount").getAsInt());
        assertEquals("2026-02-01", surety.get("startdate").getAsString());
        assertEquals(5, run.stored("gm_suretybill", 2).get("amount").getAsInt());
        // The existing use row stays first, and a second is added for new contract 202. It carries
        // that row's gamount of 60, the debtor from applyorg 11, the counterparty from
        // textbeneficiary, and billstatus C.
        JsonArray uses = run.stored("gm_guaranteeuse");
        assertEquals(2, uses.size());
        JsonObject use = uses.get(1).getAsJsonObject();
        assertEquals(202, use.get("guaranteecontractid").getAsLong());
        assertEquals(60, use.get("gamount").getAsInt());
        assertEquals(11, use.get("gdebtorg").getAsLong());
        assertEquals("Port authority", use.get("gcparty").getAsString());
        assertEquals("C", use.get("billstatus").getAsString());
        // The change history holds the letter as it was before the change, so its amount is the
        // old 100.
        assertEquals(100, run.stored("fbp_changehistory").get(0).getAsJsonObject().getAsJsonObject("bill").get("amount").getAsInt());
    }

    @Test
    void applyUnauditRestoresChangedLettersAndDropsOpenedOnes() {
        PluginRun run = new PluginRun("""
            {'entity': 'gm_letterofguaapply',
             'plugins': ['kd.tmc.gm.business.opservice.letterofguaapply.LetterOfGuaApplyUnauditService'],
             'store': {
               'gm_letterofguarantee': [
                 {'id': 401, 'billno': 'LG-401', 'amount': 150, 'creditlimit': {'id': 701}, 'bizstatus': 'registered',
                  'startdate': '2026-02-01', 'expiredate': '2027-01-31',
                  'entry_gcontract': [{'gcontract': {'id': 201}, 'gamount': 150}]},
                 {'id': 402, 'sourcebillid': 302, 'sourcebilltype': 'gm_letterofguaapply'},
                 {'id': 403, 'sourcebillid': 302, 'sourcebilltype': 'gm_othersource'}],
               'fbp_changehistory': [{'id': 9, 'billid': 401, 'entity': 'gm_letterofguarantee', 'bill':
                 {'id': 401, 'billno': 'LG-401', 'amount': 100, 'startdate': '2026-01-01', 'expiredate': '2026-12-31',
                  'entry_gcontract': [{'gcontract': {'id': 201}, 'gamount': 100}]}}], """ + LETTER_STORE + """
             },
             'bills': [
               {'id': 301, 'billno': 'LA-301', 'biztype': 'changeletter', 'letterofguarantee': {'id': 401}, 'amount': 150},
               {'id': 302, 'billno': 'LA-302', 'biztype': 'openletter', 'creditlimit': {'id': 701}}]}""");
        // Letter 401 ends with the amount of history snapshot 9 and returns to changing. Credit
        // use 1, surety bill 1 and the guarantee use also end with the snapshot's values, 100 and
        // 2026-12-31.
        JsonObject letter = run.stored("gm_letterofguarantee", 401);
        assertEquals(100, letter.get("amount").getAsInt());
        assertEquals("changing", letter.get("bizstatus").getAsString());
        // Open apply 302 removes letter 402, whose source type is the apply entity, but keeps 403,
        // which has the same source id and another source type. It also drops the preuse credit
        // record 2.
        assertNull(run.stored("gm_letterofguarantee", 402));
        assertEquals(403, run.stored("gm_letterofguarantee", 403).get("id").getAsLong());
        assertEquals(100, run.stored("cfm_creditlimituse", 1).get("amount").getAsInt());
        assertNull(run.stored("cfm_creditlimituse", 2));
        assertEquals("2026-12-31", run.stored("gm_suretybill", 1).get("expiredate").getAsString());
        JsonObject use = run.stored("gm_guaranteeuse").get(0).getAsJsonObject();
        assertEquals(100, use.get("gamount").getAsInt());
        assertEquals("C", use.get("billstatus").getAsString());
    }

    @Test
    void letterUnauditDropsSavedReceiveLettersAndReturnsCreditToPreUse() {
        PluginRun run = new PluginRun("""
            {'entity': 'gm_letterofguarantee',
             'plugins': ['kd.tmc.gm.business.opservice.letterofguarantee.LetterOfGuaranteeUnauditService'],
             'store': {
               'gm_receiveletter': [{'id': 1, 'sourcebillid': 401, 'sourcebilltype': 'gm_letterofguarantee', 'billstatus': 'A'},
                                    {'id': 2, 'sourcebillid': 401, 'sourcebilltype': 'gm_letterofguarantee', 'billstatus': 'C'},
                                    {'id': 3, 'sourcebillid': 402, 'sourcebilltype': 'gm_letterofguarantee', 'billstatus': 'A'}], """
                + LETTER_STORE + """
             },
             'bills': [{'id': 401, 'billno': 'LG-401', 'bizstatus': 'registered', 'beneficiarytype': 'bos_org', 'genreceiveletter': true},
                       {'id': 402, 'billno': 'LG-402', 'bizstatus': 'registered', 'beneficiarytype': 'other', 'genreceiveletter': true}]}""");
        // Receive letters 1 and 3, both status A, are deleted, even the one for letter 402 with
        // beneficiary type other. Audited receive letter 2 stays with status C.
        assertEquals(1, run.stored("gm_receiveletter").size());
        assertEquals("C", run.stored("gm_receiveletter", 2).get("billstatus").getAsString());
        JsonObject internal = run.stored("gm_letterofguarantee", 401);
        // Letter 401 drops to registering with genreceiveletter false, whereas letter 402 keeps
        // its flag true. Guarantee use 1 returns to status A and credit use 1 to preuse.
        assertEquals("registering", internal.get("bizstatus").getAsString());
        assertFalse(internal.get("genreceiveletter").getAsBoolean());
        assertTrue(run.stored("gm_letterofguarantee", 402).get("genreceiveletter").getAsBoolean());
        assertEquals("A", run.stored("gm_guaranteeuse", 1).get("billstatus").getAsString());
        assertEquals("preuse", run.stored("cfm_creditlimituse", 1).get("status").getAsString());
    }

    @Test
    void pushNeedsAnAuditedOpenLetterApplyNotPushedBefore() {
        PluginRun run = new PluginRun("""
            {'entity': 'gm_letterofguaapply',
             'plugins': ['kd.tmc.gm.business.validate.letterofguaapply.LetterOfGuaApplyPushValidator'],
             'store': {'gm_letterofguarantee': [{'id': 401, 'sourcebilltype': 'gm_letterofguaapply', 'sourcebillid': 301}],
                       'gm_receiveletter': [{'id': 1, 'sourcebilltype': 'gm_letterofguaapply', 'sourcebillid': 303}]},
             'bills': [{'id': 301, 'billno': 'LA-301', 'billstatus': 'C', 'biztype': 'openletter'},
                       {'id': 302, 'billno': 'LA-302', 'billstatus': 'C', 'biztype': 'changeletter'},
                       {'id': 303, 'billno': 'LA-303', 'billstatus': 'C', 'biztype': 'openletter'}]}""");
        // LA-301 already has a letter sourced from it, and LA-302 is a change apply, so both are
        // refused. LA-303 passes even though a receive letter was sourced from it, so only letters
        // count as existing downstream bills.
        assertEquals(List.of("ERROR LA-301: 下游已经存在开函登记单据，请勿重复下推。",
                "ERROR LA-302: 已审核的单据且业务类型为开函时，才允许下推开函登记。"), run.messages());
    }

    @Test
    void applySubmitChecksBeneficiaryReissueAndCredit() {
        // The limit of 1000 has 100 used by the letter itself and 40 by LA-302, so 950 fits and 970 does not.
        PluginRun run = new PluginRun("""
            {'entity': 'gm_letterofguaapply',
             'plugins': ['kd.tmc.gm.business.validate.letterofguaapply.LetterOfGuaApplySubmitValidator'],
             'store': {""" + LETTER_STORE + """
             },
             'bills': [
               {'id': 301, 'billno': 'LA-301', 'biztype': 'changeletter', 'entryentity': [{'beneficiary': 1}],
                'creditlimit': {'id': 701}, 'applyorg': {'id': 11}, 'letterofguarantee': {'id': 401},
                'currency': {'id': 1}, 'amount': 950},
               {'id': 303, 'billno': 'LA-303', 'biztype': 'changeletter', 'entryentity': [{'beneficiary': 1}],
                'creditlimit': {'id': 701}, 'applyorg': {'id': 11}, 'letterofguarantee': {'id': 401},
                'currency': {'id': 1}, 'amount': 970},
               {'id': 304, 'billno': 'LA-304', 'biztype': 'openletter', 'isreissue': true,
                'applyorg': {'id': 11}, 'applyreissueorg': {'id': 11}, 'creditlimit': {'id': 701}, 'amount': 5000},
               {'id': 305, 'billno': 'LA-305', 'biztype': 'openletter', 'isreissue': true, 'entryentity': [{'beneficiary': 1}],
                'applyorg': {'id': 11}}]}""");
        // The room left is 1000 − 40 = 960, because the letter's own 100 is not counted against
        // its change. 950 fits, and LA-303's 970 draws only a warning. LA-304 has no beneficiary
        // rows and reissues to its own applying org 11; its 5000 draws no credit message. LA-305
        // has a beneficiary and no reissue org and passes.
        assertEquals(List.of("WARNING LA-303: Credit limit CL-701 has 960 available, less than 970.",
                "ERROR LA-304: 请按要求填写“保函受益人”。", "ERROR LA-304: 转开时，申请转开公司及保函申请公司不能相同。"),
                run.messages());
    }

    @Test
    void genReceiveChecksOnlyWhenTheOptionAsksForIt() {
        String bills = """
             'bills': [{'id': 1, 'billno': 'LG-1', 'billstatus': 'C', 'beneficiarytype': 'bos_org'},
                       {'id': 2, 'billno': 'LG-2', 'billstatus': 'C', 'beneficiarytype': 'bos_org', 'genreceiveletter': true},
                       {'id': 3, 'billno': 'LG-3', 'billstatus': 'B', 'beneficiarytype': 'bos_org'},
                       {'id': 4, 'billno': 'LG-4', 'billstatus': 'C', 'beneficiarytype': 'other'}]}""";
        String plugins = "{'entity': 'gm_letterofguarantee', 'plugins': "
                + "['kd.tmc.gm.business.validate.letterofguarantee.LetterOfGuaranteeGenReceiveValidator'], ";
        // Without the genreceiveletter variable none of the four letters is checked, though three
        // of them would fail.
        assertEquals(List.of(), new PluginRun(plugins + bills).messages());
        String message = "单据状态为已审核、且受益人类型为公司且未生成收函单的才允许生成收函单。";
        // With the variable set, LG-2 fails because it has already generated receive letters, LG-3
        // because of status B, and LG-4 because of beneficiary type other. All three share one
        // message.
        assertEquals(List.of("ERROR LG-2: " + message, "ERROR LG-3: " + message, "ERROR LG-4: " + message),
                new PluginRun(plugins + "'variables': {'genreceiveletter': 'true'}, " + bills).messages());
    }

    @Test
    void saveNeedsFinancialInstitutionAndCurrency() {
        PluginRun run = new PluginRun("""
            {'entity': 'gm_letterofguarantee',
             'plugins': ['kd.tmc.gm.business.validate.letterofguarantee.LetterOfGuaranteeSaveValidator'],
             'bills': [{'id': 1, 'billno': 'LG-1'}, {'id': 2, 'billno': 'LG-2', 'finorginfo': {'id': 3}, 'currency': {'id': 1}}]}""");
        // LG-1 lacks both finorginfo and currency and gets one error for each; LG-2 has both and
        // passes.
        assertEquals(List.of("ERROR LG-1: 请填写“合作金融机构”。", "ERROR LG-1: 请填写“币种”。"), run.messages());
    }

    @Test
    void submitChecksReissueFeesUnfrozenFundAndDateOrder() {
        PluginRun run = new PluginRun("""
            {'entity': 'gm_letterofguarantee',
             'plugins': ['kd.tmc.gm.business.validate.letterofguarantee.LetterOfGuaranteeSubmitValidator'],
             'bills': [
               {'id': 1, 'billno': 'LG-1', 'isreissue': true, 'applyorg': {'id': 11}, 'applyreissueorg': {'id': 11},
                'reissuebankfeerate': 0, 'issuebankfeerate': -0.5, 'hasunfrozenfund': true,
                'startdate': '2026-05-02', 'expiredate': '2026-05-01'},
               {'id': 2, 'billno': 'LG-2', 'entryentity': [{'beneficiary': 1}], 'isreissue': true, 'applybillno': 'LA-1',
                'applyorg': {'id': 11}, 'applyreissueorg': {'id': 11}, 'reissuebankfeerate': 0.01, 'issuebankfeerate': 0.02,
                'hasunfrozenfund': true, 'unfrozenfundbank': {'id': 5}, 'startdate': '2026-05-01', 'expiredate': '2026-05-01'}]}""");
        // LG-1 has no beneficiary rows and reissues to its own org 11. Its fee rates are 0 and
        // −0.5, it has unfrozen funds without a bank, and it expires before it starts, giving six
        // errors. LG-2 passes: its rates are positive, its bank is set, and an expiry equal to the
        // start date is allowed. LG-2 also carries applybillno LA-1 and draws no error for using
        // the same two orgs.
        assertEquals(List.of("ERROR LG-1: 请按要求填写“保函受益人”。", "ERROR LG-1: 开函新增且转开时，申请转开公司及保函申请公司不能相同。",
                "ERROR LG-1: 银行转开时,开立银行保函费率必须大于0。", "ERROR LG-1: 银行转开时,转开银行保函费率必须大于0。",
                "ERROR LG-1: 有解活资金为是时,解活资金对应银行字段不能为空。", "ERROR LG-1: 开函到期日应晚于等于开函开始日。"),
                run.messages());
    }
}
