/*
 * Tests the delete operation on ap_invoice. Deleting invoice 21, whose serialno S1 matches cloud
 * invoice 51, sets 51's usedstatus to "0" and empties its expenseid. Cloud invoice 52, whose
 * serial and expense belong elsewhere, keeps "1". An invoice with isreffin set and a
 * businesssource is refused by default, with a message naming that source. The same invoice is
 * deleted once the option variable isreffin is "true".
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Deleting invoices releases their cloud invoices; invoices made by bill collection are refused. */
class InvoiceDeleteOpTest {

    /**
     * Host output is discarded, and the store is cleared before boot and loadData so that each
     * test starts only from its own JSON.
     */
    private static void boot(String json) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(json);
    }

    @Test
    void deleteReleasesTheCloudInvoice() {
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"rim_invoice\":[{\"id\":51,\"serialno\":\"S1\",\"expenseid\":\"21\",\"expensenum\":\"INV-1\",\"usedstatus\":\"1\"},"
                + "{\"id\":52,\"serialno\":\"S2\",\"expenseid\":\"99\",\"expensenum\":\"X\",\"usedstatus\":\"1\"}],"
                + "\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"billstatus\":\"A\",\"org\":1,\"serialno\":\"S1\"}]}");
        OperationResult result = OperationServiceHelper.executeOperate("delete", "ap_invoice", new Object[]{21L},
                OperateOption.create());
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertNull(BusinessDataServiceHelper.loadSingle(21L, "ap_invoice"));
        // The cloud invoice is found through the shared serial S1, and its expenseid 21 is the id
        // of the deleted invoice.
        DynamicObject released = BusinessDataServiceHelper.loadSingle(51L, "rim_invoice");
        assertEquals("0", released.getString("usedstatus"));
        assertEquals("", released.getString("expenseid"));
        // Cloud invoice 52 has serial S2 and expense 99, neither of which belongs to the deleted
        // invoice, so it stays in use.
        assertEquals("1", BusinessDataServiceHelper.loadSingle(52L, "rim_invoice").getString("usedstatus"));
    }

    @Test
    void collectedInvoiceIsRefusedUnlessAutomatic() {
        String json = "{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"ap_invoice\":[{\"id\":22,\"billno\":\"INV-2\",\"billstatus\":\"A\",\"org\":1,"
                + "\"isreffin\":true,\"businesssource\":\"AP-9\"}]}";
        boot(json);
        OperationResult result = OperationServiceHelper.executeOperate("delete", "ap_invoice", new Object[]{22L},
                OperateOption.create());
        // The refusal comes back in the result rather than as an exception, and the invoice
        // remains in the store.
        assertFalse(result.isSuccess());
        // The first message names the source bill AP-9 taken from businesssource.
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("AP-9"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(22L, "ap_invoice"));

        // A new option carrying the isreffin variable as the text "true" lets the same delete
        // through.
        OperateOption auto = OperateOption.create();
        auto.setVariableValue("isreffin", "true");
        assertTrue(OperationServiceHelper.executeOperate("delete", "ap_invoice", new Object[]{22L}, auto).isSuccess());
        assertNull(BusinessDataServiceHelper.loadSingle(22L, "ap_invoice"));
    }
}
