/*
 * Tests the noprotocoldelete operation on finance payables against an in-memory host. Each test
 * boots a fresh host from JSON, runs the delete on payable 31 and checks which payables and
 * invoices remain. One test covers invoice rows of two source types. The other covers the refusal
 * when the invoicecloudxh system property is on and no invoice of the bill is found.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Deleting the invoice rows of finance payables. */
class FinApBill4InvDeleteOpTest {

    private static void boot(String json) {
        // Output goes to a discarded byte stream, so boot logs stay out of the test run.
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        // Clears the store before boot so data from an earlier test cannot carry over.
        MemoryStore.clear();
        host.boot();
        host.loadData(json);
    }

    /**
     * Builds a submitted payable (status B) of 100 with one invoice row that points at invoice 21
     * and is fully used; srcType fills that row's i_srctype.
     */
    private static String bill(long id, String srcType) {
        return "{\"id\":" + id + ",\"billno\":\"AP-" + id + "\",\"billstatus\":\"B\",\"org\":1,\"currency\":1,"
                + "\"basecurrency\":1,\"quotation\":\"0\",\"exchangerate\":1,\"pricetaxtotal\":100,"
                + "\"detailentry\":[{\"e_pricetaxtotal\":100,\"e_amount\":100}],"
                + "\"inventry\":[{\"invid\":21,\"i_srctype\":\"" + srcType + "\",\"i_pricetaxtotal\":100,"
                + "\"i_amount\":100,\"i_usedamt\":100}]}";
    }

    @Test
    void deletingABillDeletesItsCollectedInvoiceAndKeepsTheOneItCameFrom() {
        // The replace hits the only "}]}" in the bill text, the end of its inventry array, and
        // appends a second row for invoice 22 with type "2", while invoice 21 keeps type "1".
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"amtprecision\":2,\"priceprecision\":2}],"
                + "\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"billstatus\":\"C\",\"org\":1},"
                + "{\"id\":22,\"billno\":\"INV-2\",\"billstatus\":\"C\",\"org\":1}],"
                + "\"ap_finapbill\":[" + bill(31, "1").replace("}]}", "},{\"invid\":22,\"i_srctype\":\"2\"}]}") + "]}");
        OperationResult result = OperationServiceHelper.executeOperate("noprotocoldelete", "ap_finapbill",
                new Object[]{31L}, OperateOption.create());
        String messages = String.valueOf(result.getAllErrorOrValidateInfo());
        assertTrue(result.isSuccess(), messages);
        // The payable and the invoice of its type "1" row are deleted together, while invoice 22
        // of the type "2" row stays.
        assertNull(BusinessDataServiceHelper.loadSingle(31L, "ap_finapbill"));
        assertNull(BusinessDataServiceHelper.loadSingle(21L, "ap_invoice"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(22L, "ap_invoice"));
    }

    @Test
    void theInvoiceCloudRefusesWhenThePoolHasNoInvoiceOfTheBill() {
        // No ap_invoice data is loaded, and the single row gets serial number S1 and type "3".
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"amtprecision\":2,\"priceprecision\":2}],"
                + "\"ap_finapbill\":[" + bill(31, "3").replace("\"invid\":21,", "\"invid\":21,\"i_serialno\":\"S1\",") + "]}");
        // The property is set only around this call and cleared in finally, so other tests run
        // with it off.
        System.setProperty("invoicecloud.invoicecloudxh", "true");
        try {
            OperationResult result = OperationServiceHelper.executeOperate("noprotocoldelete", "ap_finapbill",
                    new Object[]{31L}, OperateOption.create());
            assertFalse(result.isSuccess());
            assertTrue(String.valueOf(result.getAllErrorOrValidateInfo()).contains("no invoice of bill 21"));
            // The refused delete leaves the bill and its one invoice row in place.
            assertEquals(1, BusinessDataServiceHelper.loadSingle(31L, "ap_finapbill").getDynamicObjectCollection("inventry").size());
        } finally {
            System.clearProperty("invoicecloud.invoicecloudxh");
        }
    }
}
