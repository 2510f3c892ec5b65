/*
 * Imports payable bills with the "period" import type into the in-memory store, then checks the
 * saved records and the result. A bill dated before its organization's start date is kept as a
 * period bill with computed totals. A bill dated on or after that start date is refused. Each row
 * is checked against the start date of its own organization. A whole-number tax rate on a
 * tax-inclusive bill entered by total keeps its tax. Each test boots a fresh host and clears the
 * store before loading data.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.ImportServiceHelper;

/** Importing opening (period) payables: marked as period bills, totals computed, rows after the start refused. */
class PeriodBillImportTest {

    /**
     * Each element of the parsed array is a fastjson JSONObject, which implements Map, so the
     * unchecked cast holds. An element that is not an object would throw ClassCastException here.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(String json) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Object row : JSON.parseArray(json)) {
            rows.add((Map<String, Object>) row);
        }
        return rows;
    }

    @Test
    void openingPayableIsImportedAsAPeriodBillWithItsTotalsAndALaterDateIsRefused() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // The ap_init row gives org 1 its base currency 7 and its start date 2026-01-01. The start
        // date is what the import checks each bizdate against.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"Supplier 1\",\"bizfunction\":\"1,2,3,4\"}],"
                + "\"bd_exratetable\":[{\"id\":1,\"number\":\"ER\",\"name\":\"ER\"}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":7,\"exratetable\":1,\"startdate\":\"2026-01-01\",\"isfinishinit\":false}]}");
        // Both bills reuse these detail rows, so P1 and P2 differ only in bill number, date and
        // status. Only the date decides which one is refused.
        String entry = "\"detailentry\":[{\"quantity\":2,\"price\":100,\"discountmode\":\"PERUNIT\",\"discountrate\":10,\"taxrate\":10},"
                + "{\"quantity\":1,\"price\":50,\"taxrate\":0}]";

        // P1 is dated 2025-12-20, before the start, and carries status C. P2 is dated exactly
        // 2026-01-01, so a date equal to the start date counts as not before it and is refused.
        OperationResult result = ImportServiceHelper.importData("ap_finapbill", "period", rows("["
                + "{\"billno\":\"P1\",\"org\":{\"number\":\"O1\"},\"bizdate\":\"2025-12-20\",\"asstact\":{\"number\":\"S1\"},"
                + "\"currency\":{\"number\":\"CNY\"},\"billstatus\":\"C\"," + entry + "},"
                + "{\"billno\":\"P2\",\"org\":{\"number\":\"O1\"},\"bizdate\":\"2026-01-01\",\"asstact\":{\"number\":\"S1\"},"
                + "\"currency\":{\"number\":\"CNY\"}," + entry + "}]"));

        // The refused P2 does not stop P1 from being saved, so each row passes or fails on its
        // own.
        List<DynamicObject> bills = MemoryStore.all("ap_finapbill");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        assertEquals("P1", bill.getString("billno"));
        assertTrue(bill.getBoolean("isperiod"));
        // an opening bill keeps its date before the start (not moved to the start as an ordinary import's would be)
        assertEquals("2025-12-20", new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("bizdate")));
        assertEquals("bd_supplier", bill.getString("asstacttype"));
        assertEquals("credit", bill.getString("purmode"));
        // (100 - 10) x 1.1 x 2 + 50 = 248, tax 18; same currency as the base currency: rate 1
        assertEquals(0, new BigDecimal("248").compareTo(bill.getBigDecimal("pricetaxtotal")));
        assertEquals(0, new BigDecimal("18").compareTo(bill.getBigDecimal("tax")));
        assertEquals(0, BigDecimal.ONE.compareTo(bill.getBigDecimal("exchangerate")));
        // The imported status C is not kept as given. The test checks only that the saved status
        // differs from C.
        assertFalse("C".equals(bill.getString("billstatus")));

        // A partly successful import still reports overall failure. There is exactly one error,
        // and it names the refused date.
        assertFalse(result.isSuccess());
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage().contains("2026-01-01"), errors.get(0).getMessage());
    }

    @Test
    void eachRowsDateIsCheckedAgainstItsOwnOrgsStartDate() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Org 1 starts 2026-07-01 and org 2 starts earlier, on 2026-04-01, so the same date can
        // pass for one organization and fail for the other.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\"},{\"id\":2,\"number\":\"O2\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"amtprecision\":2}],\"bd_exratetable\":[{\"id\":1}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"bizfunction\":\"1,2,3,4\"}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":7,\"exratetable\":1,\"startdate\":\"2026-07-01\"},"
                + "{\"id\":2,\"org\":2,\"standardcurrency\":7,\"exratetable\":1,\"startdate\":\"2026-04-01\"}]}");
        String bill = "{\"billno\":\"OB-1\",\"org\":{\"number\":\"O1\"},\"bizdate\":\"2026-06-20\",\"asstact\":{\"number\":\"S1\"},"
                + "\"detailentry\":[{\"quantity\":1,\"price\":50}]}";

        // The second row comes from string replaces: bill OB-3, org O2, date 2026-05-15. That date
        // is before org 1's start but after org 2's start, so only a check against the row's own
        // organization refuses it. OB-1 (2026-06-20, before 2026-07-01) is kept.
        OperationResult result = ImportServiceHelper.importData("ap_finapbill", "period", rows("[" + bill + ","
                + bill.replace("OB-1", "OB-3").replace("O1", "O2").replace("06-20", "05-15") + "]"));

        assertFalse(result.isSuccess());
        assertEquals(1, MemoryStore.all("ap_finapbill").size());
        assertEquals("OB-1", MemoryStore.all("ap_finapbill").get(0).getString("billno"));
    }

    /** A tax-inclusive bill entered by total with a whole-number tax rate such as 13 keeps its tax in the totals. */
    @Test
    void aWholeNumberTaxRateIsKeptInTheTaxInclusiveTotals() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"amtprecision\":2}],\"bd_exratetable\":[{\"id\":1}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"bizfunction\":\"1,2,3,4\"}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":7,\"exratetable\":1,\"startdate\":\"2026-01-01\"}]}");

        // The tax rate 13 is written as a whole percent. The row's total of 226 is given directly
        // because the bill is entered tax-inclusive and by total.
        OperationResult result = ImportServiceHelper.importData("ap_finapbill", "period", rows("[{\"billno\":\"OB-1\",\"org\":{\"number\":\"O1\"},"
                + "\"bizdate\":\"2025-12-20\",\"asstact\":{\"number\":\"S1\"},\"isincludetax\":true,\"ispricetotal\":true,"
                + "\"detailentry\":[{\"quantity\":2,\"price\":100,\"taxrate\":13,\"e_pricetaxtotal\":226}]}]"));

        // On failure the error list is printed, so a refused row shows why.
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        DynamicObject bill = MemoryStore.all("ap_finapbill").get(0);
        // 100 x 1.13 x 2 = 226, of which tax 26
        assertEquals(0, new BigDecimal("226").compareTo(bill.getBigDecimal("pricetaxtotal")), bill.getBigDecimal("pricetaxtotal").toPlainString());
        assertEquals(0, new BigDecimal("26").compareTo(bill.getBigDecimal("tax")), bill.getBigDecimal("tax").toPlainString());
    }
}
