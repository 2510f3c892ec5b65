/*
 * Checks how GlInvoiceViewImpl.view groups finance payables and invoices into view results. One
 * test loads two orgs, four payables and three invoices, passes all their ids per entity and
 * indexes the results by entity and bill id to assert which bills get a page and what each page
 * carries.
 */
package kd.fi.ap.business.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;

/** The ledger's invoice view: one page per entity and org, standalone invoices one each, linked ones once. */
class GlInvoiceViewImplTest {

    /**
     * Payables 31 and 32 of org 1 carry serials S1 and S5, payable 33 of org 2 carries S9, and 34
     * has no invoice rows. Invoice 21 shares S1 with payable 31, 22 has S2 and 23 has no serial.
     * Four results are expected: one page for org 1 keyed by bill 31, one for org 2, invoice 22,
     * and a failure for invoice 23.
     */
    @Test
    void groupsBillsByOrgAndShowsEachInvoiceOnce() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
                + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"org\":1,\"inventry\":[{\"invid\":21,\"i_serialno\":\"S1\"}]},"
                + "{\"id\":32,\"billno\":\"AP-2\",\"org\":1,\"inventry\":[{\"invid\":25,\"i_serialno\":\"S5\"}]},"
                + "{\"id\":34,\"billno\":\"AP-4\",\"org\":1},"
                + "{\"id\":33,\"billno\":\"AP-3\",\"org\":2,\"inventry\":[{\"invid\":29,\"i_serialno\":\"S9\"}]}],"
                + "\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"serialno\":\"S1\"},"
                + "{\"id\":22,\"billno\":\"INV-2\",\"serialno\":\"S2\"},{\"id\":23,\"billno\":\"INV-3\"}]}");
        Map<String, List<Long>> billMap = new HashMap<String, List<Long>>();
        billMap.put("ap_finapbill", new ArrayList<Long>(Arrays.asList(31L, 32L, 33L, 34L)));
        billMap.put("ap_invoice", new ArrayList<Long>(Arrays.asList(21L, 22L, 23L)));

        List<InvoiceResult> results = new GlInvoiceViewImpl().view(billMap);

        // The key joins entity and id because the same numeric id could exist in both entities.
        Map<String, InvoiceResult> byBill = new HashMap<String, InvoiceResult>();
        for (InvoiceResult r : results) {
            byBill.put(r.getEntityId() + ":" + r.getBillId(), r);
        }
        // The size is checked first, with the keys present as the failure message.
        assertEquals(4, results.size(), byBill.keySet().toString());
        InvoiceResult org1 = byBill.get("ap_finapbill:31");
        assertTrue(org1.isSuccess());
        assertEquals("er_invoicecloudpage_pc", org1.getFormShowParameter().getFormId());
        assertEquals(Arrays.asList("31", "32"), org1.getFormShowParameter().getCustomParams().get("billIds"));
        assertEquals(Arrays.asList("S1", "S5"), org1.getFormShowParameter().getCustomParams().get("serialNos"));
        // AP-4 has no invoice rows: left out
        assertTrue(byBill.get("ap_finapbill:33").isSuccess());
        // invoice 21 is shown with its payable; 22 alone; 23 has no cloud invoice
        assertNull(byBill.get("ap_invoice:21"));
        assertEquals(Arrays.asList("S2"), byBill.get("ap_invoice:22").getFormShowParameter().getCustomParams().get("serialNos"));
        InvoiceResult none = byBill.get("ap_invoice:23");
        assertFalse(none.isSuccess());
        assertEquals("无法查看发票，当前单据未关联发票。", none.getErrorMsg());
    }
}
