/*
 * Batch check for im_purreceivebill bills: each bill row's qty must not be less than the total
 * quantity of the ap_finapbill detail rows generated from it. isBatch returns true, and
 * listSelector names exactly the header and row fields that dataCheckApBills reads. Linked row ids
 * and bill ids from BOTPHelper narrow one payable query, and its rows are totalled per source row.
 * Each bill gets one result, which is marked failed at its first over-quantity row.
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

public class FinApPurReQtyDataCheck extends AbstractDataCheck {

    @Override
    public String getEntityName() {
        return "im_purreceivebill";
    }

    @Override
    public List<String> listSelector() {
        // Row fields carry the billentry prefix. dataCheckApBills reads id, qty and seq of each
        // row plus the header id and billno, so these entries must stay in step with that method.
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
        return null;
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        // The capacity is only a size hint; the list itself is empty, so the results appended
        // later line up by index with billList.
        List<DataCheckResult> results = new ArrayList<>(billList.size());
        return dataCheckApBills(billList, results);
    }
    
    /**
     * This method is public and takes the results list from outside, so that list must arrive
     * empty. One result is appended per bill and later read back by the bill's position.
     */
    public List<DataCheckResult> dataCheckApBills(List<DynamicObject> billList, List<DataCheckResult> results) {
        
        billList.forEach(t -> {
            DataCheckResult result = new DataCheckResult();
            result.setSuccess(true);
            results.add(result);
        });
        
        // 1.收集源单id及全部分录
        Long[] billIds = new Long[billList.size()];
        DynamicObjectCollection allEntryColls = new DynamicObjectCollection();
        for (int i = 0; i < billList.size(); i++) {
            DynamicObject bill = billList.get(i);
            DynamicObjectCollection entryColls = bill.getDynamicObjectCollection("billentry");
            allEntryColls.addAll(entryColls);
            billIds[i] = bill.getLong("id");
        }
        // Ids from every bill's rows go into one array, so the BOTPHelper lookup below runs once
        // for the whole batch rather than once per bill.
        List<Long> allEntryIds = allEntryColls.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
        // 2.变量allEntryIds，根据源头找下游(根据传参找)，id为源单分录id，value为目标单的分录id
        Map<Long, Set<Long>> targetRowIdsMap = BOTPHelper.loadTargetRowIdsMap("im_purreceivebill",
                "billentry",  allEntryIds.toArray(new Long[0]), "ap_finapbill");
        // 3.获取到全部目标单entryid的allTarEntryIds取源单entryid的所有下游目标entryid的全部数据
        List<Long> allTarEntryIds = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> it : targetRowIdsMap.entrySet()) {
            Set<Long> tarIds = it.getValue();
            if (tarIds != null) {
                allTarEntryIds.addAll(tarIds);
            }
        }
        
        // 一个源单分录可以对应多个目标分录，目标分录数量累加后与源单分录数量比较
        // 5.根据Map dirtTargetBillIds获取到总的过率空间下游数据targetbillid，allTarHeadIds一个分录对应多个下游目标单
        Map<Long, List<Long>> dirtTargetBillIds = BOTPHelper.loadNearTarBillIds("im_purreceivebill",
                "ap_finapbill", billIds);
        // 6.收集下游目标单id，查询目标单分录数据
        List<Long> allTarHeadIds = new ArrayList<>();
        for (Map.Entry<Long, List<Long>> it : dirtTargetBillIds.entrySet()) {
            List<Long> tarIds = it.getValue();
            if (tarIds != null && tarIds.size() != 0) {
                allTarHeadIds.addAll(tarIds);
            }
        }
        // A payable row is fetched only when both its bill id and its detail row id are in the
        // collected sets. This keeps rows of a linked bill that came from other sources out of the
        // totals.
        QFilter filter = new QFilter("id", "in", allTarHeadIds);
        filter.and(new QFilter("detailentry.id", "in", allTarEntryIds));
        QFilter[] filters = { filter };
        DynamicObjectCollection apBills = QueryServiceHelper.query(
                "ap_finapbill", "id,detailentry.quantity,detailentry.seq,detailentry.id", filters);
        
        // 7.开始判断
        Map<Long, BigDecimal> compareMap = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> it : targetRowIdsMap.entrySet()) {
        
            Long sourEntryId = it.getKey();
            Set<Long> tarIds = it.getValue();
            List<DynamicObject> tarBills = new ArrayList<>();
            // Gathers the fetched payable rows whose detail id is linked to this source row. One
            // source row may feed several payable rows, and all of them count toward its total.
            for (int i = 0; i < apBills.size(); i++) {
                Long entryId = apBills.get(i).getLong("detailentry.id");
                if (tarIds.contains(entryId)) {
                    tarBills.add(apBills.get(i));
                }
            }
            if (tarBills != null && tarBills.size() > 0) {
                BigDecimal allQty = FinApCheckSumAmtUtil.sumAmt(tarBills,
                        "detailentry.quantity");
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
                    // 没有查出来数据，后面的获取值也是空的
                    continue;
                }
                BigDecimal allQty = compareMap.get(entryId);
                // Example: a row with qty 8 feeding payable rows of 3 and 5 gets a total of 8,
                // which passes. A third payable row of 1 would raise the total to 9 and fail the
                // bill.
                if (allQty.compareTo(qty) > 0) {
                    result.setSuccess(false);
                    String msg = String.format(ResManager.loadKDString("单据编号“%1$s”的采购收货单第%2$s行分录超数量财务应付，请检查。", "FinApPurReQtyDataCheck_0", "fi-ap-formplugin"), bill.getString("billno"), entry.get("seq"));
                    result.setErrorMessage(msg);
                    // Stops at the first failing row, so a bill with several over-quantity rows
                    // reports only the earliest one.
                    break;
                }
            }
        }
        
        return results;
    }


}
