/*
 * Seeds three log entities with entries 40 and 5 days old, runs OpLogCleanTask keeping 30 days,
 * and reads back the ids left in each. Ages come from the current clock, so entries stay 40 and 5
 * days old whenever the test runs.
 */
package kd.fi.ap.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;

/** The clean task deletes logs older than the days kept, but keeps the exec-control operation logs. */
class OpLogCleanTaskTest {

    @Test
    void deletesOldLogsButKeepsExecControlLogs() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // day is a long, so 40 * day (about 3.46 billion ms) stays in long arithmetic instead of
        // overflowing int.
        long day = 24L * 3600 * 1000;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String old = f.format(new Date(System.currentTimeMillis() - 40 * day));
        String recent = f.format(new Date(System.currentTimeMillis() - 5 * day));
        host.loadData("{\"ap_oplog\":["
                + "{\"id\":1,\"optime\":\"" + old + "\",\"bizobj\":\"ap_finapbill\"},"
                + "{\"id\":2,\"optime\":\"" + recent + "\",\"bizobj\":\"ap_finapbill\"},"
                + "{\"id\":3,\"optime\":\"" + old + "\",\"bizobj\":\"arap_execcontrol\"}],"
                + "\"ap_settlelog\":[{\"id\":11,\"begintime\":\"" + old + "\"},{\"id\":12,\"begintime\":\"" + recent + "\"}],"
                + "\"ar_rpa_settlelog\":[{\"id\":21,\"starttime\":\"" + old + "\"}]}");

        host.execute("task OpLogCleanTask {\"days\":\"30\"}");

        // Log 1 is old and removed and log 2 is recent. Log 3 is old too but is kept because its
        // bizobj is arap_execcontrol.
        assertEquals("[2, 3]", ids("ap_oplog").toString());
        assertEquals("[12]", ids("ap_settlelog").toString());
        // The rpa settle log is aged by its own starttime field, so its single old entry goes.
        assertEquals("[]", ids("ar_rpa_settlelog").toString());
    }

    private static List<Object> ids(String entity) {
        List<Object> ids = new ArrayList<Object>();
        for (DynamicObject obj : MemoryStore.all(entity)) {
            ids.add(obj.getPkValue());
        }
        return ids;
    }
}
