/*
 * Checks whether financial payable bills may be written off, stopping at the first bill and the
 * first rule that fails. check first gathers data in bulk: unfinished distributed transactions,
 * direct downstream bills, downstream transfer-payment and warranty bills, revaluation status from
 * getHadRevalPurBill, and pending invoice replacements. It then runs each loaded bill through an
 * ordered series of rules. A failure sets a localized message and ispass false on the single
 * CheckResult and returns at once. The settlement-mode parameter is cached per organization for
 * the length of one call.
 */
package kd.fi.ap.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.ap.vo.CheckResult;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 冲销校验类
 */
public class WriteoffVerify {

	/**
	 * Every field the per-bill rules read must be listed here, since the bills are loaded with
	 * only these properties; a new rule reading another field has to add it.
	 */
	private static final String WRITE_OFF_PROS = "billstatus, billno,ispremium, settlestatus, iswrittenoff, verifystatus, detailentry, lockedamt, settledamt, "
			+ "org, planentity, planlockedamt, plansettledamt, inventry.i_srctype,billsrctype";

	/**
	 * 冲销校验
	 *
	 * @param pks 财务应付单ID
	 * @return 校验结果，失败时包含错误提示信息
	 */
	public static CheckResult check(Object[] pks) {
		CheckResult result = new CheckResult();
		// isSuccess is never changed, so every failure path sets ispass to false; when all bills
		// pass, this method sets neither a message nor ispass on the result.
		boolean isSuccess = false;
		if (ObjectUtils.isEmpty(pks)) {
			result.setMessage(ResManager.loadKDString("传入的单据ID不能为空。", "WriteoffVerify_10", "fi-ap-common"));
			result.setIspass(isSuccess);
			return result; // 查询Id为空返回
		}
		// 查询存在未完成分布式事务的单据
		List<String> billIds = new ArrayList<>(pks.length);
		// The transaction service takes string ids, so each key is converted with toString.
		for (Object pk : pks) {
			billIds.add(pk.toString());
		}
		// The returned set can hold a bare id or an "ap_finapbill#id" key, which is why the loop
		// tests both forms.
		Set<String> unFinishedIds4Msmod = ECServiceHelper.loadAllUnfinishedTxAndVerifyBillId("ap_finapbill",
				billIds);

		// Cache of org id to the ap_003 value, filled lazily in the loop so the parameter is read
		// once per organization.
		Map<Long, Integer> settleModelParam = new HashMap<>(2);
		// Each pk is cast to Long, so callers must pass Long ids or this throws
		// ClassCastException.
		Set<Long> pkSet = Stream.of(pks).map(pk -> (Long) pk).collect(Collectors.toSet());

		// 下游单据信息Map
		Map<Long, Map<String, Set<Long>>> directTargetEntityTypeIdsMap = BOTPHelper
				.findDirtTargetBillMap("ap_finapbill", pkSet.toArray(new Long[0]));

		// Shared by the two downstream queries below: it selects financial payables generated from
		// the bills being checked, narrowed by istanspay or ispremium.
		QFilter qFilter = new QFilter("sourcebilltype", "=", "ap_finapbill");
		qFilter.and("sourcebillid", "in", pks);
		QFilter tanspayFilter = new QFilter("istanspay", "=", true);
		// 查询下游单据是否存在进行转付的
		DynamicObject[] tanspayBills = BusinessDataServiceHelper.load("ap_finapbill",
				"sourcebillid", new QFilter[] { qFilter, tanspayFilter });
		// The ids kept are sourcebillid values, the ids of the checked bills themselves, so they
		// can be matched directly against finPK later.
		Set<Long> isTanspayPks = Stream.of(tanspayBills).map(bill -> bill.getLong("sourcebillid"))
				.collect(Collectors.toSet());
		QFilter premiumFilter = new QFilter("ispremium", "=", true);
		// 查询下游质保金单据
		DynamicObject[] premiumBills = BusinessDataServiceHelper.load("ap_finapbill",
				"sourcebillid,detailentry.lockedamt,detailentry.settledamt", new QFilter[] { qFilter, premiumFilter });
		// Grouping by source id lets one checked bill map to several downstream warranty bills.
		Map<Long, List<DynamicObject>> premiumBillsMap = Stream.of(premiumBills).collect(
				Collectors.groupingBy(bill -> bill.getLong("sourcebillid"), Collectors.toList()));

		List<Long> hadRevalSrcBusIds = getHadRevalPurBill(pks);
		QFilter qf = new QFilter("id", "in", pks);
		DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", WRITE_OFF_PROS,
				new QFilter[] { qf });

