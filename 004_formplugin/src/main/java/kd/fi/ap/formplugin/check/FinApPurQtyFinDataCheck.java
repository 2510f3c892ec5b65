/*
 * Checks a batch of im_purinbill bills against the ap_finapbill rows generated from them. Source
 * row ids and bill ids from BOTPHelper narrow a single payable query. The matched payable
 * quantities are totalled per source row into compareMap. A bill fails on its first row whose
 * downstream total is greater than that row's own qty.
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
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * Swaps in the source entity and the batch entry point while the comparison rules stay as written
 * below.
 */
public class FinApPurQtyFinDataCheck extends FinApPurQtyDataCheck{

	@Override
	public String getEntityName() {
		return "im_purinbill";
	}

	@Override
	public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
		List<DataCheckResult> results = new ArrayList<>(16);
		// The list starts empty, so the result at index i belongs to bill i.
		return dataCheckApBills(billList, results, "ap_finapbill");
	}

	@Override
	public List<DataCheckResult> dataCheckApBills(List<DynamicObject> billList, List<DataCheckResult> results, String billFormId) {
		
		// One passing result per bill is appended in bill order so the final loop can fetch a
		// bill's result by the same index. A caller passing a non-empty list would shift that
		// pairing.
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
		List<Long> allEntryIds = allEntryColls.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
		// 2.变量allEntryIds，根据源头找下游(根据传参找)，id为源单分录id，value为目标单的分录id
		Map<Long, Set<Long>> targetRowIdsMap = BOTPHelper.loadTargetRowIdsMap("im_purinbill",
				"billentry", allEntryIds.toArray(new Long[0]), billFormId);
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
		Map<Long, List<Long>> dirtTargetBillIds = BOTPHelper.loadNearTarBillIds("im_purinbill",
		        "ap_finapbill", billIds);
		// 6.收集下游目标单id，查询目标单分录数据
		List<Long> allTarHeadIds = new ArrayList<>();
		for (Map.Entry<Long, List<Long>> it : dirtTargetBillIds.entrySet()) {
			List<Long> tarIds = it.getValue();
			if (tarIds != null && tarIds.size() != 0) {
				allTarHeadIds.addAll(tarIds);
			}
		}
		// Both conditions must hold: a payable row is fetched only if its bill is linked to one of
		// these source bills and the row itself is linked to one of their source rows.
		QFilter filter = new QFilter("id", "in", allTarHeadIds);
		filter.and(new QFilter("detailentry.id", "in", allTarEntryIds));
		QFilter[] filters = { filter };
		DynamicObjectCollection apBills = QueryServiceHelper.query("ap_finapbill",
				"id,detailentry.seq,detailentry.quantity,detailentry.id", filters);
		
		// 7.开始判断
		Map<Long, BigDecimal> compareMap = new HashMap<>();
		for (Map.Entry<Long, Set<Long>> it : targetRowIdsMap.entrySet()) {
			
			Long sourEntryId = it.getKey();
			Set<Long> tarIds = it.getValue();
			List<DynamicObject> tarBills = new ArrayList<>();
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
			DataCheckResult result = results.get(i);
			DynamicObject  bill  = billList.get(i);
			
			DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : billEntrys) {
				Long entryId = entry.getLong("id");
				BigDecimal qty = entry.getBigDecimal("qty");
				if (compareMap.get(entryId) == null) {
					continue;
				}
				BigDecimal allQty = compareMap.get(entryId);
				// Example: a source row with qty 10 whose payable rows total 11 fails, while a
				// total of exactly 10 passes. Rows with no fetched downstream data were skipped
				// just above.
				if (allQty.compareTo(qty) > 0) {
					result.setSuccess(false);
					String msg = String.format(ResManager.loadKDString("单据编号为：%1$s的采购入库单第%2$s行分录超数量财务应付,请检查。", "FinApPurQtyFinDataCheck_0", "fi-ap-formplugin"), bill.getString("billno"), entry.get("seq"));
					result.setErrorMessage(msg);
					// Only the first over-quantity row of a bill is reported, because the result
					// holds a single message.
					break;
				}
			}
		}
		return results;
	};

}
