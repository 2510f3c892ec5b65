// Stand-in for the shared AR/AP library (kd.fi.arapcommon): push (convert) and link look-ups over the host's bill tracker.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class BOTPHelper {

    private static final int MAX_DEPTH = 16;

    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long billId) {
        return BFTrackerServiceHelper.findSourceBills(entity, new Long[]{billId});
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        return BFTrackerServiceHelper.findTargetBills(entity, billIds);
    }

    /** Ids of the bills of sourceEntity that the bill came from (at any depth). */
    public static Set<Long> findSouBillIds(String entity, Long billId, String sourceEntity) {
        HashSet<Long> ids = findSourceBills(entity, billId).get(sourceEntity);
        return ids == null ? new HashSet<>() : ids;
    }

    /** Ids of the bills of targetEntity pushed directly from the bills. */
    public static Set<Long> loadDirtTargetBillIds(String entity, Long[] billIds, String targetEntity) {
        Set<Long> result = new LinkedHashSet<>();
        for (List<BFRowId> rows : BOTPNewHelper.trace(BOTPNewHelper.billStarts(entity, billIds), targetEntity, true, 1).values()) {
            for (BFRowId row : rows) {
                result.add(row.getBillId());
            }
        }
        return result;
    }

    /** Bill id -> (target entity -> ids of the bills pushed directly from it). */
    public static Map<Long, Map<String, Set<Long>>> findDirtTargetBillMap(String entity, Long[] billIds) {
        Map<Long, Map<String, Set<Long>>> result = new HashMap<>();
        for (Map.Entry<BFRowId, List<BFRowId>> e : BOTPNewHelper.trace(BOTPNewHelper.billStarts(entity, billIds), null, true, 1).entrySet()) {
            for (BFRowId target : e.getValue()) {
                result.computeIfAbsent(e.getKey().getBillId(), k -> new HashMap<>())
                        .computeIfAbsent(target.getEntityNumber(), k -> new LinkedHashSet<>()).add(target.getBillId());
            }
        }
        return result;
    }

    public static Set<Long> loadDirtTargetBillIds(String entity, Set<Long> billIds, String targetEntity) {
        return loadDirtTargetBillIds(entity, billIds.toArray(new Long[0]), targetEntity);
    }

    private static Map<Long, List<Long>> billMap(Map<BFRowId, List<BFRowId>> traced) {
        Map<Long, List<Long>> result = new HashMap<>();
        for (Map.Entry<BFRowId, List<BFRowId>> e : traced.entrySet()) {
            for (BFRowId row : e.getValue()) {
                List<Long> ids = result.computeIfAbsent(e.getKey().getBillId(), k -> new ArrayList<>());
                if (!ids.contains(row.getBillId())) {
                    ids.add(row.getBillId());
                }
            }
        }
        return result;
    }

    /** Bill id -> ids of the nearest upstream bills of srcEntity. */
    public static Map<Long, List<Long>> loadNearUpBillIds(String entity, String srcEntity, Long[] billIds) {
        return billMap(BOTPNewHelper.trace(BOTPNewHelper.billStarts(entity, billIds), srcEntity, false, MAX_DEPTH));
    }

    /** Bill id -> ids of the nearest downstream bills of targetEntity. */
    public static Map<Long, List<Long>> loadNearTarBillIds(String entity, String targetEntity, Long[] billIds) {
        return billMap(BOTPNewHelper.trace(BOTPNewHelper.billStarts(entity, billIds), targetEntity, true, MAX_DEPTH));
    }

    private static Map<Long, Set<Long>> rowMap(Map<BFRowId, List<BFRowId>> traced) {
        Map<Long, Set<Long>> result = new HashMap<>();
        for (Map.Entry<BFRowId, List<BFRowId>> e : traced.entrySet()) {
            for (BFRowId row : e.getValue()) {
                if (row.getEntryId() != null) {
                    result.computeIfAbsent(e.getKey().getEntryId(), k -> new LinkedHashSet<>()).add(row.getEntryId());
                }
            }
        }
        return result;
    }

    /** Entry id -> ids of the nearest downstream entries of targetEntity. */
    public static Map<Long, Set<Long>> loadTargetRowIdsMap(String entity, String entryKey, Long[] entryIds, String targetEntity) {
        return rowMap(BOTPNewHelper.trace(BOTPNewHelper.rowStarts(entity, entryKey, null, entryIds), targetEntity, true, MAX_DEPTH));
    }

    /** Entry id -> ids of the nearest upstream entries of sourceEntity. */
    public static Map<Long, Set<Long>> loadSourceRowIdsMap(String entity, String entryKey, Long[] entryIds, String sourceEntity) {
        return rowMap(BOTPNewHelper.trace(BOTPNewHelper.rowStarts(entity, entryKey, null, entryIds), sourceEntity, false, MAX_DEPTH));
    }

    /** Entry id -> the first downstream row of targetEntity reached from it. */
    public static Map<Long, BFRowId> loadNearSrcBFRowIdMap(String entity, String entryKey, Long[] billIds, Long[] entryIds, String targetEntity) {
        Map<Long, BFRowId> result = new HashMap<>();
        for (Map.Entry<BFRowId, List<BFRowId>> e : BOTPNewHelper.trace(BOTPNewHelper.rowStarts(entity, entryKey, billIds, entryIds),
                targetEntity, true, MAX_DEPTH).entrySet()) {
            if (!e.getValue().isEmpty()) {
                result.put(e.getKey().getEntryId(), e.getValue().get(0));
            }
        }
        return result;
    }

    /** Whether the rule maps the target field explicitly (a header field, or an entry field when isEntry). */
    public static boolean ruleIsSetting(ConvertRuleElement rule, boolean isEntry, String field) {
        if (rule == null || rule.getFieldMap() == null) {
            return false;
        }
        for (String key : rule.getFieldMap().keySet()) {
            if (!isEntry && key.equals(field)) {
                return true;
            }
            if (isEntry && key.endsWith("." + field)) {
                return true;
            }
        }
        return false;
    }

    /** A bill built by push-and-save already carries its id while it is being converted. */
    public static boolean isPushAndSave(ConvertRuleElement rule, DynamicObject bill) {
        return bill.getLong("id") != 0L;
    }

    /** Refuses a push without a rule from source to target. */
    public static void checkGroupByModeStrategy(ConvertRuleElement rule) {
        if (rule == null) {
            throw new KDBizException("No convert rule.");
        }
    }

    /** Builds (without saving) the targets pushed from one bill; a failed push is raised with the message. */
    public static DynamicObject[] push(String sourceEntity, String targetEntity, String ruleId, DynamicObject sourceBill, String errorMessage) {
        return push(sourceEntity, targetEntity, ruleId, sourceBill, errorMessage, null);
    }

    /** As push, with custom parameters for the rule's convert plug-ins. */
    public static DynamicObject[] push(String sourceEntity, String targetEntity, String ruleId, DynamicObject sourceBill, String errorMessage,
                                       Map<String, String> customParams) {
        List<ListSelectedRow> rows = new ArrayList<>();
        rows.add(new ListSelectedRow(sourceBill.getPkValue()));
        ConvertOperationResult result = doPush(sourceEntity, targetEntity, ruleId, rows, customParams);
        if (!result.isSuccess()) {
            throw new KDBizException(errorMessage + (result.getMessage() == null ? "" : result.getMessage()));
        }
        return result.getTargetDataEntities().toArray(new DynamicObject[0]);
    }

    /** Builds (without saving) the targets pushed from the chosen entries (bill id -> entry ids). */
    public static List<DynamicObject> push4Result(String sourceEntity, String sourceEntryKey, String targetEntity, String ruleId,
                                                  Map<Long, List<Long>> billEntryIds) {
        return push4Result(sourceEntity, sourceEntryKey, targetEntity, ruleId, billEntryIds, null);
    }

    /** As push4Result, with custom parameters for the rule's convert plug-ins. */
    public static List<DynamicObject> push4Result(String sourceEntity, String sourceEntryKey, String targetEntity, String ruleId,
                                                  Map<Long, List<Long>> billEntryIds, Map<String, String> customParams) {
        List<ListSelectedRow> rows = new ArrayList<>();
        int rowKey = 0;
        for (Map.Entry<Long, List<Long>> e : billEntryIds.entrySet()) {
            for (Long entryId : e.getValue()) {
                ListSelectedRow row = new ListSelectedRow(e.getKey(), entryId, rowKey++);
                row.setEntryEntityKey(sourceEntryKey);
                rows.add(row);
            }
        }
        ConvertOperationResult result = doPush(sourceEntity, targetEntity, ruleId, rows, customParams);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return new ArrayList<>(result.getTargetDataEntities());
    }

    private static ConvertOperationResult doPush(String sourceEntity, String targetEntity, String ruleId, List<ListSelectedRow> rows,
                                                 Map<String, String> customParams) {
        PushArgs args = new PushArgs();
        args.setCustomParams(customParams);
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        args.setRuleId(ruleId);
        args.setSelectedRows(rows);
        return ConvertServiceHelper.push(args);
    }
}
