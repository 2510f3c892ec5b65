/*
 * Tests deleting an invoice row from a payable. The invoice is first matched to the payable
 * through the articulate service, which writes a match record. Then the delete service is asked to
 * remove that row. The assertions check that the amounts return, the row and the match record are
 * gone, and the invoice itself is deleted.
 */
package kd.fi.ap.business.invoice.delinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.articulate.FinApInvoiceArticulateServiceImpl;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;

/** Deleting a collected invoice row from a payable undoes its match and deletes the collected invoice. */
class FinApInvEntryDeleteServiceImplTest {

    /** The host's preset write-off types and entity objects the match records refer to. */
    static final String PRESETS = "\"msmod_writeofftype\":[{\"id\":1893666267970144256,\"number\":\"ap_ap\"},"
            + "{\"id\":1893667005572058112,\"number\":\"inv_ap\"},{\"id\":1893666802358029312,\"number\":\"inv_inv\"}],"
            + "\"bos_entityobject\":[{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\"},{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\"}],";

    /**
     * Holds invoice 11, of 113 and flagged isreffin, and payable 21 of 200. The payable already
     * holds an invoice row for invoice 11 with source type 1 and 113 used, but no match has been
     * made yet.
     */
    static final String DATA = "{" + PRESETS + "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
            + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
            + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
            + "\"invoicestatus\":\"0\",\"isreffin\":true,\"pricetaxtotal\":113,\"tax\":13,\"unrelatedamt\":113,"
            + "\"entry\":[{\"id\":111,\"e_pricetaxtotal\":113,\"e_unrelatedamt\":113}]}],"
            + "\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
            + "\"pricetaxtotal\":200,\"uninvoicedamt\":200,\"detailentry\":[{\"id\":211,\"e_pricetaxtotal\":200,\"e_uninvoicedamt\":200}],"
            + "\"inventry\":[{\"id\":212,\"invid\":11,\"i_srctype\":\"1\",\"i_pricetaxtotal\":113,\"i_usedamt\":113}]}]}";

    @Test
    void deletingACollectedRowUndoesTheMatchAndDeletesTheInvoice() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(DATA);
        // Matches invoice 11 with payable 21. get(0) keeps the id of the first returned match
        // record, which is checked below for deletion. The payable's uninvoiced amount drops from
        // 200 by 113 to 87.
        Object recordId = new FinApInvoiceArticulateServiceImpl().articulate(new InvoiceArticulateContext(),
                new Long[]{11L}, new Long[]{21L}).get(0);
        assertEquals(0, new BigDecimal("87").compareTo(BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill").getBigDecimal("uninvoicedamt")));

        // Maps each payable id to the invoice ids whose rows are to go; here payable 21 maps to
        // invoice 11.
        Map<Long, Set<Long>> bill4Invoice = new HashMap<>();
        bill4Invoice.put(21L, Collections.singleton(11L));
        InvEntryDeleteParam param = new InvEntryDeleteParam();
        // The call below runs with operate key deleteinventry and setDeleteInvRow(true). It
        // removes the row, gives the 113 back to the payable, and deletes both the record and the
        // invoice, as the checks after it show.
        param.setBill4InvoiceMap(bill4Invoice).setOperateKey("deleteinventry").setDeleteInvRow(true).setAppId("ap");
        new FinApInvEntryDeleteServiceImpl().deleteInvoiceRow(param);

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill");
        assertEquals(0, bill.getDynamicObjectCollection("inventry").size());
        assertEquals(0, new BigDecimal("200").compareTo(bill.getBigDecimal("uninvoicedamt")));
        // loadSingle returns null for both the match record and the invoice, which shows they were
        // deleted, not only unlinked.
        assertNull(BusinessDataServiceHelper.loadSingle(recordId, "ap_matchrecord_verify"));
        assertNull(BusinessDataServiceHelper.loadSingle(11L, "ap_invoice"));
    }
}
