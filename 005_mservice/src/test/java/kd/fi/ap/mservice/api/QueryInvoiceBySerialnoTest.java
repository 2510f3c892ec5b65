/*
 * Calls the QueryInvoiceBySerialno API through the dispatcher and checks the map it returns, which
 * is keyed by serial number. boot loads three invoices with serial numbers S1 to S3 into a fresh
 * host. The tests send a params list of serial numbers and check the map's entries, or that there
 * is no data when the list is empty.
 */
package kd.fi.ap.mservice.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.HostRunner;
import kd.bos.openapi.ApiDispatcher;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.MemoryStore;

/** The web API gives "id_billno" of the invoices by serial number. */
class QueryInvoiceBySerialnoTest {

    /**
     * A fresh host and a cleared store for each test. Invoice ids 11 to 13 pair with bill numbers
     * INV-1 to INV-3.
     */
    private static void boot() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"ap_invoice\":[{\"id\":11,\"billno\":\"INV-1\",\"serialno\":\"S1\"},"
                + "{\"id\":12,\"billno\":\"INV-2\",\"serialno\":\"S2\"},{\"id\":13,\"billno\":\"INV-3\",\"serialno\":\"S3\"}]}");
    }

    @Test
    void givesIdAndBillNoBySerialNo() {
        boot();
        Map<String, Object> body = new HashMap<String, Object>();
        // S9 matches no invoice, so it should get no entry at all rather than an empty value.
        body.put("params", JSON.parseArray("[\"S1\",\"S3\",\"S9\"]"));
        CustomApiResult<?> result = (CustomApiResult<?>) ApiDispatcher.invoke("QueryInvoiceBySerialno", body);
        Map<?, ?> data = (Map<?, ?>) result.getData();
        // Only the two serial numbers that were found become keys: S1 and S3.
        assertEquals(2, data.size());
        // Each value joins the invoice id and its bill number with an underscore, so id 11 and
        // INV-1 give 11_INV-1.
        assertEquals("11_INV-1", data.get("S1"));
        assertEquals("13_INV-3", data.get("S3"));
    }

    @Test
    void emptySetGivesNoData() {
        boot();
        Map<String, Object> body = new HashMap<String, Object>();
        // An empty list of serial numbers.
        body.put("params", JSON.parseArray("[]"));
        CustomApiResult<?> result = (CustomApiResult<?>) ApiDispatcher.invoke("QueryInvoiceBySerialno", body);
        // The data is null, not an empty map.
        assertNull(result.getData());
    }
}
