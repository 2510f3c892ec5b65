package kd.fi.ap.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.check.base.DataCheckResult;

/** J16: a purchase receipt row whose linked estimated payables carry more quantity than the row is reported. */
class FinApPurQtyDataCheckTest {

    @Test
    void receiptRowsOverrunByTheirEstimatedPayablesAreReported() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],\"im_purinbill\":["
                + "{\"id\":1,\"billno\":\"IN1\",\"org\":1,\"billstatus\":\"C\",\"billentry\":[{\"id\":11,\"seq\":1,\"qty\":10},{\"id\":12,\"seq\":2,\"qty\":5}]},"
                + "{\"id\":2,\"billno\":\"IN2\",\"org\":1,\"billstatus\":\"C\",\"billentry\":[{\"id\":21,\"seq\":1,\"qty\":10}]}],"
                + "\"ap_busbill\":[{\"id\":5,\"billno\":\"B5\",\"org\":1,\"entry\":[{\"id\":51,\"e_quantity\":6},{\"id\":52,\"e_quantity\":5}]},"
                + "{\"id\":6,\"billno\":\"B6\",\"org\":1,\"entry\":[{\"id\":61,\"e_quantity\":10}]}]}");
        BFTrackerServiceHelper.saveLink(new BFRowId("im_purinbill", 1L, 11L), new BFRowId("ap_busbill", 5L, 51L));
        BFTrackerServiceHelper.saveLink(new BFRowId("im_purinbill", 1L, 11L), new BFRowId("ap_busbill", 5L, 52L));
        BFTrackerServiceHelper.saveLink(new BFRowId("im_purinbill", 2L, 21L), new BFRowId("ap_busbill", 6L, 61L));

        Map<Long, DataCheckResult> results = new FinApPurQtyDataCheck().check(null);

        assertFalse(results.get(1L).isSuccess());
        assertTrue(results.get(1L).getErrorMessage().contains("IN1"), results.get(1L).getErrorMessage());
        assertTrue(results.get(2L).isSuccess());
    }
}
