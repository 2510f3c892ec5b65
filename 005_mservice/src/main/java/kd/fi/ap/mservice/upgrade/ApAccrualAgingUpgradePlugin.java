/*
 * Fills the section label column of accrual aging entries inside one transaction. upgrade reads
 * every aging header and records whether it groups by year (fgroupbasis "1"). It then passes the
 * header ids in batches to updateEntryField. That method builds labels from day ranges, or from
 * year bounds chained across consecutive entries, and writes them with one batch update. Any
 * exception rolls the transaction back, and its stack trace goes into the log.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 应计账龄升级
 */
public class ApAccrualAgingUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String log = "";
        // TX.required keeps the reads and the batch updates of all batches in one transaction, so
        // markRollback undoes every batch already written.
        try (TXHandle txHandle = TX.required()) {
            try {
                upgrade();
            } catch (Exception e) {
                txHandle.markRollback();
                log = ArApHelper.getStackTraceMessage(e);
            }
        }
        UpgradeResult upgradeResult = new UpgradeResult();
        // Success is reported even after a rollback, so a failure shows only in the log text.
        upgradeResult.setSuccess(true);
        upgradeResult.setLog(log);
        return upgradeResult;
    }

    private void upgrade() {
        String headSql = "select fid, fgroupbasis from t_ap_accrualaging";
        //fgroupbasis为"1"时按年分段
        DataSet agings = DB.queryDataSet(ApAccrualAgingUpgradePlugin.class.getSimpleName(), new DBRoute("fi"), headSql);
        Map<Long, Boolean> idAndYearMap = new HashMap<>(8);
        List<Long> agingIds = new ArrayList<>(8);
        for (Row aging : agings) {
            Long id = aging.getLong("fid");
            agingIds.add(id);
            String basis = aging.getString("fgroupbasis");
            idAndYearMap.put(id, "1".equals(basis));
        }
        agings.close();
        if (agingIds.isEmpty()) {
            return;
        }
        List<Long> tempIdList = new ArrayList<>(8);
        for (int i = 0; i < agingIds.size(); i++) {
            tempIdList.add(agingIds.get(i));
            // The first flush happens at i == 2000, so the first batch holds 2001 ids and later
            // ones hold 2000. For example, 4500 ids give batches of 2001, 2000 and 499; the last
            // index always flushes the remainder.
            if (i != 0 && i % 2000 == 0 || i == agingIds.size() - 1) {
                updateEntryField(tempIdList, idAndYearMap);
                tempIdList.clear();
            }
        }
    }

    private void updateEntryField(List<Long> agingIds, Map<Long, Boolean> idAndYearMap) {
        //应计账龄分录
        String entrySql = "select fid, fentryid, fseq, fisdaymore, fstartday, fendday, fendyear from " +
                "t_ap_accrualagingentry where fid in (" + StringUtils.join(agingIds.toArray(), ",") + ");";
        // Entries are queried only for this batch's header ids, so every fid read here has a flag
        // in idAndYearMap.
        DataSet agingEntries = DB.queryDataSet(ApAccrualAgingUpgradePlugin.class.getSimpleName(), new DBRoute("fi"), entrySql);
        List<Object[]> updateParam = new ArrayList<>(8);
        Map<String, Integer> fidSeqAndEndyearMap = new HashMap<>(8);
        Map<String, Long> fidLastSeqAndEntryIdMap = new HashMap<>(8);
        Map<Long, Integer> entryIdAndEndYear = new HashMap<>(8);
        Map<Long, Boolean> entryIdAndMore = new HashMap<>(8);
        for (Row agingEntry : agingEntries) {
            Long id = agingEntry.getLong("fid");
            Long entryId = agingEntry.getLong("fentryid");
            Integer seq = agingEntry.getInteger("fseq");
            Boolean isMore = agingEntry.getBoolean("fisdaymore");
            Integer startDay = agingEntry.getInteger("fstartday");
            Integer endDay = agingEntry.getInteger("fendday");
            Integer endYear = agingEntry.getInteger("fendyear");
            Boolean basisYear = idAndYearMap.get(id);
            String section;
            if (basisYear) {
                entryIdAndEndYear.put(entryId, endYear);
                entryIdAndMore.put(entryId, isMore);
                String idString = String.valueOf(id);
                // The key is the header id followed directly by the sequence number. The second
                // pass uses it to find the end year of the previous entry.
                fidSeqAndEndyearMap.put(idString + seq, endYear);
                // Year-based entries after the first need the previous entry's end year, which may
                // not have been read yet. They are therefore deferred, keyed by id plus (seq - 1),
                // and labelled in the second pass.
                if (seq != 1) {
                    //存fid+上一分录序号
                    fidLastSeqAndEntryIdMap.put(idString + (seq - 1), entryId);
                    continue;
                }
                // The first year entry always starts at 0, e.g. end year 1 gives "0-1".
                section = "0-" + endYear;
            } else {
                // Day-based entries need no other row: an open-ended entry with start 90 gives
                // "≥90", and a closed one with 30 and 60 gives "30-60".
                if (isMore) {
                    section = "≥" + startDay;
                } else {
                    section = startDay + "-" + endDay;
                }
            }
            Object[] param = new Object[2];
            param[0] = section;
            param[1] = entryId;
            updateParam.add(param);
        }
        agingEntries.close();
        // Each deferred entry takes the previous entry's end year as its start. For example, end
        // years 1 then 3 give "1-3", and a following open-ended entry gives "≥3". A missing or
        // zero previous end year leaves an empty label.
        if (!fidLastSeqAndEntryIdMap.isEmpty()) {
            for (Map.Entry<String, Long> mapEntry : fidLastSeqAndEntryIdMap.entrySet()) {
                String key = mapEntry.getKey();
                Long value = mapEntry.getValue();
                Integer lastYear = fidSeqAndEndyearMap.get(key);
                Boolean isMore = entryIdAndMore.get(value);
                Integer endYear = entryIdAndEndYear.get(value);
                String section = "";
                if (lastYear == null || lastYear == 0) {
                    //上一序号分录的结束年为空，默认结果也为空
                } else {
                    if (isMore == null || !isMore) {
                        //本分录不是大于时，就看本分录的账龄结束年
                        //如果本分录账龄结束年为空，说明该分录不全，结果也为空，否则按上一分录结束年至本分录结束年写入
                        if (endYear != null && endYear != 0) {
                            section = lastYear + "-" + endYear;
                        }
                    } else {
                        section = "≥" + lastYear;
                    }
                }
                Object[] param = new Object[2];
                param[0] = section;
                param[1] = value;
                updateParam.add(param);
            }
        }
        if (!updateParam.isEmpty()) {
            // Reads used the "fi" route while this write uses DBRouteConst.AP.
            String updateSql = "update t_ap_accrualagingentry set fsectionlang = ? where fentryid = ?";
            DB.executeBatch(DBRouteConst.AP, updateSql, updateParam);
        }

    }
}
