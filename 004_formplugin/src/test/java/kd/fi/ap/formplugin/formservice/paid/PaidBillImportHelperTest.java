/*
 * Imports opening paid bills through the import service and checks what the import computes, fills
 * in and refuses. start resets the store and loads one org, a base and a foreign currency, a rate
 * table, and an init record that is either finished or not. ROW is one USD bill with two entry
 * rows, dated before org 1's start date. Tests derive the other cases from ROW by text
 * replacement. The store's ap_paidbill list shows what was saved.
 */
package kd.fi.ap.formplugin.formservice.paid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.ImportServiceHelper;

/** Importing opening paid bills: amounts in the base currency are computed, rows of a closed org are refused. */
class PaidBillImportHelperTest {

    /**
     * finished sets isfinishinit on org 1's init record, and the import refuses bills of a
     * finished org.
     */
    private static void start(boolean finished) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2},"
                + "{\"id\":9,\"number\":\"USD\",\"name\":\"USD\",\"amtprecision\":2}],"
                + "\"bd_exratetable\":[{\"id\":8,\"number\":\"R\",\"name\":\"R\"}],"
                + "\"ap_init\":[{\"id\":100,\"org\":1,\"isfinishinit\":" + finished + ",\"standardcurrency\":7,"
                + "\"exratetable\":8,\"startdate\":\"2026-01-01\"}]}");
    }

    @SuppressWarnings("unchecked")
    private static OperationResult importRow(String json) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // Wraps a single parsed JSON object as a one-row import.
        rows.add((Map<String, Object>) JSON.parse(json));
        return ImportServiceHelper.importData("ap_paidbill", null, rows);
    }

    /**
     * The amounts are given as text, and the header total of 1 does not match the rows. The import
     * must parse the amounts and recalculate the total.
     */
    private static final String ROW = "{\"org\":{\"number\":\"O1\"},\"payorg\":{\"number\":\"O1\"},\"bizdate\":\"2025-12-15\","
            + "\"currency\":{\"number\":\"USD\"},\"exchangerate\":\"6.5\",\"actpayamt\":\"1\","
            + "\"entry\":[{\"e_actamt\":\"100.01\",\"e_unsettledamt\":\"5\"},{\"e_actamt\":\"20\"}]}";

    @Test
    void importComputesLocalAndUnsettledAmounts() {
        start(false);
        OperationResult result = importRow(ROW);
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        List<DynamicObject> bills = MemoryStore.all("ap_paidbill");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        // Base currency 7 comes from the init record's standard currency, since the row names only
        // USD.
        assertEquals(7L, bill.getDynamicObject("basecurrency").getPkValue());
        assertEquals(1L, bill.getLong("payorg_id"));
        // 100.01 + 20 = 120.01, which replaces the given 1.
        assertEquals(0, new BigDecimal("120.01").compareTo(bill.getBigDecimal("actpayamt")));
        // 120.01 x 6.5 = 780.065, rounded to two decimals.
        assertEquals(0, new BigDecimal("780.07").compareTo(bill.getBigDecimal("localamt")));
        DynamicObject first = bill.getDynamicObjectCollection("entry").get(0);
        // 100.01 x 6.5 = 650.065, which rounds to 650.07.
        assertEquals(0, new BigDecimal("650.07").compareTo(first.getBigDecimal("e_localamt")));
        // The given unsettled 5 is replaced by the row's paid amount of 100.01.
        assertEquals(0, new BigDecimal("100.01").compareTo(first.getBigDecimal("e_unsettledamt")));
    }

    @Test
    void thePayeeGivenByNumberIsTheSupplierOfThatNumber() {
        start(false);
        // Adds the supplier to the store already loaded by start. A new host here does not clear
        // it.
        new HostRunner(new PrintStream(new ByteArrayOutputStream(), true))
                .loadData("{\"bd_supplier\":[{\"id\":5,\"number\":\"S5\",\"name\":\"Supplier 5\"}]}");
        // The payee type and number are inserted just before the bizdate key.
        OperationResult result = importRow(ROW.replace("\"bizdate\"", "\"payeetype\":\"bd_supplier\",\"payee\":{\"number\":\"S5\"},\"bizdate\""));
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        DynamicObject bill = MemoryStore.all("ap_paidbill").get(0);
        assertEquals(5L, bill.getLong("payee_id"));
        // The payee name is taken from the supplier record.
        assertEquals("Supplier 5", bill.getString("payeename"));
    }

    @Test
    void rowsOfClosedOrgsOrWithoutAmountsAreRefused() {
        // A finished init refuses the unchanged row.
        start(true);
        assertFalse(importRow(ROW).isSuccess());
        start(false);
        // One entry row without an amount refuses the whole bill, even though the other row has
        // one.
        assertFalse(importRow(ROW.replace("\"e_actamt\":\"20\"", "\"e_actamt\":null")).isSuccess());
        // A business date equal to the start date is refused, so the date must fall before it.
        assertFalse(importRow(ROW.replace("\"bizdate\":\"2025-12-15\"", "\"bizdate\":\"2026-01-01\"")).isSuccess());
        // None of the three refused imports saved a bill.
        assertTrue(MemoryStore.all("ap_paidbill").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void eachRowsDateIsCheckedAgainstItsOwnOrgsStartDate() {
        start(false);
        // Org 3's init start date falls before ROW's business date, while org 1's falls after it.
        new HostRunner(new PrintStream(new ByteArrayOutputStream(), true)).loadData("{\"bos_org\":[{\"id\":3,\"number\":\"O3\"}],"
                + "\"ap_init\":[{\"id\":102,\"org\":3,\"standardcurrency\":7,\"exratetable\":8,\"startdate\":\"2025-12-01\"}]}");
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        rows.add((Map<String, Object>) JSON.parse(ROW));
        // Replacing O1 changes both org and payorg to O3.
        rows.add((Map<String, Object>) JSON.parse(ROW.replace("O1", "O3")));
        // The O3 row is refused by its own org's start date and the O1 row is saved. The import as
        // a whole still reports failure.
        assertFalse(ImportServiceHelper.importData("ap_paidbill", null, rows).isSuccess());
        assertEquals(1, MemoryStore.all("ap_paidbill").size());
    }
}
