/*
 * Loads one payable and one invoice into a freshly booted in-memory host, drives
 * ManauAssignService.deductAmt, then checks the amounts it writes back onto both objects. The
 * first test traces an invoice of 100 across a payable that also holds a negative row. The second
 * passes two payables and shows the invoice is used up by the first before the second is reached,
 * so the order of the payable array matters.
 */
package kd.fi.ap.mservice.assign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A manual invoice assignment clears the payable's opposite rows, then spends the invoice on its rows in order. */
class ManauAssignServiceTest {

    /**
     * Compares with compareTo rather than equals, so a stored 0.00 or 30.000 still matches the
     * expected text whatever its scale.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    @Test
    void assignsTheInvoiceOverThePayableRows() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        // Clears the shared in-memory store before booting, so data from another test cannot leak
        // into the loaded bills.
        MemoryStore.clear();
        host.boot();
        // The payable's header uninvoiced 130 is the sum of its rows -20, 100 and 50; the
        // invoice's 100 splits into entries of 60 and 40.
        host.loadData("{\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"uninvoicedamt\":130,\"detailentry\":["
                + "{\"id\":11,\"e_pricetaxtotal\":-20,\"e_uninvoicedamt\":-20},"
                + "{\"id\":12,\"e_pricetaxtotal\":100,\"e_uninvoicedamt\":100},"
                + "{\"id\":13,\"e_pricetaxtotal\":50,\"e_uninvoicedamt\":50}]}],"
                + "\"ap_invoice\":[{\"id\":7,\"billno\":\"INV7\",\"billstatus\":\"C\",\"invoiceno\":\"N7\",\"pricetaxtotal\":100,"
                + "\"tax\":13,\"unrelatedamt\":100,\"entry\":[{\"id\":71,\"e_pricetaxtotal\":60,\"e_unrelatedamt\":60},"
                + "{\"id\":72,\"e_pricetaxtotal\":40,\"e_unrelatedamt\":40}]}]}");
        ManauAssignService service = new ManauAssignService();
        // The id list arrives as JSON-style array text and comes back as Long ids.
        assertEquals(Arrays.asList(7L), service.getInvoicePks("[7]"));

        DynamicObject fin = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(7L, "ap_invoice");
        Tuple<List<DynamicObject>, List<DynamicObject>> result = service.deductAmt(new DynamicObject[]{fin}, new DynamicObject[]{invoice});
        // The tuple holds one object in each list, matching the single payable and single invoice
        // passed in.
        assertEquals(1, result.item1.size());
        assertEquals(1, result.item2.size());

        DynamicObjectCollection rows = fin.getDynamicObjectCollection("detailentry");
        // Clearing row 11's -20 frees 20 more, so 120 goes to the positive rows: 100 fills row 12
        // and the last 20 goes to row 13, leaving 50 - 20 = 30.
        assertAmount("0", rows.get(0).getBigDecimal("e_uninvoicedamt"));
        assertAmount("0", rows.get(1).getBigDecimal("e_uninvoicedamt"));
        assertAmount("30", rows.get(2).getBigDecimal("e_uninvoicedamt"));
        assertAmount("20", rows.get(2).getBigDecimal("e_invoicedamt"));
        // The header falls by the invoice's 100 only: 130 - 100 = 30.
        assertAmount("30", fin.getBigDecimal("uninvoicedamt"));
        DynamicObject invRow = fin.getDynamicObjectCollection("inventry").get(0);
        assertEquals(7L, invRow.getLong("invid"));
        assertAmount("100", invRow.getBigDecimal("i_usedamt"));
        // The invoice's net amount, its 100 price-tax total less its tax of 13.
        assertAmount("87", invRow.getBigDecimal("i_amount"));
        assertEquals("1", invRow.getString("i_issupplement"));

        assertAmount("0", invoice.getBigDecimal("unrelatedamt"));
        // The invoice's own entries are used in order too: 60 from entry 71, then 40 from entry
        // 72, which ends fully related.
        assertAmount("0", invoice.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_unrelatedamt"));
        assertAmount("40", invoice.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_relatedamt"));
    }

    @Test
    void whatOnePayableTakesComesOffBeforeTheNext() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"uninvoicedamt\":100,\"detailentry\":["
                + "{\"id\":11,\"e_pricetaxtotal\":100,\"e_uninvoicedamt\":100}]},"
                + "{\"id\":2,\"billno\":\"AP2\",\"uninvoicedamt\":70,\"detailentry\":["
                + "{\"id\":21,\"e_pricetaxtotal\":70,\"e_uninvoicedamt\":70}]}],"
                + "\"ap_invoice\":[{\"id\":7,\"billno\":\"INV7\",\"pricetaxtotal\":100,\"unrelatedamt\":100,"
                + "\"entry\":[{\"id\":71,\"e_pricetaxtotal\":100,\"e_unrelatedamt\":100}]}]}");
        DynamicObject fin1 = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        DynamicObject fin2 = BusinessDataServiceHelper.loadSingle(2L, "ap_finapbill");
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(7L, "ap_invoice");

        // fin1 comes first in the array and takes all 100 of the invoice.
        new ManauAssignService().deductAmt(new DynamicObject[]{fin1, fin2}, new DynamicObject[]{invoice});

        assertAmount("0", fin1.getBigDecimal("uninvoicedamt"));
        assertAmount("70", fin2.getBigDecimal("uninvoicedamt"));
        // Nothing is left for fin2, so it keeps its 70 and gets no invoice row at all.
        assertEquals(0, fin2.getDynamicObjectCollection("inventry").size());
        assertAmount("0", invoice.getBigDecimal("unrelatedamt"));
    }
}
