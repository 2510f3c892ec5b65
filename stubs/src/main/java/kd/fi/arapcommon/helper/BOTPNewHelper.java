// Stand-in for the shared AR/AP library (kd.fi.arapcommon): follows the push links (the host's bill tracker) row by row to the nearest bills of a wanted type, up or down.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Walks the bill tracker's push links breadth first for up to sixteen levels, one tracker query
 * per entity and level, moving up to sources or down to targets. The loaders build start rows by
 * querying the given entries with their bills, then fold the walk's result into maps keyed by bill
 * or entry id. While walking, a link is followed only when its entry matches the current row's
 * entry, or when either entry id is null or zero. Each row is kept at most once per start row. The
 * walk stops at rows of the wanted entity and does not go beyond them; with no wanted entity, it
 * collects every row it reaches.
 */
public class BOTPNewHelper {

    private static final int MAX_DEPTH = 16;

    /**
     * For each start row, the rows of the wanted entity reached first when following the links
     * down (to targets) or up (to sources); wanted null collects every row reached at any depth.
     * A start or link without an entry id stands for the whole bill.
     */
    static Map<BFRowId, List<BFRowId>> trace(List<BFRowId> starts, String wanted, boolean down, int maxDepth) {
        Map<BFRowId, List<BFRowId>> result = new LinkedHashMap<>();
        Map<BFRowId, List<BFRowId>> frontier = new LinkedHashMap<>();
        for (BFRowId start : starts) {
            result.put(start, new ArrayList<>());
            frontier.put(start, new ArrayList<>(Arrays.asList(start)));
        }
        Set<String> visited = new HashSet<>();
        for (int depth = 0; depth < maxDepth && !frontier.isEmpty(); depth++) {
            Map<String, Set<Long>> billsByEntity = new HashMap<>();
            for (List<BFRowId> rows : frontier.values()) {
                for (BFRowId row : rows) {
                    billsByEntity.computeIfAbsent(row.getEntityNumber(), k -> new HashSet<>()).add(row.getBillId());
                }
            }
            Map<String, Map<Long, List<BFRow>>> links = new HashMap<>();
            for (Map.Entry<String, Set<Long>> e : billsByEntity.entrySet()) {
                Long[] ids = e.getValue().toArray(new Long[0]);
                links.put(e.getKey(), down ? BFTrackerServiceHelper.findDirtTargetBills(e.getKey(), ids)
                        : BFTrackerServiceHelper.findDirtSourceBills(e.getKey(), ids));
            }
            Map<BFRowId, List<BFRowId>> next = new LinkedHashMap<>();
            for (Map.Entry<BFRowId, List<BFRowId>> e : frontier.entrySet()) {
                for (BFRowId row : e.getValue()) {
                    List<BFRow> rowLinks = links.get(row.getEntityNumber()).get(row.getBillId());
                    if (rowLinks == null) {
                        continue;
                    }
                    for (BFRow link : rowLinks) {
                        BFRowId from = down ? link.getSId() : link.getId();
                        BFRowId to = down ? link.getId() : link.getSId();
                        if (row.getEntryId() != null && row.getEntryId() != 0L && from.getEntryId() != null
                                && from.getEntryId() != 0L && !row.getEntryId().equals(from.getEntryId())) {
                            continue;
                        }
                        if (!visited.add(e.getKey() + "|" + to)) {
                            continue;
                        }
                        if (wanted == null || wanted.equals(to.getEntityNumber())) {
                            result.get(e.getKey()).add(to);
                            if (wanted != null) {
                                continue;
                            }
                        }
                        next.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(to);
                    }
                }
            }
            frontier = next;
        }
        return result;
    }

    /** Start rows for the given entries of the bills (each entry paired with its bill). */
    static List<BFRowId> rowStarts(String entity, String entryKey, Long[] billIds, Long[] entryIds) {
        List<BFRowId> starts = new ArrayList<>();
        QFilter filter = new QFilter(entryKey + ".id", "in", Arrays.asList(entryIds));
        if (billIds != null && billIds.length > 0) {
            filter.and(new QFilter("id", "in", Arrays.asList(billIds)));
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "id," + entryKey + ".id", new QFilter[]{filter})) {
            starts.add(new BFRowId(entity, row.getLong("id"), row.getLong(entryKey + ".id")));
        }
        return starts;
    }

    static List<BFRowId> billStarts(String entity, Long[] billIds) {
        List<BFRowId> starts = new ArrayList<>();
        for (Long id : billIds) {
            starts.add(new BFRowId(entity, id, null));
        }
        return starts;
    }

    /** Bill id -> ids of the nearest source bills of srcEntity, following the given entries only. */
    public static Map<Long, List<Long>> loadNearSourceBillIds(String entity, String entryKey, Long[] billIds, Long[] entryIds, String srcEntity) {
        Map<Long, List<Long>> result = new HashMap<>();
        for (Map.Entry<BFRowId, List<BFRowId>> e : trace(rowStarts(entity, entryKey, billIds, entryIds), srcEntity, false, MAX_DEPTH).entrySet()) {
            for (BFRowId src : e.getValue()) {
                List<Long> ids = result.computeIfAbsent(e.getKey().getBillId(), k -> new ArrayList<>());
                if (!ids.contains(src.getBillId())) {
                    ids.add(src.getBillId());
                }
            }
        }
        return result;
    }

    /** Entry id -> id of the nearest source entry of srcEntity. */
    public static Map<Long, Long> loadNearSourceRowIds(String entity, String entryKey, Long[] billIds, Long[] entryIds, String srcEntity) {
        Map<Long, Long> result = new HashMap<>();
        for (Map.Entry<BFRowId, List<BFRowId>> e : trace(rowStarts(entity, entryKey, billIds, entryIds), srcEntity, false, MAX_DEPTH).entrySet()) {
            for (BFRowId src : e.getValue()) {
                if (src.getEntryId() != null) {
                    result.put(e.getKey().getEntryId(), src.getEntryId());
                    break;
                }
            }
        }
        return result;
    }

    /** Entry id -> ids of the nearest target entries of targetEntity. */
    public static Map<Long, List<Long>> loadNearTargetRowIds(String entity, String entryKey, Long[] billIds, Long[] entryIds, String targetEntity) {
        Map<Long, List<Long>> result = new HashMap<>();
        for (Map.Entry<BFRowId, List<BFRowId>> e : trace(rowStarts(entity, entryKey, billIds, entryIds), targetEntity, true, MAX_DEPTH).entrySet()) {
            for (BFRowId target : e.getValue()) {
                if (target.getEntryId() != null) {
                    result.computeIfAbsent(e.getKey().getEntryId(), k -> new ArrayList<>()).add(target.getEntryId());
                }
            }
        }
        return result;
    }

    /** Entry id -> (target entity -> ids of every entry reached downstream, at any depth). */
    public static Map<Long, Map<String, List<Long>>> loadAllTargetRowIds(String entity, String entryKey, Long[] billIds, Long[] entryIds) {
        Map<Long, Map<String, List<Long>>> result = new HashMap<>();
        for (Map.Entry<BFRowId, List<BFRowId>> e : trace(rowStarts(entity, entryKey, billIds, entryIds), null, true, MAX_DEPTH).entrySet()) {
            for (BFRowId target : e.getValue()) {
                if (target.getEntryId() != null) {
                    result.computeIfAbsent(e.getKey().getEntryId(), k -> new HashMap<>())
                            .computeIfAbsent(target.getEntityNumber(), k -> new ArrayList<>()).add(target.getEntryId());
                }
            }
        }
        return result;
    }
}
