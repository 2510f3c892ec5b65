/*
 * Each case boots an in-memory host, loads two invoices and builds an unsaved total-mode invoice
 * match with one row pointing at a chosen invoice id. It then runs save and reads the invoice back
 * from the store. Invoice 11 is loaded with bill status C and invoice 12 with status B, so one
 * builder covers both the success path and a refusal; id 99 points at no loaded invoice at all.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Saving an invoice match marks its audited invoices fully matched; a missing or unaudited invoice refuses. */
class InvoiceMatchSaveOpTest {

    private static DynamicObject match(long invoiceId) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        // Clearing before boot and load makes every call start from only the rows below, so
        // calling match a second time within one test wipes what the first save wrote.
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"billstatus\":\"C\",\"unmatchamt\":113,"
                + "\"entry\":[{\"id\":111,\"e_unmatchamt\":113,\"e_unmatchqty\":2}]},"
                + "{\"id\":12,\"billno\":\"INV2\",\"org\":1,\"billstatus\":\"B\",\"unmatchamt\":50,\"entry\":[{\"id\":121,\"e_unmatchamt\":50}]}]}");
        DynamicObject match = BusinessDataServiceHelper.newDynamicObject("ap_invoicematch");
        match.set("org", 1L);
        match.set("matchmode", "total");
        match.set("billstatus", "A");
        DynamicObject row = match.getDynamicObjectCollection("invoice_e").addNew();
        row.set("id_i", invoiceId);
        // The entry id follows the id-times-ten-plus-one pattern of the loaded data: 11 gives 111
        // and 12 gives 121, the ids of those invoices' only entries, while 99 gives 991, which
        // matches nothing.
        row.set("entryid_i", invoiceId * 10 + 1);
        return match;
    }

    private static OperationResult save(DynamicObject match) {
        return OperationServiceHelper.executeOperate("save", "ap_invoicematch", new DynamicObject[]{match}, OperateOption.create());
    }

    @Test
    void saveMarksTheInvoiceMatched() {
        OperationResult result = save(match(11L));
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(11L, "ap_invoice");
        assertTrue(invoice.getBoolean("ismatched"));
        assertEquals("2", invoice.getString("matchstatus"));
        // compareTo is used rather than equals, so a zero stored with any scale, such as 0.00,
        // still passes.
        assertEquals(0, BigDecimal.ZERO.compareTo(invoice.getBigDecimal("unmatchamt")));
        assertEquals(0, BigDecimal.ZERO.compareTo(invoice.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unmatchqty")));
    }

    @Test
    void saveRefusesAnUnauditedOrMissingInvoice() {
        OperationResult unaudited = save(match(12L));
        assertFalse(unaudited.isSuccess());
        assertTrue(unaudited.getMessage().contains("INV2"), unaudited.getMessage());
        assertFalse(BusinessDataServiceHelper.loadSingle(12L, "ap_invoice").getBoolean("ismatched"));

        // A missing invoice does not come back as a failed result; the test expects the save call
        // itself to throw.
        KDBizException missing = assertThrows(KDBizException.class, () -> save(match(99L)));
        assertTrue(missing.getMessage().contains("收票单不存在"), missing.getMessage());
    }
}
