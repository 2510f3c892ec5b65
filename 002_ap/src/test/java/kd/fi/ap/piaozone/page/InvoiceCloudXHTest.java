/*
 * Checks queryInvStatus against an invoice pool that only knows serial number S1: invoice 21
 * carries S1 and invoice 22 carries S9.
 */
package kd.fi.ap.piaozone.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;

/** The invoice cloud's state of the invoices, asked of the invoice pool by serial number. */
class InvoiceCloudXHTest {

    @Test
    void anInvoiceThePoolDoesNotHoldIsAFailedQuery() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        // The store is cleared before boot, so records from earlier tests do not leak in.
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"rim_invoice\":[{\"id\":51,\"serialno\":\"S1\"}],"
                + "\"ap_invoice\":[{\"id\":21,\"serialno\":\"S1\"},{\"id\":22,\"serialno\":\"S9\"}]}");
        DynamicObject held = BusinessDataServiceHelper.loadSingle(21L, "ap_invoice");
        DynamicObject missing = BusinessDataServiceHelper.loadSingle(22L, "ap_invoice");

        // The held invoice yields one status entry, while the unknown serial makes the whole query
        // throw PZAuthException instead of returning an empty list.
        assertEquals(1, new InvoiceCloudXH().queryInvStatus(new DynamicObject[]{held}).size());
        assertThrows(PZAuthException.class, () -> new InvoiceCloudXH().queryInvStatus(new DynamicObject[]{missing}));
    }
}
