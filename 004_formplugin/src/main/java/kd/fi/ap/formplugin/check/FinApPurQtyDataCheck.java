/*
 * Batch quantity check over im_purinbill bills. For every inbound entry it finds the ap_busbill
 * entry rows linked downstream, totals their quantities and fails the bill when that total exceeds
 * the inbound quantity. Results start as successes, one per bill, and are updated in place by
 * index, so only the first offending entry of a bill sets its message.
 */
package kd.fi.ap.formplugin.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 数量校验
 **/
public class FinApPurQtyDataCheck extends AbstractDataCheck{


    @Override
    public String getEntityName() {
        return "im_purinbill";
    }

    @Override
    public List<String> listSelector() {
        // Entry id, quantity and seq feed the comparison and the error message.
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("billentry.id");
        selector.add("billentry.qty");
        selector.add("billentry.seq");
        return selector;
    }

    @Override
    public QFilter getExtendQFilter() {
        return getBaseFilter();
    }

    @Override
    public boolean isBatch() {
        return true;
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {
        // Per-bill checking returns null; the list overload does the work.
        return null;
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        // Results start empty so that index i of the filled list matches bill i.
        List<DataCheckResult> results = new ArrayList<>(billList.size());
        return dataCheckApBills(billList, results, "ap_busbill");
    }

    /**
     * Requires results to be empty on entry: bill i's result is read back at index i after one
     * success per bill is appended.
     */
    public List<DataCheckResult> dataCheckApBills(List<DynamicObject> billList, List<DataCheckResult> results,String billFormId) {
        billList.forEach(t -> {
            DataCheckResult result = new DataCheckResult();
            result.setSuccess(true);
            results.add(result);
        });

        // 关联暂估应付单，查询该应付单是否超过入库数量
        DynamicObjectCollection allEntryColls = new DynamicObjectCollection();
        for (DynamicObject bill : billList) {
            DynamicObjectCollection entryColls = bill.getDynamicObjectCollection("billentry");
            allEntryColls.addAll(entryColls);
        }

        List<Long> allEntryIds = allEntryColls.stream().map(t -> t.getLong("id"))
                .collect(Collectors.toList());

        // 查暂估应付关联，targetRowIds
        Map<Long, Set<Long>> targetRowIdsMap = BOTPHelper
                .loadTargetRowIdsMap("im_purinbill", "billentry", allEntryIds.toArray(new Long[0]),
                        "ap_busbill");
        List<Long> allTarEntryIds = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> it : targetRowIdsMap.entrySet()) {
            Set<Long> tarIds = it.getValue();
            if (tarIds != null) {
                allTarEntryIds.addAll(tarIds);
            }
        }

        // One query fetches every linked ap_busbill entry row in the batch; rows are then matched
        // back to source entries by entry id.
        QFilter filter = new QFilter("entry.id", "in", allTarEntryIds);
        QFilter[] filters = new QFilter[] {filter};
        DynamicObjectCollection apBills = QueryServiceHelper.query("ap_busbill",
                "id,entry.seq,entry.e_quantity,entry.id", filters);
        // <采购行id， 累加的应付数量>
        Map<Long, BigDecimal> compareMap = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> it : targetRowIdsMap.entrySet()) {
            Long sourEntryId = it.getKey();
            Set<Long> tarIds = it.getValue();
            List<DynamicObject> tarBills = new ArrayList<>();
            // Each source entry scans the whole query result for rows among its own target ids.
            for (int i = 0; i < apBills.size(); i++) {
                Long entryId = apBills.get(i).getLong("entry.id");
                if (tarIds.contains(entryId)) {
                    tarBills.add(apBills.get(i));
                }
            }

            // Only entries with at least one linked row get a total; entries without one are
            // absent from compareMap and skipped below.
            if (tarBills != null && tarBills.size() > 0) {
                BigDecimal allQty = FinApCheckSumAmtUtil.sumAmt(tarBills, "entry.e_quantity");
                compareMap.put(sourEntryId, allQty);
            }
        }
        for (int i = 0; i < billList.size(); i++) {
            DynamicObject bill = billList.get(i);
            DataCheckResult result = results.get(i);

            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billEntrys) {
                Long entryId = entry.getLong("id");
                BigDecimal qty = entry.getBigDecimal("qty");
                if (compareMap.get(entryId) == null) {
                    continue;
                }
                BigDecimal allQty = compareMap.get(entryId);
                // A total equal to the inbound quantity passes. For example, entry quantity 10
                // with linked quantities 6 and 5 totals 11 and fails, while 6 and 4 passes.
                if (allQty.compareTo(qty) > 0) {
                    result.setSuccess(false);
                    String msg = String.format(
                            ResManager.loadKDString(
                                    "\u6682\u4f30\u5e94\u4ed8\u7684\u6570\u91cf\u8d85\u8fc7\u5355\u636e\u7f16\u53f7\u4e3a\u201c%1$s\u201d\u7684\u91c7\u8d2d\u5165\u5e93\u5355\u7b2c%2$s\u884c\u5206\u5f55\u7684\u6570\u91cf\uff0c\u8bf7\u68c0\u67e5\u3002",
                                    "FinApPurQtyDataCheck_0", "fi-ap-formplugin", new Object[0]), bill.getString("billno"),
                            entry.get("seq"));
                    result.setErrorMessage(msg);
                    // The first exceeding entry decides the message; later entries of the same
                    // bill are not checked.
                    break;
                }
            }
        }
        return results;
    }

}
