package kd.fi.ap.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.fi.arapcommon.check.base.DataCheckResult;

/** A purchase receipt row whose linked estimated payables (row links of the data file) carry more quantity than the row is reported. */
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
                + "{\"id\":6,\"billno\":\"B6\",\"org\":1,\"entry\":[{\"id\":61,\"e_quantity\":10}]}],"
                + "\"db\":{\"t_botp_billtracker\":[" + link(1, 11, 5, 51) + "," + link(1, 11, 5, 52) + "," + link(2, 21, 6, 61) + "]}}");

        Map<Long, DataCheckResult> results = new FinApPurQtyDataCheck().check(null);

        assertFalse(results.get(1L).isSuccess());
        assertTrue(results.get(1L).getErrorMessage().contains("IN1"), results.get(1L).getErrorMessage());
        assertTrue(results.get(2L).isSuccess());
    }

    /** A row link from a receipt row to a payable row, as a data file's "db" rows give it. */
    private static String link(long bill, long entry, long target, long targetEntry) {
        return "{\"fsentity\":\"im_purinbill\",\"fsbillid\":" + bill + ",\"fsentryid\":" + entry
                + ",\"ftentity\":\"ap_busbill\",\"ftbillid\":" + target + ",\"ftentryid\":" + targetEntry + "}";
    }
}
