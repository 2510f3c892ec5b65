// Stand-in for the host platform (kd.bos): the push links between bills (which target rows came from which
// source rows), kept in the table T_BOTP_BillTracker of the embedded database (created by its schema file).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;

public class BFTrackerServiceHelper {

    private static final String TABLE = "T_BOTP_BillTracker";
    private static boolean ready;

    private static synchronized void ensureTable() {
        if (!ready) {
            ready = true;
            // the links belong to the stored bills: an emptied store drops them too
            kd.bos.orm.MemoryStore.onClear(() -> DB.execute(DBRoute.basedata, "delete from " + TABLE));
        }
    }

    /** Records that the target row was pushed from the source row. */
    public static void saveLink(BFRowId source, BFRowId target) {
        ensureTable();
        DB.execute(DBRoute.basedata, "insert into " + TABLE
                + " (FSEntity, FSBillId, FSEntryId, FTEntity, FTBillId, FTEntryId) values (?, ?, ?, ?, ?, ?)",
                new Object[]{source.getEntityNumber(), source.getBillId(), source.getEntryId(),
                        target.getEntityNumber(), target.getBillId(), target.getEntryId()});
    }

    /** Drops the links to the target bill: all of them (its delete), or only those of its rows (rowsOnly). */
    public static void deleteLinks(String targetEntity, Object billId, boolean rowsOnly) {
        ensureTable();
        DB.execute(DBRoute.basedata, "delete from " + TABLE + " where FTEntity = ? and FTBillId = ?"
                + (rowsOnly ? " and FTEntryId <> 0" : ""), new Object[]{targetEntity, billId});
    }

    /** The bills pushed from the given bills (directly or further down), by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        Map<String, HashSet<Long>> level = direct(entityNumber, billIds, true);
        while (!level.isEmpty()) {
            Map<String, HashSet<Long>> next = new HashMap<>();
            for (Map.Entry<String, HashSet<Long>> e : level.entrySet()) {
                HashSet<Long> known = result.computeIfAbsent(e.getKey(), k -> new HashSet<>());
                List<Long> fresh = new ArrayList<>();
                for (Long id : e.getValue()) {
                    if (known.add(id)) {
                        fresh.add(id);
                    }
                }
                if (!fresh.isEmpty()) {
                    for (Map.Entry<String, HashSet<Long>> d : direct(e.getKey(), fresh.toArray(new Long[0]), true).entrySet()) {
                        next.computeIfAbsent(d.getKey(), k -> new HashSet<>()).addAll(d.getValue());
                    }
                }
            }
            level = next;
        }
        return result;
    }

    /** The bills the given bills were pushed from (directly or further up), by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        Map<String, HashSet<Long>> level = direct(entityNumber, billIds, false);
        while (!level.isEmpty()) {
            Map<String, HashSet<Long>> next = new HashMap<>();
            for (Map.Entry<String, HashSet<Long>> e : level.entrySet()) {
                HashSet<Long> known = result.computeIfAbsent(e.getKey(), k -> new HashSet<>());
                List<Long> fresh = new ArrayList<>();
                for (Long id : e.getValue()) {
                    if (known.add(id)) {
                        fresh.add(id);
                    }
                }
                if (!fresh.isEmpty()) {
                    for (Map.Entry<String, HashSet<Long>> d : direct(e.getKey(), fresh.toArray(new Long[0]), false).entrySet()) {
                        next.computeIfAbsent(d.getKey(), k -> new HashSet<>()).addAll(d.getValue());
                    }
                }
            }
            level = next;
        }
        return result;
    }

    /** The links to the rows pushed directly from the given bills, by source bill id. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        Map<Long, List<BFRow>> result = new HashMap<>();
        for (Object[] link : links(entityNumber, billIds, true)) {
            BFRowId source = new BFRowId((String) link[0], (Long) link[1], (Long) link[2]);
            BFRowId target = new BFRowId((String) link[3], (Long) link[4], (Long) link[5]);
            result.computeIfAbsent(source.getBillId(), k -> new ArrayList<>()).add(new BFRow(target, source));
        }
        return result;
    }

    /** The links to the rows the given bills were pushed from directly, by target bill id. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entityNumber, Long[] billIds) {
        Map<Long, List<BFRow>> result = new HashMap<>();
        for (Object[] link : links(entityNumber, billIds, false)) {
            BFRowId source = new BFRowId((String) link[0], (Long) link[1], (Long) link[2]);
            BFRowId target = new BFRowId((String) link[3], (Long) link[4], (Long) link[5]);
            result.computeIfAbsent(target.getBillId(), k -> new ArrayList<>()).add(new BFRow(target, source));
        }
        return result;
    }

    private static Map<String, HashSet<Long>> direct(String entityNumber, Long[] billIds, boolean down) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (Object[] link : links(entityNumber, billIds, down)) {
            String entity = (String) (down ? link[3] : link[0]);
            Long billId = (Long) (down ? link[4] : link[1]);
            result.computeIfAbsent(entity, k -> new HashSet<>()).add(billId);
        }
        return result;
    }

    /** Rows of the tracker: source entity, bill, entry, target entity, bill, entry. */
    private static List<Object[]> links(String entityNumber, Long[] billIds, boolean down) {
        List<Object[]> rows = new ArrayList<>();
        if (billIds == null || billIds.length == 0) {
            return rows;
        }
        ensureTable();
        StringBuilder marks = new StringBuilder();
        Object[] params = new Object[billIds.length + 1];
        params[0] = entityNumber;
        for (int i = 0; i < billIds.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
            params[i + 1] = billIds[i];
        }
        String sql = "select FSEntity, FSBillId, FSEntryId, FTEntity, FTBillId, FTEntryId from " + TABLE
                + (down ? " where FSEntity = ? and FSBillId in (" : " where FTEntity = ? and FTBillId in (") + marks + ")";
        try (DataSet ds = DB.queryDataSet(BFTrackerServiceHelper.class.getSimpleName(), DBRoute.basedata, sql, params)) {
            for (Row row : ds) {
                rows.add(new Object[]{row.getString("fsentity"), row.getLong("fsbillid"), row.getLong("fsentryid"),
                        row.getString("ftentity"), row.getLong("ftbillid"), row.getLong("ftentryid")});
            }
        }
        return rows;
    }
}
