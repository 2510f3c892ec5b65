/*
 * Imports invoice rows through the import service into a freshly booted host, then checks the
 * saved bills and the refusal messages. boot resets the store, sets user 1 and loads an org, a
 * currency, a rate table, a supplier and an init record. It also loads a permission row that
 * grants user 1 every item on every entity. Rows are JSON maps that refer to base data by number.
 * The import recalculates amounts from the entry rows, fills header fields the row leaves out, and
 * refuses bills that break its rules while saving the others.
 */
package kd.fi.ap.formplugin.formservice.invoice;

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

/** Importing invoices (ApInvoiceBillImportHelper through the invoice edit form). */
class ApInvoiceBillImportHelperTest {

    private static void boot() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        // The current user must match the holder of the permission row loaded below.
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        // The init record ties org 1 to standard currency 7 and rate table 3.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisbankroll\":true,\"fispurchase\":true,\"enable\":\"1\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2,\"priceprecision\":4}],"
                + "\"bd_exratetable\":[{\"id\":3,\"number\":\"ER\",\"name\":\"rates\"}],"
                + "\"bd_supplier\":[{\"id\":5,\"number\":\"V5\",\"name\":\"Supp 5\"}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":7,\"exratetable\":3,\"startdate\":\"2026-01-01\",\"currentdate\":\"2026-12-01\"}]}");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(String json) {
        // The cast goes through List<?> because the parsed array is not typed as a list of maps,
        // so each element is assumed to be a JSON object.
        return (List<Map<String, Object>>) (List<?>) JSON.parseArray(json);
    }

    @Test
    void importedInvoiceGetsInitDefaultsAndCalculatedAmounts() {
        boot();
        // The header total of 999 does not match the rows, and the test expects the calculated
        // value in its place.
        OperationResult result = ImportServiceHelper.importData("ap_invoice", null, rows("[{\"billno\":\"IMP1\","
                + "\"org\":{\"number\":\"O1\"},\"currency\":{\"number\":\"CNY\"},\"isincludetax\":false,\"pricetaxtotal\":999,"
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":{\"number\":\"V5\"},\"invoicetype\":\"SP\","
                + "\"entry\":[{\"quantity\":4,\"price\":25,\"taxrate\":10}]}]"));
        // The failure text lists every error and validation message of the import.
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        List<DynamicObject> bills = MemoryStore.all("ap_invoice");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        // 4 x 25 = 100 without tax. 10% tax adds 10, giving 110 for both the total and the
        // unrelated amount.
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("110").compareTo(bill.getBigDecimal("pricetaxtotal")));
        assertEquals(0, new BigDecimal("110").compareTo(bill.getBigDecimal("unrelatedamt")));
        // The purchasing org becomes org 1, and the base currency becomes 7, the init record's
        // standard currency.
        assertEquals(1L, bill.getLong("purorg.id"));
        assertEquals(7L, bill.getLong("basecurrency.id"));
        assertEquals("Supp 5", bill.getString("asstactname"));
        assertFalse(bill.getBoolean("isreffin"));
        // a special invoice (SP) is tax deductible
        assertTrue(bill.getBoolean("istaxdeduction"));
    }

    @Test
    void rowsBreakingImportRulesAreRefused() {
        boot();
        // Five bills in one import. Each message is prefixed with the 1-based position of its bill
        // in the list.
        OperationResult result = ImportServiceHelper.importData("ap_invoice", null, rows("["
                + "{\"billno\":\"R1\",\"org\":{\"number\":\"O1\"},\"entry\":[{\"quantity\":1,\"price\":5}]},"
                + "{\"billno\":\"R2\",\"org\":{\"number\":\"O1\"},\"currency\":{\"number\":\"CNY\"},\"entry\":[{\"quantity\":1}]},"
                + "{\"billno\":\"R3\",\"org\":{\"number\":\"O1\"},\"currency\":{\"number\":\"CNY\"},\"isincludetax\":true,\"entry\":[{\"quantity\":1}]},"
                + "{\"billno\":\"R4\",\"org\":{\"number\":\"O1\"},\"currency\":{\"number\":\"CNY\"},"
                + "\"entry\":[{\"quantity\":1,\"price\":5,\"discountmode\":\"PERCENT\",\"discountrate\":120}]},"
                + "{\"billno\":\"R5\",\"org\":{\"number\":\"O1\"},\"currency\":{\"number\":\"CNY\"},\"entry\":[{\"quantity\":1,\"price\":5},"
                // a gift row needs no price, also when its check box is given as text
                + "{\"quantity\":2,\"ispresent\":true},{\"quantity\":1,\"ispresent\":\"true\"}]}]"));
        String errors = String.valueOf(result.getAllErrorOrValidateInfo());
        // R1 has no currency.
        assertTrue(errors.contains("row 1: “结算币”不能为空。"), errors);
        // R2 leaves the tax-included flag unset and gives no unit price.
        assertTrue(errors.contains("row 2: 未打开“录入含税价”，“单价”必录。"), errors);
        // R3 turns the tax-included flag on but gives no tax-included amount.
        assertTrue(errors.contains("row 3: 已打开“录入含税价”，“应付金额”不能为空。"), errors);
        // R4 gives a percentage discount of 120 on its first entry row.
        assertTrue(errors.contains("row 4: 分录第1行，单位折扣（率）值不能大于100。"), errors);
        List<DynamicObject> bills = MemoryStore.all("ap_invoice");
        // Only R5 is saved, so the bad bills do not stop the valid one.
        assertEquals(1, bills.size());
        assertEquals("R5", bills.get(0).getString("billno"));
        // Entry index 2 is the gift row whose flag was given as the text "true", and it is stored
        // as boolean true.
        assertTrue(bills.get(0).getDynamicObjectCollection("entry").get(2).getBoolean("ispresent"));
    }
    @Test
    void importedForeignInvoiceGetsItsLocalTax() {
        boot();
        // A second host loads an extra currency into the same store without clearing it, so the
        // data from boot stays.
        new HostRunner(new PrintStream(new ByteArrayOutputStream(), true)).loadData(
                "{\"bd_currency\":[{\"id\":8,\"number\":\"USD\",\"name\":\"USD\",\"amtprecision\":2,\"priceprecision\":4}]}");
        // Exchange rate 7 converts the USD amounts into the base currency 7 from the init record.
        OperationResult result = ImportServiceHelper.importData("ap_invoice", null, rows("[{\"billno\":\"IMP2\","
                + "\"org\":{\"number\":\"O1\"},\"currency\":{\"number\":\"USD\"},\"exchangerate\":7,\"isincludetax\":false,"
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":{\"number\":\"V5\"},\"invoicetype\":\"PE\","
                + "\"entry\":[{\"quantity\":3,\"price\":10,\"taxrate\":13}]}]"));
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        // The store was cleared in boot, so the only saved invoice is this import's.
        DynamicObject bill = MemoryStore.all("ap_invoice").get(0);
        // 30 at 13% is 3.9 of tax, 27.3 at the rate 7: local amount 210 + local tax 27.3 = 237.3
        assertEquals(0, new BigDecimal("237.3").compareTo(bill.getBigDecimal("pricetaxtotalbase")));
        assertEquals(0, new BigDecimal("27.3").compareTo(bill.getBigDecimal("taxbase")));
        // The row's local tax equals the header's because the bill has only this row.
        assertEquals(0, new BigDecimal("27.3").compareTo(bill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_taxlocalamt")));
    }
}
