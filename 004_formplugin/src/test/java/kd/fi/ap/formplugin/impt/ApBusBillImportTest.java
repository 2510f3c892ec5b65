/*
 * Imports business payable bills into a freshly booted host and checks the saved bill and the
 * refusal messages. boot resets the store, sets user 1, and loads an org, a currency, a rate
 * table, two settlement types and an init record. It also loads a permission row for user 1 on
 * every entity. The import recalculates amounts from the entry rows and checks each bill's
 * settlement type, currency and unit price, saving only the bills that pass.
 */
package kd.fi.ap.formplugin.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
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

/** Importing business payable bills (ApBusBillImport with BusApBillImportHelper through the edit form). */
class ApBusBillImportTest {

    private static void boot() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        // The current user must match the holder of the permission row loaded below.
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        // Settlement type ST1 is enabled and ST2 disabled, so one can be accepted and the other
        // refused.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisbankroll\":true}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2,\"priceprecision\":4}],"
                + "\"bd_exratetable\":[{\"id\":3,\"number\":\"ER\",\"name\":\"rates\"}],"
                + "\"bd_settlementtype\":[{\"id\":4,\"number\":\"ST1\",\"enable\":true},{\"id\":5,\"number\":\"ST2\",\"enable\":false}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":1,\"exratetable\":3,\"startdate\":\"2026-01-01\",\"currentdate\":\"2026-12-01\"}]}");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(String json) {
        // The cast goes through List<?> because the parsed array is not typed as a list of maps,
        // so each element is assumed to be a JSON object.
        return (List<Map<String, Object>>) (List<?>) JSON.parseArray(json);
    }

    @Test
    void importedRowBecomesSavedBillWithCalculatedAmounts() {
        boot();
        // The given header amount of 999 is expected to give way to the total from the rows.
        OperationResult result = ImportServiceHelper.importData("ap_busbill", null, rows("[{\"billno\":\"IMP1\","
                + "\"org\":{\"number\":\"O1\"},\"currency\":{\"number\":\"CNY\"},\"isincludetax\":false,\"amount\":999,"
                + "\"entry\":[{\"e_quantity\":4,\"e_unitprice\":25,\"e_taxrate\":10}]}]"));
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        List<DynamicObject> bills = MemoryStore.all("ap_busbill");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        // 4 x 25 = 100 without tax. 10% adds 10, giving a total of 110.
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("110").compareTo(bill.getBigDecimal("pricetaxtotal")));
        // An imported bill is stored with source type "1" and isperiod false.
        assertEquals("1", bill.getString("billsrctype"));
        assertFalse(bill.getBoolean("isperiod"));
    }

    @Test
    void rowsBreakingImportRulesAreRefused() {
        boot();
        // A shared entry row with a quantity and a unit price, so the bills that use it differ
        // only in header fields.
        String entry = ",\"entry\":[{\"e_quantity\":1,\"e_unitprice\":5}]";
        // R1 uses the disabled type and R2 an unknown one. R3 gives no unit price, R4 has no
        // currency, and R5 is valid.
        OperationResult result = ImportServiceHelper.importData("ap_busbill", null, rows("["
                + "{\"billno\":\"R1\",\"org\":{\"number\":\"O1\"},\"currency\":{\"number\":\"CNY\"},\"settlementtype\":{\"number\":\"ST2\"}" + entry + "},"
                + "{\"billno\":\"R2\",\"org\":{\"number\":\"O1\"},\"currency\":{\"number\":\"CNY\"},\"settlementtype\":{\"number\":\"ST9\"}" + entry + "},"
                + "{\"billno\":\"R3\",\"org\":{\"number\":\"O1\"},\"currency\":{\"number\":\"CNY\"},\"isincludetax\":false,\"entry\":[{\"e_quantity\":1}]},"
                + "{\"billno\":\"R4\",\"org\":{\"number\":\"O1\"}" + entry + "},"
                + "{\"billno\":\"R5\",\"org\":{\"number\":\"O1\"},\"currency\":{\"number\":\"CNY\"},\"settlementtype\":{\"number\":\"ST1\"},\"isincludetax\":false" + entry + "}]"));
        String errors = String.valueOf(result.getAllErrorOrValidateInfo());
        assertTrue(errors.contains("编码为ST2的结算方式为禁用状态"), errors);
        assertTrue(errors.contains("编码为ST9的结算方式在系统内不存在"), errors);
        // The row number in this message counts entry rows within the bill, not bills.
        assertTrue(errors.contains("第1行：请补充“单价”"), errors);
        assertTrue(errors.contains("结算币"), errors);
        List<DynamicObject> bills = MemoryStore.all("ap_busbill");
        // Only R5 is saved, so the refused bills do not stop the valid one.
        assertEquals(1, bills.size());
        assertEquals("R5", bills.get(0).getString("billno"));
    }
}
