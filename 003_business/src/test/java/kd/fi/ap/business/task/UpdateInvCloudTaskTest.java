/*
 * Dispatches UpdateInvCloudTask as a scheduled job and checks which invoice bills move from
 * waitsynchro to synchro. boot clears the store, sets the current user to 1 and loads three
 * audited invoices of org 1 received 2 or 30 days back, plus two cloud invoices. run builds a
 * JobInfo with the task class name and parameters and hands it to JobClient.dispatch. synStatus
 * reads a bill's status straight from MemoryStore. The second test exercises both the days
 * parameter and the isSynchInvoiceCloud switch.
 */
package kd.fi.ap.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;

/** The task syncs the waiting cloud invoices of the last 7 days to the invoice cloud (synchrocloud). */
class UpdateInvCloudTaskTest {

    private static void boot() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        long day = 24L * 3600 * 1000;
        // At 2 days back a bill falls inside the default 7-day window; at 30 days back it falls
        // only inside a wider window such as 40 days.
        String recent = f.format(new Date(System.currentTimeMillis() - 2 * day));
        String old = f.format(new Date(System.currentTimeMillis() - 30 * day));
        // Bills 21 and 22 point to cloud invoices S1 and S2, while bill 23 points to S9, which has
        // no rim_invoice row.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"er_invoicecloudcfg\":[{\"id\":61,\"org\":1,\"taxregnum\":\"BUY1\",\"firmname\":\"Org 1\"}],"
                + "\"rim_invoice\":[{\"id\":51,\"serialno\":\"S1\"},{\"id\":52,\"serialno\":\"S2\"}],"
                + "\"ap_invoice\":["
                + "{\"id\":21,\"billno\":\"INV-21\",\"billstatus\":\"C\",\"org\":1,\"serialno\":\"S1\",\"synstatus\":\"waitsynchro\",\"receivedate\":\"" + recent + "\"},"
                + "{\"id\":22,\"billno\":\"INV-22\",\"billstatus\":\"C\",\"org\":1,\"serialno\":\"S2\",\"synstatus\":\"waitsynchro\",\"receivedate\":\"" + old + "\"},"
                + "{\"id\":23,\"billno\":\"INV-23\",\"billstatus\":\"C\",\"org\":1,\"serialno\":\"S9\",\"synstatus\":\"waitsynchro\",\"receivedate\":\"" + recent + "\"}]}");
    }

    private static void run(Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(UpdateInvCloudTask.class.getName());
        job.setParams(params);
        JobClient.dispatch(job);
    }

    private static String synStatus(long id) {
        return MemoryStore.get("ap_invoice", id).getString("synstatus");
    }

    @Test
    void syncsRecentWaitingInvoicesAndLeavesOldOrRefusedOnesWaiting() {
        boot();
        run(new HashMap<String, Object>());

        // 21 is synced: the cloud invoice S1 is used by it
        assertEquals("synchro", synStatus(21L));
        DynamicObject s1 = MemoryStore.get("rim_invoice", 51L);
        // Syncing writes the bill's id and number back onto the cloud invoice as expenseid and
        // expensenum.
        assertEquals("21", s1.getString("expenseid"));
        assertEquals("INV-21", s1.getString("expensenum"));
        // 22 is older than the 7 days looked back; 23's invoice is not in the cloud: both keep waiting
        assertEquals("waitsynchro", synStatus(22L));
        assertNotEquals("22", MemoryStore.get("rim_invoice", 52L).getString("expenseid"));
        assertEquals("waitsynchro", synStatus(23L));
    }

    @Test
    void daysWidenTheLookBackAndTheSwitchTurnsTheTaskOff() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("days", "40");
        boot();
        // With the switch false the first run must change nothing. The finally block clears it, so
        // the second run and later tests see it unset.
        System.setProperty("isSynchInvoiceCloud", "false");
        try {
            run(params);
        } finally {
            System.clearProperty("isSynchInvoiceCloud");
        }
        assertEquals("waitsynchro", synStatus(21L));
        run(params);
        // With days set to 40, the 30-day-old bill 22 falls inside the window, so both 21 and 22
        // sync on the second run.
        assertEquals("synchro", synStatus(21L));
        assertEquals("synchro", synStatus(22L));
        assertEquals("22", MemoryStore.get("rim_invoice", 52L).getString("expenseid"));
    }
}
