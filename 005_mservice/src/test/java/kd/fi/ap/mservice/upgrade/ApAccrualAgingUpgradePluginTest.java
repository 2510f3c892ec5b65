/*
 * Boots the in-memory host, seeds accrual aging heads and entries straight into the fi tables,
 * runs the ApAccrualAgingUpgradePlugin step and reads back fsectionlang for each entry. The first
 * test covers both group bases. The second spreads a few entries over 4002 heads to show that
 * heads far down the table are reached.
 */
package kd.fi.ap.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;

/** The upgrade writes the section text of every accrual aging entry, by years or by days. */
class ApAccrualAgingUpgradePluginTest {

    /**
     * Route of the fi database that holds both aging tables.
     */
    private static final DBRoute FI = new DBRoute("fi");

    @Test
    void writesYearAndDaySections() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Entries are emptied before their heads, and both before loading, so only the rows seeded
        // below are present.
        DB.execute(FI, "delete from t_ap_accrualagingentry");
        DB.execute(FI, "delete from t_ap_accrualaging");
        // Template for one entry row; a null argument prints as the JSON literal null, so unset
        // start, end or year fields load empty.
        String e = "{\"fid\":%d,\"fentryid\":%d,\"fseq\":%d,\"fisdaymore\":\"%s\",\"fstartday\":%s,\"fendday\":%s,\"fendyear\":%s}";
        // Head 1 has group basis 1 and its entries carry end years; head 2 has basis 0 and its
        // entries carry start and end days.
        host.loadData("{\"db\":{\"t_ap_accrualaging\":[{\"fid\":1,\"fgroupbasis\":\"1\"},{\"fid\":2,\"fgroupbasis\":\"0\"}],"
                + "\"t_ap_accrualagingentry\":[" + String.join(",",
                String.format(e, 1, 11, 1, "0", null, null, 1), String.format(e, 1, 12, 2, "0", null, null, 3),
                String.format(e, 1, 13, 3, "1", null, null, null), String.format(e, 1, 14, 4, "0", null, null, 0),
                String.format(e, 2, 21, 1, "0", 0, 30, null), String.format(e, 2, 22, 2, "0", 31, 60, null),
                String.format(e, 2, 23, 3, "1", 61, null, null)) + "]}}");

        host.execute("upgrade ApAccrualAgingUpgradePlugin");

        Map<Long, String> sections = new LinkedHashMap<Long, String>();
        try (DataSet ds = DB.queryDataSet("test", FI,
                "select fentryid, fsectionlang from t_ap_accrualagingentry order by fentryid")) {
            for (Row row : ds) {
                sections.put(row.getLong("fentryid"), row.getString("fsectionlang"));
            }
        }
        // year basis: chained from the previous entry's end year; after an open-ended entry (no end year) nothing
        assertEquals("0-1", sections.get(11L));
        assertEquals("1-3", sections.get(12L));
        assertEquals("≥3", sections.get(13L));
        // Entry 14 ends up with no section text; the trim lets a value stored as blanks pass as
        // well as an empty one.
        assertEquals("", sections.get(14L).trim());
        // Day basis uses each entry's own start and end days; an entry with fisdaymore 1 becomes ≥
        // its start day.
        assertEquals("0-30", sections.get(21L));
        assertEquals("31-60", sections.get(22L));
        assertEquals("≥61", sections.get(23L));
    }

    @Test
    void groupsBeyondTheFirstBatchAreUpgradedToo() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        DB.execute(FI, "delete from t_ap_accrualagingentry");
        DB.execute(FI, "delete from t_ap_accrualaging");
        List<Object[]> heads = new ArrayList<Object[]>();
        // 4002 heads, all on day basis 0.
        for (long id = 1; id <= 4002; id++) {
            heads.add(new Object[]{id, "0"});
        }
        DB.executeBatch(FI, "insert into t_ap_accrualaging (fid, fgroupbasis) values (?, ?)", heads);
        String entry = "insert into t_ap_accrualagingentry (fid, fentryid, fseq, fisdaymore, fstartday, fendday)"
                + " values (?, ?, 1, '0', 0, ?)";
        // Entries hang only on heads at both ends of the id range and on either side of 2000 and
        // 4000. Each has an end day equal to its head id and an entry id ten times that.
        for (long id : new long[]{1L, 2001L, 2002L, 4001L, 4002L}) {
            DB.execute(FI, entry, new Object[]{id, id * 10, id});
        }

        host.execute("upgrade ApAccrualAgingUpgradePlugin");

        try (DataSet ds = DB.queryDataSet("test", FI, "select fid, fsectionlang from t_ap_accrualagingentry")) {
            int rows = 0;
            for (Row row : ds) {
                assertEquals("0-" + row.getLong("fid"), row.getString("fsectionlang"));
                rows++;
            }
            // Exactly the five seeded entries exist, and every one got "0-" plus its head id.
            assertEquals(5, rows);
        }
    }
}