		// Orgs and ids are collected first so the replacement-invoice lookup is a single batch
		// call.
		Set<Long> orgIds = new HashSet<>(8);
		List<Long> finApBillIds = new ArrayList<>(32);
		for (DynamicObject finApBill : finApBills) {
			orgIds.add(finApBill.getLong("org.id"));
			finApBillIds.add(finApBill.getLong("id"));
		}
		Map<Long, Set<Long>> onTheWayBillIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_finapbill",
				orgIds, finApBillIds);

		// Rule order decides which message appears when a bill breaks several rules, and the first
		// failing bill ends the check, so later bills are not examined.
		for (DynamicObject finApBill : finApBills) {
			String billno = finApBill.getString("billno");
			// The colon-suffixed number is the prefix for most messages; the EAS message below
			// formats the raw billno instead.
			billno += ":";
			Long billId = finApBill.getLong("id");
			// Bills synchronized from EAS are rejected before any other rule is tried.
			if (BillSrcTypeEnum.FROMEAS.getValue().equals(finApBill.getString("billsrctype"))) {
				result.setMessage(String.format(ResManager.loadKDString("单据编号为“%1$s”的财务应付单为EAS集成方案同步的单据，为保证数据一致性，不允许冲销。",
						"WriteoffVerify_12", "fi-ap-common"), finApBill.getString("billno")));
				result.setIspass(isSuccess);
				return result;
			}
			String writeOffCheckMessage = FinApBillHelper.getWriteOffCheckMessage(finApBill);
			if (EmptyUtils.isNotEmpty(writeOffCheckMessage)) {
				result.setMessage(writeOffCheckMessage);
				result.setIspass(isSuccess);
				return result;
			}
			// 存在未完成的分布式事务不允许操作
			if (unFinishedIds4Msmod.contains(String.valueOf(billId))
					|| unFinishedIds4Msmod.contains("ap_finapbill" + "#" + billId)) {
				result.setMessage(ResManager.loadKDStringExt(
						"%s存在未完成的核销分布式事务，不能冲销，请通过“联查>联查事务日志”功能查看对应的信息或在“配置工具>分布式事务>事务查询”菜单查看相关信息。",
						"WriteoffVerify_9", "fi-ap-common", billno));
				result.setIspass(isSuccess);
				return result;
			}

			// 对应的暂估应付单已重估不允许冲销
			if (hadRevalSrcBusIds.contains(billId)) {
				result.setMessage(ResManager.loadKDString("单据编号%s 对应的暂估应付单已重估，不允许冲销。",
						"WriteoffVerify_8", "fi-ap-common", billno));
				result.setIspass(isSuccess);
				return result;
			}

			if (!BillStatusEnum.AUDIT.getValue().equals(finApBill.getString("billstatus"))) {
				result.setMessage(ResManager.loadKDString("%s冲销失败，请审核后重试。", "WriteoffVerify_0",
						"fi-ap-common", billno));
				result.setIspass(isSuccess);
				return result;
			}

			if (finApBill.getBoolean("ispremium")) {
				result.setMessage(ResManager.loadKDString("%s质保金单据无法冲销。", "WriteoffVerify_1", "fi-ap-common",
						billno));
				result.setIspass(isSuccess);
				return result;
			}

			if (finApBill.getBoolean("iswrittenoff")) {
				result.setMessage(ResManager.loadKDString("%s冲销单据无法再次冲销。", "WriteoffVerify_2", "fi-ap-common",
						billno));
				result.setIspass(isSuccess);
				return result;
			}

			// 存在未审核的换票记录不允许冲销
			if (onTheWayBillIdsMap.containsKey(billId)) {
				result.setMessage(String.format(ResManager.loadKDString(
						"单据编号“%1$s”：操作失败。存在未审核的换票记录，请通过“联查>查看换票记录”删除或审核换票记录后重试。", "WriteoffVerify_11",
						"fi-ap-common"), billno));
				result.setIspass(isSuccess);
				return result;
			}

			// 根据参数ap_003，区分检测下游单据在途状态所用的分录类型
			long orgId = finApBill.getDynamicObject("org").getLong("id");
			// A null here means the org has not been seen yet in this call, so the parameter is
			// loaded and stored.
			Integer settleModel = settleModelParam.get(orgId);
			if (settleModel == null) {
				settleModel = SystemParameterHelper.getParameterInteger(orgId, "ap_003");
				settleModelParam.put(orgId, settleModel);
			}
			// ap_003 value 1 checks detail entries and 2 checks plan entries; any other value
			// skips the in-transit check. For example, locked 100 with settled 60 fails, while
			// locked 100 with settled 100 passes.
			if (1 == settleModel) {
				DynamicObjectCollection entries = finApBill.getDynamicObjectCollection("detailentry");
				for (DynamicObject entry : entries) {
					BigDecimal lockedAmt = entry.getBigDecimal("lockedamt");
					BigDecimal settledAmt = entry.getBigDecimal("settledamt");
					// compareTo ignores scale, so 100.00 and 100 count as equal; an entry with
					// either amount null is skipped.
					if (lockedAmt != null && settledAmt != null && lockedAmt.compareTo(settledAmt) != 0) {
						result.setMessage(ResManager.loadKDString("%s下游单据处于在途状态，无法冲销。",
								"WriteoffVerify_4", "fi-ap-common", billno));
						result.setIspass(isSuccess);
						return result;
					}
				}
			} else if (2 == settleModel) {
				DynamicObjectCollection entries = finApBill.getDynamicObjectCollection("planentity");
				for (DynamicObject entry : entries) {
					BigDecimal lockedAmt = entry.getBigDecimal("planlockedamt");
					BigDecimal settledAmt = entry.getBigDecimal("plansettledamt");
					if (lockedAmt != null && settledAmt != null && lockedAmt.compareTo(settledAmt) != 0) {
						result.setMessage(ResManager.loadKDString("%s下游单据处于在途状态，无法冲销。",
								"WriteoffVerify_4", "fi-ap-common", billno));
						result.setIspass(isSuccess);
						return result;
					}
				}
			}

			long finPK = finApBill.getLong("id");
			// Without an entry there are no direct downstream bills, so the liquidation,
			// transfer-payment and warranty checks are all skipped, even when isTanspayPks holds
			// this id.
			Map<String, Set<Long>> targetBills = directTargetEntityTypeIdsMap.get(finPK);
			if (targetBills != null) {
				Set<String> keySet = targetBills.keySet();
				// 进行过清理不允许冲销
				if (keySet.contains("ap_liquidation")) {
					result.setMessage(ResManager.loadKDString("%s单据已进行过清理，无法冲销。",
							"WriteoffVerify_5", "fi-ap-common", billno));
					result.setIspass(isSuccess);
					return result;

				}
				// 已进行转付单据不可冲销
				if (isTanspayPks.contains(finPK)) {
					result.setMessage(ResManager.loadKDString("%s单据已进行过转付，无法冲销。",
							"WriteoffVerify_6", "fi-ap-common", billno));
					result.setIspass(isSuccess);
					return result;
				}
				// Each downstream warranty bill goes through the same locked-versus-settled rule
				// on its detail entries.
				List<DynamicObject> finprems = premiumBillsMap.get(finPK);
				if (!EmptyUtils.isEmpty(finprems)) {
					for (DynamicObject finprem : finprems) {
						DynamicObjectCollection prmentries = finprem.getDynamicObjectCollection("detailentry");
						for (DynamicObject entry : prmentries) {
							BigDecimal lockedAmt = entry.getBigDecimal("lockedamt");
							BigDecimal settledAmt = entry.getBigDecimal("settledamt");
							if (lockedAmt != null && settledAmt != null && lockedAmt.compareTo(settledAmt) != 0) {
								result.setMessage(ResManager.loadKDString(
										"%s下游质保金单据存在下游单据处于在途状态，无法冲销。", "WriteoffVerify_7", "fi-ap-common",
										billno));
								result.setIspass(isSuccess);
								return result;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 获取对应暂估应付单已重估的财务应付单ID集
	 */
	private static List<Long> getHadRevalPurBill(Object[] pks) {
		// Returns the ids of checked bills whose provisional payable was revalued, found by two
		// paths: bills sourced directly from ap_busbill, and provisional payables that record a
		// checked bill in srcfinbillid.
		List<Long> hadSrcRevalBusIds = new ArrayList<>(pks.length);
		DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill",
				"id,billno,sourcebilltype,sourcebillid", new QFilter[] { new QFilter("id", "in", pks) });
		// 直接来源为暂估应付单的财务应付单所对应的暂估应付单ID
		List<Long> directSrcBusIds = new ArrayList<>(2);
		// 其他来源的财务应付单ID
		List<Long> sameSrcFinIds = new ArrayList<>(2);
		for (DynamicObject bill : finApBills) {
			String srcType = bill.getString("sourcebilltype");
			// Sourcing from ap_busbill selects the direct path; every other bill goes to the
			// indirect path below.
			if ("ap_busbill".equals(srcType)) {
				directSrcBusIds.add(bill.getLong("sourcebillid"));
			}else{
				sameSrcFinIds.add(bill.getLong("id"));
			}
		}
		//判断重估
		if (directSrcBusIds.size() > 0){
			// One query finds which of the direct source bills carry the hadrevaluation flag.
			DynamicObjectCollection hadRevalBusBill = QueryServiceHelper.query("ap_busbill", "id",
					new QFilter[]{new QFilter("id", "in", directSrcBusIds), new QFilter(
							"hadrevaluation", "=", Boolean.TRUE)});
			List<Long> hadRevalBusIds = hadRevalBusBill.stream().map(v -> v.getLong("id"))
									 .collect(Collectors.toList());
			// Every loaded bill is matched by its sourcebillid against the revalued ids, and its
			// own id is the one collected.
			for (DynamicObject bill : finApBills) {
				bill.getString("billno");
				Long sourcebillId = bill.getLong("sourcebillid");
				if (hadRevalBusIds.contains(sourcebillId)) {
					hadSrcRevalBusIds.add(bill.getLong("id"));
				}
			}
		}
		if (sameSrcFinIds.size() > 0) {
			//通过财务应付单取到暂估应付单
			DynamicObjectCollection sameWoffBills = QueryServiceHelper.query("ap_busbill",
					"id,srcfinbillid,sourcebillid", new QFilter[] {
							new QFilter("srcfinbillid", "in", sameSrcFinIds)});
			Map<Long, Set<Long>> sameSrcFinToBusIdMap = new HashMap<>(2);
			List<Long> srcBusIds = new ArrayList<>(sameSrcFinIds.size());
			// The source id is read as a string and parsed with Long.valueOf, and it is also
			// collected into srcBusIds for a single revaluation query.
			for (DynamicObject woffBill : sameWoffBills) {
				Long srcBusId = Long.valueOf(woffBill.getString("sourcebillid"));
				// If several provisional payables point to the same financial bill, all of them
				// are kept in the map.
				sameSrcFinToBusIdMap.computeIfAbsent(woffBill.getLong("srcfinbillid"), k -> new HashSet<>())
						.add(srcBusId);
				srcBusIds.add(srcBusId);
			}
			if (srcBusIds.size() > 0) {
				//去暂估判断是否重估
				DynamicObjectCollection hadRevalSameSrcBills = QueryServiceHelper.query("ap_busbill",
						"id", new QFilter[]{new QFilter("id", "in", srcBusIds),
								new QFilter("hadrevaluation", "=", Boolean.TRUE)});
				// When no source is revalued, the method returns early, keeping any ids already
				// found by the direct path.
				if (hadRevalSameSrcBills == null || hadRevalSameSrcBills.size() == 0) {
					return hadSrcRevalBusIds;
				}
				//找到结果,将财务单据id返回
				List<Long> hadRevalBillIds = hadRevalSameSrcBills.stream().map(v -> v.getLong("id"))
						.collect(Collectors.toList());
				// A financial bill is added once if any of its sources is revalued. For example,
				// fin 10 maps to {5, 6}; with 6 revalued, 10 is added.
				for (Map.Entry<Long, Set<Long>> entrySet : sameSrcFinToBusIdMap.entrySet()) {
					if (entrySet.getValue().stream().anyMatch(hadRevalBillIds::contains)) {
						hadSrcRevalBusIds.add(entrySet.getKey());
					}
				}
			}
		}
		return hadSrcRevalBusIds;
	}

}
