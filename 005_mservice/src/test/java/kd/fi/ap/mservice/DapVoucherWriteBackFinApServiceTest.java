package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J19: a deleted voucher is written back to its payables; their numbered invoices wait to sync again. */
class DapVoucherWriteBackFinApServiceTest {

    @Test
    void deletedVoucherClearsTheMarkAndSetsNumberedInvoicesToWaitForSync() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"ap_invoice\":[{\"id\":5,\"serialno\":\"S5\",\"synstatus\":\"synchro\"},"
                + "{\"id\":6,\"serialno\":\"S6\",\"synstatus\":\"synchro\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"isvoucher\":true,\"inventry\":["
                + "{\"id\":11,\"invid\":5,\"i_serialno\":\"S5\"},{\"id\":12,\"invid\":6,\"i_serialno\":\"\"}]}]}");
        host.execute("call DapVoucherWriteBackFinApService writeBackFinAp [{\"900\":[1]},{\"900\":\"V-1\"},\"Delete\"]");

        assertFalse(BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getBoolean("isvoucher"));
        assertEquals("waitsynchro", BusinessDataServiceHelper.loadSingle(5L, "ap_invoice").getString("synstatus"));
        assertEquals("synchro", BusinessDataServiceHelper.loadSingle(6L, "ap_invoice").getString("synstatus"));
    }
}
