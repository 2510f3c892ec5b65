/*
 * Imports ap_payapply rows through ImportServiceHelper.importData and checks what the import check
 * fills in and what it refuses. boot seeds org 1, CNY 1 and USD 2, a rate of 7 from USD to CNY in
 * table 3, an ap_init naming CNY as standard currency, and one stored apply PA1 whose entry 11 has
 * pay and apply amounts of 100. Import rows are written as JSON strings and parsed into maps. The
 * override test also passes an import mode and the key field used to find stored bills.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.ImportServiceHelper;

/** Importing payment applies (PayApplyImportCheck with ApplyPayBillImportHelper). */
class PayApplyImportCheckTest {

    private static void boot() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisaccounting\":true,\"fisbankroll\":true}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2},{\"id\":2,\"number\":\"USD\",\"name\":\"USD\",\"amtprecision\":2}],"
                + "\"bd_exratetable\":[{\"id\":3,\"number\":\"ER\"}],"
                + "\"bd_exrate\":[{\"id\":1,\"exratetable\":3,\"orgcur\":2,\"cur\":1,\"excval\":7,\"quotetype\":false,\"effectdate\":\"2020-01-01\"}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":1,\"exratetable\":3,\"startdate\":\"2026-01-01\"}],"
                + "\"ap_payapply\":[{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"A\",\"applyorg\":1,\"settleorg\":1,\"paycurrency\":1,\"settlecurrency\":1,\"sourcebillid\":500,"
                + "\"entry\":[{\"id\":11,\"e_payamount\":100,\"e_applyamount\":100}]}]}");
    }

    /**
     * JSON.parseArray returns a list of JSONObject, which implements Map<String, Object>. The cast
     * through List<?> only changes the compile-time type.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(String json) {
        return (List<Map<String, Object>>) (List<?>) JSON.parseArray(json);
    }

    /**
     * currencies is a JSON fragment that must end with a comma, since "entry" is appended after
     * it. The applying org is given by its number O1.
     */
    private static String row(String no, String currencies, String applyAmt, String payAmt) {
        return "{\"billno\":\"" + no + "\",\"applyorg\":{\"number\":\"O1\"}," + currencies
                + "\"entry\":[{\"e_applyamount\":" + applyAmt + ",\"e_payamount\":" + payAmt + "}]}";
    }

    @Test
    void importedApplyGetsOrgsRateAndSettlementAmounts() {
        boot();
        // Pay currency USD and settle currency CNY. The header applyamount of 1 is later replaced
        // by the sum of the rows.
        String currencies = "\"paycurrency\":{\"number\":\"USD\"},\"settlecurrency\":{\"number\":\"CNY\"},\"applyamount\":1,";
        OperationResult result = ImportServiceHelper.importData("ap_payapply", null, rows("[" + row("N1", currencies, "100", "150") + "]"));
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        // Picks the imported bill N1 out of every stored apply, which includes the seeded PA1.
        DynamicObject bill = null;
        for (DynamicObject b : MemoryStore.all("ap_payapply")) {
            if ("N1".equals(b.getString("billno"))) {
                bill = b;
            }
        }
        assertEquals(1L, bill.getLong("settleorg_id"));
        assertEquals(1L, bill.getLong("payorg_id"));
        assertEquals("1", bill.getString("billsrctype"));
        // 7 comes from the bd_exrate row converting USD (2) to CNY (1).
        assertEquals(0, new BigDecimal("7").compareTo(bill.getBigDecimal("exchangerate")));
        DynamicObject entry = bill.getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal("100").compareTo(entry.getBigDecimal("e_approvedamt")));
        // Settlement amount = 100 x 7 = 700. Header applyamount becomes the row sum of 100, not
        // the 1 that was sent.
        assertEquals(0, new BigDecimal("700").compareTo(entry.getBigDecimal("e_appseleamount")));
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("applyamount")));
        assertEquals(0, new BigDecimal("700").compareTo(bill.getBigDecimal("aprseleamount")));
    }

    @Test
    void rowsWithWrongAmountsOrCurrenciesAreRefused() {
        boot();
        String currencies = "\"paycurrency\":{\"number\":\"CNY\"},\"settlecurrency\":{\"number\":\"CNY\"},";
        // R1 applies 0, R2 applies 200 against a payable 150, R3 applies -10 against a positive
        // 150, and R4 has no settle currency.
        OperationResult result = ImportServiceHelper.importData("ap_payapply", null, rows("["
                + row("R1", currencies, "0", "150") + "," + row("R2", currencies, "200", "150") + ","
                + row("R3", currencies, "-10", "150") + "," + row("R4", "\"paycurrency\":{\"number\":\"CNY\"},", "10", "150") + "]"));
        String errors = String.valueOf(result.getAllErrorOrValidateInfo());
        assertTrue(errors.contains("分录第1行：申请金额不允许为0"), errors);
        assertTrue(errors.contains("“明细”第1行：申请金额应>0且≤应付金额"), errors);
        assertTrue(errors.contains("分录第1行：应付金额和申请金额需方向相同"), errors);
        assertTrue(errors.contains("结算币"), errors);
        // None of the four rows is saved; only the seeded PA1 remains.
        assertEquals(1, MemoryStore.all("ap_payapply").size());
    }

    @Test
    void overrideImportChangesTheStoredBillTheKeyFieldsFind() {
        boot();
        // Rows are found by billno. Row 1 finds PA1 but its pay amount 99 differs from the stored
        // 100. Row 2 names PA9, which does not exist. Row 3 finds PA1 with pay 100 and sets apply
        // to 60.
        OperationResult result = ImportServiceHelper.importData("ap_payapply", null, rows("["
                + "{\"billno\":\"PA1\",\"entry\":[{\"id\":11,\"e_applyamount\":50,\"e_payamount\":99}]},"
                + "{\"billno\":\"PA9\",\"entry\":[{\"e_applyamount\":50,\"e_payamount\":100}]},"
                + "{\"billno\":\"PA1\",\"entry\":[{\"id\":11,\"e_applyamount\":60,\"e_payamount\":100}]}]"),
                "override", Collections.singletonList("billno"));
        String errors = String.valueOf(result.getAllErrorOrValidateInfo());
        assertTrue(errors.contains("row 1: “明细”第1行：导入的应付金额和源单不等"), errors);
        assertTrue(errors.contains("row 2: 目标单据不存在或目标单据不唯一"), errors);
        assertEquals(1, MemoryStore.all("ap_payapply").size());
        // The stored entry keeps id 11 and takes the apply amount 60 from the third row.
        DynamicObject entry = MemoryStore.get("ap_payapply", 1L).getDynamicObjectCollection("entry").get(0);
        assertEquals(11L, entry.getPkValue());
        assertEquals(0, new BigDecimal("60").compareTo(entry.getBigDecimal("e_applyamount")), errors);
    }
}
