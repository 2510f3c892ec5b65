/*
 * Boots an in-memory host, loads one payable marked as vouchered whose invoice rows point at three
 * payable invoices, and runs a voucher-delete write-back through the host's call command. The
 * stored rows are then read back: the payable loses its voucher mark, and each invoice's sync
 * status shows whether its row carried a serial number and whether a matching rim_invoice exists.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A deleted voucher is written back to its payables; their numbered invoices wait to sync again and are
 * synced to the invoice cloud (ApInvoiceSynchroCloudECService); one the cloud does not hold keeps waiting.
 */
class DapVoucherWriteBackFinApServiceTest {

    @Test
    void deletedVoucherClearsTheMarkAndSyncsNumberedInvoicesAgain() throws Exception {
        // Host output goes to a discarded byte buffer; clearing the store before boot keeps rows
        // from other tests out.
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"er_invoicecloudcfg\":[{\"id\":61,\"org\":1,\"taxregnum\":\"BUY1\"}],"
                + "\"rim_invoice\":[{\"id\":51,\"serialno\":\"S5\",\"invoiceno\":\"N5\"}],"
                + "\"ap_invoice\":[{\"id\":5,\"billno\":\"INV-5\",\"org\":1,\"serialno\":\"S5\",\"synstatus\":\"synchro\"},"
                + "{\"id\":6,\"serialno\":\"S6\",\"synstatus\":\"synchro\"},"
                + "{\"id\":7,\"billno\":\"INV-7\",\"org\":1,\"serialno\":\"S7\",\"synstatus\":\"synchro\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"isvoucher\":true,\"inventry\":["
                + "{\"id\":11,\"invid\":5,\"i_serialno\":\"S5\"},{\"id\":12,\"invid\":6,\"i_serialno\":\"\"},"
                + "{\"id\":13,\"invid\":7,\"i_serialno\":\"S7\"}]}]}");
        // The three arguments are a map from one key to payable id 1, a map from the same key to
        // V-1, and the operation Delete.
        host.execute("call DapVoucherWriteBackFinApService writeBackFinAp [{\"900\":[1]},{\"900\":\"V-1\"},\"Delete\"]");

        assertFalse(BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getBoolean("isvoucher"));
        // Invoice 5 (serial S5) is matched by rim_invoice 51, so it syncs again and ends synchro,
        // with its bill number written into that row's expensenum.
        assertEquals("synchro", BusinessDataServiceHelper.loadSingle(5L, "ap_invoice").getString("synstatus"));
        assertEquals("INV-5", BusinessDataServiceHelper.loadSingle(51L, "rim_invoice").getString("expensenum"));
        // Invoice 6 keeps its status because its payable row has an empty serial number.
        assertEquals("synchro", BusinessDataServiceHelper.loadSingle(6L, "ap_invoice").getString("synstatus"));
        // Invoice 7 (S7) has no rim_invoice match, so it is left waiting.
        assertEquals("waitsynchro", BusinessDataServiceHelper.loadSingle(7L, "ap_invoice").getString("synstatus"));
    }
}
