/*
 * Runs the unaudit operation on ap_invoice against an in-memory host and checks the stored rows
 * afterwards. Each test boots a fresh store through boot, loading the shared organization and
 * parameter rows plus its own invoices and payables. It then calls unaudit and reloads rows by id
 * to check status, deletion and sync fields. Only organization 1 has the ap_001 parameter set to
 * true.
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

/**
 * Unaudit of invoices; with ap_001 on it deletes the payables made from them; invoices waiting for sync are
 * synced to the invoice cloud (ApInvoiceSynchroCloudECService).
 */
class InvoiceUnauditOpTest {

    /**
     * A JSON fragment with no braces that ends in a comma, so callers must put "{" before it and
     * follow it with at least one more key and the closing brace, as each test does.
     */
    private static final String BASE = "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},"
            + "{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
            + "\"arap_appparameter\":[{\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_001\",\"paramvalue\":\"true\"}],";

    /**
     * The order matters: the store is cleared before boot and data is loaded after it, so rows
     * from an earlier test never leak in. The PrintStream writes to a byte buffer that is never
     * read, which swallows host output.
     */
    private static void boot(String json) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(json);
    }

    /**
     * Passes all ids as one batch to a single unaudit call with default options, so one result
     * gathers the messages for every invoice.
     */
    private static OperationResult unaudit(Object... ids) {
        return OperationServiceHelper.executeOperate("unaudit", "ap_invoice", ids, OperateOption.create());
    }

    @Test
    void unauditDeletesTheDraftPayableWhenAp001IsOn() {
        // Invoice 21 is audited (C). Payable 31 is a draft (A) made from it through sourcebillid
        // 21, while payable 32 points at source 99 and must survive.
        boot("{" + BASE + "\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"billstatus\":\"C\",\"org\":1,"
                + "\"pricetaxtotal\":100,\"unrelatedamt\":0}],"
                + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"A\",\"org\":1,\"sourcebillid\":21},"
                + "{\"id\":32,\"billno\":\"AP-2\",\"billstatus\":\"A\",\"org\":1,\"sourcebillid\":99}]}");
        OperationResult result = unaudit(21L);
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(21L, "ap_invoice").getString("billstatus"));
        assertNull(BusinessDataServiceHelper.loadSingle(31L, "ap_finapbill"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(32L, "ap_finapbill"));
    }

    @Test
    void refusedWhileLinkedOrWhileTheMadePayableIsSubmitted() {
        // Three refusal cases go in one batch. Invoice 21 has a submitted (B) payable made from
        // it. Invoice 22, in organization 2, names finbillno AP-7 and has only 40 of 100
        // unrelated. Invoice 23 is listed in the inventry of audited payable AP-8.
        boot("{" + BASE + "\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"billstatus\":\"C\",\"org\":1,"
                + "\"pricetaxtotal\":100,\"unrelatedamt\":0},"
                + "{\"id\":22,\"billno\":\"INV-2\",\"billstatus\":\"C\",\"org\":2,\"finbillno\":\"AP-7\","
                + "\"pricetaxtotal\":100,\"unrelatedamt\":40},"
                + "{\"id\":23,\"billno\":\"INV-3\",\"billstatus\":\"C\",\"org\":2,\"pricetaxtotal\":100,\"unrelatedamt\":40}],"
                + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"B\",\"org\":1,\"sourcebillid\":21},"
                + "{\"id\":33,\"billno\":\"AP-8\",\"billstatus\":\"C\",\"org\":2,\"inventry\":[{\"invid\":23}]}]}");
        OperationResult result = unaudit(21L, 22L, 23L);
        assertFalse(result.isSuccess());
        String messages = String.valueOf(result.getAllErrorOrValidateInfo());
        assertTrue(messages.contains("AP-1"), messages);
        assertTrue(messages.contains("AP-7"), messages);
        // Matches the exact message text that pairs INV-3 with AP-8, including its full-width
        // punctuation.
        assertTrue(messages.contains("INV-3”：已关联财务应付单“AP-8”"), messages);
        // Refused invoices stay audited and the submitted payable is not deleted; the status of
        // invoice 23 is not checked.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(21L, "ap_invoice").getString("billstatus"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(22L, "ap_invoice").getString("billstatus"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(31L, "ap_finapbill"));
    }

    @Test
    void unauditSyncsTheInvoiceWaitingForTheCloud() {
        // A cloud config exists for organization 1, and the rim_invoice row shares serialno S1
        // with the invoice, which waits for sync and is fully unrelated (100 of 100).
        boot("{" + BASE + "\"er_invoicecloudcfg\":[{\"id\":61,\"org\":1,\"taxregnum\":\"BUY1\"}],"
                + "\"rim_invoice\":[{\"id\":51,\"serialno\":\"S1\",\"invoiceno\":\"N1\"}],"
                + "\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"billstatus\":\"C\",\"org\":1,\"serialno\":\"S1\","
                + "\"synstatus\":\"waitsynchro\",\"pricetaxtotal\":100,\"unrelatedamt\":100}]}");
        OperationResult result = unaudit(21L);
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals("synchro", BusinessDataServiceHelper.loadSingle(21L, "ap_invoice").getString("synstatus"));
        // expenseid is expected to hold the invoice id 21 as a string.
        assertEquals("21", BusinessDataServiceHelper.loadSingle(51L, "rim_invoice").getString("expenseid"));
    }
}
