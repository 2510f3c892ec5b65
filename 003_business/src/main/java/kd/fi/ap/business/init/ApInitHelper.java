/*
 * Builds the opening-balance entries for one org. It loads payable amounts from ap_finapbill and
 * ap_busbill and paid amounts in three parallel tasks, then folds the three lists into one entry
 * per merge key. The merged entries are sorted by the key's asst value.
 */
package kd.fi.ap.business.init;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.fi.ap.business.init.impl.InitAsstactPaidAmtDetail;
import kd.fi.ap.business.init.impl.InitAsstactPayAmtDetail;
import kd.fi.ap.business.init.info.InitAmtPair;
import kd.fi.arapcommon.init.IInitAsstactDetail;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;

/**
 * 初始化检查工具类
 *
 */
public class ApInitHelper {

    public static List<InitEntryInfo> getInitEntryList(long orgPk) {
        List<InitEntryInfo> entryList = null;
        try {
            IInitAsstactDetail finAmtDetail = new InitAsstactPayAmtDetail("ap_finapbill", orgPk);
            IInitAsstactDetail bizAmtDetail = new InitAsstactPayAmtDetail("ap_busbill", orgPk);
            IInitAsstactDetail paidAmtDetail = new InitAsstactPaidAmtDetail(orgPk);
            // All three tasks are submitted before any get is called, so they run at the same
            // time; each is handed the current RequestContext.
            Future<List<InitEntryInfo>> fin = ThreadService.submit(finAmtDetail::getAsstDetail, TaskType.FI_AP_INIT_ASSTDETAIL, RequestContext.get());
            Future<List<InitEntryInfo>> bus = ThreadService.submit(bizAmtDetail::getAsstDetail, TaskType.FI_AP_INIT_ASSTDETAIL, RequestContext.get());
            Future<List<InitEntryInfo>> paid = ThreadService.submit(paidAmtDetail::getAsstDetail, TaskType.FI_AP_INIT_ASSTDETAIL, RequestContext.get());
            // Each get blocks until its task ends; a failure in any task or an interruption is
            // rethrown as a RuntimeException, so no partial list is returned.
            List<InitEntryInfo> finDetail = fin.get();
            List<InitEntryInfo> busDetail = bus.get();
            List<InitEntryInfo> paidDetail = paid.get();
            entryList = merge(finDetail, busDetail, paidDetail);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return entryList;
    }

    /**
     * Three passes fill one map per merge key. The first entry seen for a key supplies the stored
     * pair, and later entries for that key add only the amount kind of their own list. For
     * example, key A with finAmt 100 in the first list and paidAmt 30 in the third gives one pair
     * for A whose paid amount is raised by 30.
     */
    public static List<InitEntryInfo> merge(List<InitEntryInfo> finAmtDetail, List<InitEntryInfo> bizAmtDetail, List<InitEntryInfo> paidAmtDetail) {
        Map<MergeKey, InitAmtPair> mergeResult = new HashMap<>();

        for (InitEntryInfo info : finAmtDetail) {
            MergeKey key = info.getMergeKey();
            InitAmtPair pair = mergeResult.get(key);
            if (pair == null) {
                mergeResult.put(key, (InitAmtPair) info.getAmtPair());
            } else {
                pair.addAndGetFinAmt(((InitAmtPair) info.getAmtPair()).getFinAmt());
            }
        }

        for (InitEntryInfo info : bizAmtDetail) {
            MergeKey key = info.getMergeKey();
            InitAmtPair pair = mergeResult.get(key);
            if (pair == null) {
                mergeResult.put(key, (InitAmtPair) info.getAmtPair());
            } else {
                pair.addAndGetBizAmt(((InitAmtPair) info.getAmtPair()).getBizAmt());
            }
        }

        for (InitEntryInfo info : paidAmtDetail) {
            MergeKey key = info.getMergeKey();
            InitAmtPair pair = mergeResult.get(key);
            if (pair == null) {
                mergeResult.put(key, (InitAmtPair) info.getAmtPair());
            } else {
                pair.addAndGetPaidAmt(((InitAmtPair) info.getAmtPair()).getPaidAmt());
            }
        }

        // One output entry is built per distinct merge key; HashMap iteration order is arbitrary,
        // hence the sort below.
        List<InitEntryInfo> result = new ArrayList<>(mergeResult.size());
        for (Map.Entry<MergeKey, InitAmtPair> entry : mergeResult.entrySet()) {
            MergeKey key = entry.getKey();
            InitAmtPair pair = entry.getValue();
            InitEntryInfo info = new InitEntryInfo(key, pair);
            result.add(info);
        }

        // Sorts the entries in ascending order of the merge key's asst value.
        Collections.sort(result,(o1, o2) -> {
            if (o1.getMergeKey().getAsst() > o2.getMergeKey().getAsst()) {
                return 1;
            } else {
                return o1.getMergeKey().getAsst() == o2.getMergeKey().getAsst() ? 0 : -1;
            }
        });
        return result;
    }
}
