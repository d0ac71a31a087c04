/*
 * Checks the data-upgrade services end to end. Each test lays rows into the in-memory tables
 * through insert statements and runs one upgrade service through PluginRun. It then compares
 * chosen columns of the tables printed after the run. Most tests run the service twice through
 * upgradeTwice. Since each expected row appears once, the second run must add nothing. Rows are
 * compared in table order, so rows already present come first and added rows follow.
 */
package kd.tmc.gm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class UpgradeServiceTest {

    /** Runs the upgrade service twice on the rows the sql puts in first. */
    private static PluginRun upgradeTwice(String service, String store, String sql, String tables) {
        // The same class name is listed twice, so the runner runs it twice in order and records
        // one result per run. store is the inside of a JSON object, sql a list of quoted
        // statements, and tables the names whose rows come back.
        String plugin = "'kd.tmc.gm.business.opservice." + service + "'";
        PluginRun run = new PluginRun("{'plugins': [" + plugin + ", " + plugin + "], 'store': {" + store + "},"
                + " 'sql': [" + sql + "], 'tables': [" + tables + "]}");
        // Both runs must report success, so a failing upgrade cannot be checked through this
        // helper; the failure test builds its own PluginRun.
        assertTrue(run.result(0).get("success").getAsBoolean());
        assertTrue(run.result(1).get("success").getAsBoolean());
        return run;
    }

    /**
     * Flattens each row to its chosen columns joined by "|", with SQL null as "null". Column names
     * must be lower case and must exist, since a missing key leaves value null and isJsonNull then
     * throws.
     */
    private static List<String> rows(JsonArray table, String... columns) {
        List<String> rows = new ArrayList<>();
        for (JsonElement row : table) {
            List<String> values = new ArrayList<>();
            for (String column : columns) {
                JsonElement value = row.getAsJsonObject().get(column);
                values.add(value.isJsonNull() ? "null" : value.getAsString());
            }
            rows.add(String.join("|", values));
        }
        return rows;
    }

    @Test
    void guaranteeUpgradeAddsTheMissingGuarantorAndGuaranteedRows() {
        // Apply 1 has no guarantor row, so it gets one at seq 1 with ratio 100 and its own amount
        // 100. Apply 2 already has row 50 and keeps it unchanged. Contract 3 gets a new row with
        // its own type tmcorg and amount 300. No record had a guaranteed row, so each gets one;
        // apply 2, for example, gets type other, org 0 and amount 200.
        PluginRun run = upgradeTwice("contract.GuaranteeUpgradeService", "", """
            "insert into t_gm_guaranteeapply values (1, `org`, 11, `HQ`, `org`, 21, `Branch`, 100), (2, `org`, 12, `Sub`, `other`, 0, `Buyer`, 200)",
            "insert into t_gm_guarcontract values (3, `tmcorg`, 13, `Unit`, `org`, 22, `Shop`, 300)",
            "insert into t_gm_guarantee_entry values (2, 50, 1, `org`, 12, `Sub`, 100, 200)"
            """, "'t_gm_guarantee_entry', 't_gm_guaranteed_entry'");
        // The row already present stays first; added rows follow, applies before contracts.
        assertEquals(List.of("2|1|org|12|Sub|100|200", "1|1|org|11|HQ|100|100", "3|1|tmcorg|13|Unit|100|300"),
                rows(run.table("t_gm_guarantee_entry"), "fid", "fseq", "fguaranteetype", "fguaranteeorgid", "fguaranteeorgtext", "fgratio", "fgamount"));
        assertEquals(List.of("1|org|21|Branch|100", "2|other|0|Buyer|200", "3|org|22|Shop|300"),
                rows(run.table("t_gm_guaranteed_entry"), "fid", "freguaranteetype", "fguaranteedorgid", "fguaranteedorgtext", "fgamount"));
    }

    /**
     * Five guarantee-use rows: credit limits 77 (ratio 40) and 78 (ratio 50), loan contract 10
     * with two banks, bond 20 with one investor and loan bill 30 with one bank. Contract 10 points
     * at product 9 through its _e row.
     */
    private static final String BANK_SQL = """
        "insert into t_gm_guaranteeuse (fid, fgsrcbilltype, fgsrcbillid, fguaranteecontractid, fbillstatus, fgratio, fgamount, fgcparty, fgsrcbillno) values (1, `cfm_creditlimit`, 77, 5, `C`, 40, 0, null, `CL-77`), (2, `cfm_loancontractbill`, 10, 5, `B`, 100, 1, `Lender`, `LC-10`), (3, `cfm_creditlimit`, 78, 6, `C`, 50, 0, null, `CL-78`), (4, `cfm_loanbill_bond`, 20, 6, `C`, 100, 1, null, `LB-20`), (5, `cfm_loanbill`, 30, 7, `C`, 100, 1, null, `LB-30`)",
        "insert into t_cfm_loancontractbill_ba values (10, `bank`, 101, 77, 600, 500), (10, `bank`, 102, 77, 400, 300)",
        "insert into t_cfm_loanbill_bond_vr values (20, `investor`, 201, `Fund A`, 78, 1000)",
        "insert into t_cfm_loancontractbill_e values (10, 9, null, null, null)",
        "insert into t_cfm_loancontractbill_f values (10, `1`)",
        "insert into t_cfm_productfactory values (9, `0`)",
        "insert into t_cfm_loanbill_e values (30, `bank`, 103, `Bank C`)"
        """;

    /**
     * Names for banks 101 and 102; bank 103 carries its name, Bank C, in its loan bill row.
     */
    private static final String BANKS = "'bd_finorginfo': [{'id': 101, 'name': 'Bank A'}, {'id': 102, 'name': 'Bank B'}]";

    @Test
    void bankUpgradeSplitsASyndicatedContractAndFillsCreditors() {
        // Synchronous draw without contract-level occupation: the loan amounts 500 and 300 at 40 %.
        PluginRun run = upgradeTwice("contract.GuaranteeUseBankUpgradeService", BANKS, BANK_SQL, "'t_gm_guaranteeuse'");
        List<String> rows = rows(run.table("t_gm_guaranteeuse"), "fgsrcbillid", "fbillstatus", "fgcreditortype",
                "fgcreditorid", "fgcreditortext", "fgamount", "fgdebtbalance", "fgsrcbillbizamount", "fgcparty");
        // Row 2 takes bank 101, and a new row for bank 102 is appended last. The amounts 200 and
        // 120 are 40 % of the loan amounts 500 and 300. The 40 is the ratio of the credit-limit
        // row whose source bill, 77, both bank rows carry. The bond row gets 50 % of 1000 through
        // credit-limit row 78. The loan bill row gets only its creditor, and the credit-limit rows
        // stay unchanged.
        assertEquals(List.of("77|C|null|null|null|0|null|null|null", "10|B|bank|101|Bank A|200|200|500|Lender",
                "78|C|null|null|null|0|null|null|null", "20|C|investor|201|Fund A|500|500|1000|null",
                "30|C|bank|103|Bank C|1|null|null|null", "10|B|bank|102|Bank B|120|120|300|Lender"), rows);
    }

    @Test
    void bankUpgradeTakesTheShareAmountUnlessTheContractDrawsSynchronously() {
        // Setting contract 10's flag row to `0` switches to the share amounts: 40 % of 600 is 240,
        // and 40 % of 400 is 160.
        PluginRun run = upgradeTwice("contract.GuaranteeUseBankUpgradeService", BANKS,
                BANK_SQL.replace("values (10, `1`)", "values (10, `0`)"), "'t_gm_guaranteeuse'");
        List<String> amounts = rows(run.table("t_gm_guaranteeuse"), "fgsrcbillid", "fgcreditorid", "fgamount");
        // Index 1 is the updated row 2; index 5 is the appended row for bank 102.
        assertEquals("10|101|240", amounts.get(1));
        assertEquals("10|102|160", amounts.get(5));
    }

    @Test
    void bankUpgradeThatFailsPartwayKeepsNoneOfItsChanges() {
        // The bond row has no invest amount, so the run fails after the loan contract rows are written.
        PluginRun run = new PluginRun("{'plugins': ['kd.tmc.gm.business.opservice.contract.GuaranteeUseBankUpgradeService'],"
                + " 'store': {" + BANKS + "}, 'sql': [" + BANK_SQL.replace("78, 1000)", "78, null)") + "], 'tables': ['t_gm_guaranteeuse']}");
        // Only one run here, since upgradeTwice asserts success. After the failure all five rows
        // still lack a creditor and no sixth row exists, so the rows written before the failure
        // were rolled back.
        assertFalse(run.result(0).get("success").getAsBoolean());
        assertEquals(List.of("1|null", "2|null", "3|null", "4|null", "5|null"),
                rows(run.table("t_gm_guaranteeuse"), "fid", "fgcreditorid"));
    }

    @Test
    void useUpgradeFillsTheDebtorOrgFromEachSourceBill() {
        PluginRun run = upgradeTwice("contract.GuaranteeUseUpgradeService", """
            'gm_letterofguarantee': [{'id': 401, 'applyorg': {'id': 11, 'name': 'HQ'}}],
            'gm_debt_register': [{'id': 801, 'guaranteedorg': {'id': 22, 'name': 'Other'}}],
            'cfm_loancontractbill': [{'id': 10, 'org': {'id': 12, 'name': 'Sub'}}]""", """
            "insert into t_gm_guaranteeuse (fid, fgsrcbilltype, fgsrcbillid) values (1, `gm_letterofguarantee`, 401), (2, `gm_debt_register`, 801), (3, `ifm_loancontractbill`, 10), (4, `cfm_loanbill_b_l`, 30), (5, null, 1)",
            "insert into t_gm_debtregister values (801, `org`, 21, `Branch`)"
            """, "'t_gm_guaranteeuse'");
        // The debt register row takes org 21 from t_gm_debtregister, not the store's 22. The ifm
        // loan contract row takes org 12 from the stored cfm_loancontractbill 10. The loan bill
        // row with no stored source and the row with no type stay null.
        assertEquals(List.of("1|11|HQ", "2|21|Branch", "3|12|Sub", "4|null|null", "5|null|null"),
                rows(run.table("t_gm_guaranteeuse"), "fid", "fgdebtorg", "fgdebtorgtext"));
    }

    @Test
    void beneficiaryUpgradeAddsOneRowPerApplyAndLetterLackingOne() {
        PluginRun run = upgradeTwice("letterofguaapply.BeneficiaryUpgradeService", "", """
            "insert into t_gm_letterofguaapply values (1, `bos_org`, 11, `HQ`), (2, `bos_org`, 12, `Sub`)",
            "insert into t_gm_letterofguarantee values (3, `other`, 0, `Port`)",
            "insert into t_gm_beneficiary_entry values (2, 50, 1, `bos_org`, 12, `Sub`)"
            """, "'t_gm_beneficiary_entry'");
        // Apply 1 and letter 3 lack a beneficiary row, so each gets one at seq 1; apply 2 keeps
        // its row 50, which is listed first.
        assertEquals(List.of("2|1|bos_org|12|Sub", "1|1|bos_org|11|HQ", "3|1|other|0|Port"),
                rows(run.table("t_gm_beneficiary_entry"), "fid", "fseq", "fbeneficiarytype", "fbeneficiary", "ftextbeneficiary"));
    }

    @Test
    void quotaUpgradeAddsOneGuaranteedOrgRowPerQuotaLackingOne() {
        PluginRun run = upgradeTwice("quota.GuaranteeQuotaUpgradeService", "", """
            "insert into t_gm_guaranteequota values (1, `org`, 21, `Branch`, 1000), (2, `other`, 0, `Buyer`, 500)",
            "insert into t_gm_reguaquota_entry values (2, 50, 1, `other`, 0, `Buyer`, 400)"
            """, "'t_gm_reguaquota_entry'");
        // Quota 2 already has a row, which keeps its limit 400 rather than taking the quota's 500.
        // Quota 1 gets a new row with its 1000.
        assertEquals(List.of("2|1|other|0|Buyer|400", "1|1|org|21|Branch|1000"),
                rows(run.table("t_gm_reguaquota_entry"), "fid", "fseq", "freguaranteetype", "fguaranteedorgid", "fguaranteedorgtext", "flimitamount"));
    }
}
