/*
 * Runs the delete operation on ap_invoicematch in an in-memory host and checks what happens to the
 * matched invoice. boot loads organization 1, fully matched invoice 11 and draft match 7 naming
 * entry 111 of that invoice, plus an optional payable fragment. One test deletes freely and
 * expects the invoice's unmatched amounts and quantities to be restored. The other adds a payable
 * whose inventry uses the invoice and expects a refusal.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Deleting a match gives its invoice back as unmatched, unless the invoice was confirmed into a payable. */
class InvoiceMatchDeleteOpTest {

    /**
     * The payables text is spliced in after the ap_invoicematch array and before the closing
     * brace, so a non-empty value must begin with a comma, as the second test's does.
     */
    private static void boot(String payables) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Invoice 11 is fully matched: matchstatus 2 and nothing unmatched, with entry quantity 2,
        // base unit quantity 4 and no unmatched quantity.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"billstatus\":\"C\",\"ismatched\":true,\"matchstatus\":\"2\","
                + "\"pricetaxtotal\":113,\"unmatchamt\":0,\"entry\":[{\"id\":111,\"e_pricetaxtotal\":113,\"e_unmatchamt\":0,"
                + "\"quantity\":2,\"e_baseunitqty\":4,\"e_unmatchqty\":0}]}],"
                + "\"ap_invoicematch\":[{\"id\":7,\"billno\":\"M1\",\"org\":1,\"billstatus\":\"A\",\"matchmode\":\"total\","
                + "\"invoice_e\":[{\"id_i\":11,\"entryid_i\":111}]}]" + payables + "}");
    }

    @Test
    void deleteGivesTheInvoiceBackUnmatched() {
        boot("");
        OperationResult result = OperationServiceHelper.executeOperate("delete", "ap_invoicematch", new Object[]{7L}, OperateOption.create());
        assertTrue(result.isSuccess(), result.getMessage());
        assertNull(BusinessDataServiceHelper.loadSingle(7L, "ap_invoicematch"));
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(11L, "ap_invoice");
        assertFalse(invoice.getBoolean("ismatched"));
        assertEquals("0", invoice.getString("matchstatus"));
        // The whole 113 goes back to unmatched on the header and on the entry.
        assertEquals(0, new BigDecimal("113").compareTo(invoice.getBigDecimal("unmatchamt")));
        DynamicObject row = invoice.getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal("113").compareTo(row.getBigDecimal("e_unmatchamt")));
        // The unmatched quantities come back from the entry's own quantities: 2 from quantity and
        // 4 from e_baseunitqty.
        assertEquals(0, new BigDecimal("2").compareTo(row.getBigDecimal("e_unmatchqty")));
        assertEquals(0, new BigDecimal("4").compareTo(row.getBigDecimal("e_unmatchbaseqty")));
    }

    @Test
    void deleteRefusesWhenAPayableUsesTheInvoice() {
        // Payable 21 lists invoice 11 in its inventry with i_srctype 5.
        boot(",\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP1\",\"org\":1,\"inventry\":[{\"invid\":11,\"i_srctype\":\"5\"}]}]");
        OperationResult result = OperationServiceHelper.executeOperate("delete", "ap_invoicematch", new Object[]{7L}, OperateOption.create());
        assertFalse(result.isSuccess());
        // Expects the fixed refusal text, while match 7 remains and the invoice stays matched.
        assertTrue(result.getMessage().contains("不允许删除"), result.getMessage());
        assertNotNull(BusinessDataServiceHelper.loadSingle(7L, "ap_invoicematch"));
        assertTrue(BusinessDataServiceHelper.loadSingle(11L, "ap_invoice").getBoolean("ismatched"));
    }
}
