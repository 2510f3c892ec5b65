/*
 * Stops payment apply bills whose approved settlement amounts would push a purchase order,
 * purchase contract, outsourcing order or simple outsourcing order past its total when that core
 * bill does not allow overpayment. validate runs its steps in a fixed order over one map keyed
 * "coreBillId_orgId_supplierId". queryCoreBill loads the core bills and sets minDate.
 * queryFinApLockedAmt and discountCurrentBills add amounts to each entry's sumAmt.
 * processTolerance sends keys whose sumAmt exceeds the core bill amount to ToleranceMatchService.
 * doValidate then adds one message per bill and key that is over tolerance.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.CoreBillInfo;

/**
 * 校验预付款申请单的核准金额（折结算币）是否超过核心单据（采购订单、采购合同、委外采购订单、简单委外订单）的应付余额
 */
public class ApplyPreAmtValidateByCoreBillBalance extends AbstractExecControlValidator {

	/**
	 * Earliest createtime among the loaded core bills, set in setCoreBillInfoMap.
	 * queryFinApLockedAmt and discountCurrentBills use it as the lower bound of their bizdate and
	 * applydate filters, so it only takes effect after queryCoreBill has run.
	 */
	private Date minDate = null;

	/**
	 * Names the header and entry properties that the steps below read from each data entity,
	 * including the core bill id, type and number, the payment type, the auxiliary account and the
	 * approved settlement amount.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> lst = new HashSet<>(16);
		lst.add("settlecurrency");
		lst.add("settleorg");
		lst.add("paycurrency");
		lst.add("entry.e_asstacttype");
		lst.add("entry.e_asstact");
		lst.add("entry.e_corebillid");
		lst.add("entry.e_corebilltype");
		lst.add("entry.e_approvedseleamt");
		lst.add("billno");
		lst.add("entry.e_paymenttype");
		lst.add("entry.seq");
		lst.add("entry.e_corebillno");

		return lst;
	}

	/* 得到核心单据的额度信息
	 * 累计金额 = 应付单锁定金额 + 当前单据核准金额 + 其它申请单（核准金额 - 已付金额）
	 * 核心单据不允许超付时，累计金额超过核心单据金额且超出公差的提示
	 * 核准金额=e_approvedseleamt
	 */
	public void validate() {
		// The order matters: queryCoreBill both builds the map the later steps add into and sets
		// minDate. Only keys created here are ever updated or reported, so entries whose core bill
		// is not found are ignored from here on.
		Map<String, CoreBillInfo> coreBillInfo = queryCoreBill();
		queryFinApLockedAmt(coreBillInfo);
		discountCurrentBills(coreBillInfo);
		Set<String> balanceOverToleranceIds = processTolerance(coreBillInfo);
		doValidate(coreBillInfo, balanceOverToleranceIds);
	}

	/**
	 * Only keys that processTolerance returned are reported, and only if the core bill also
	 * disallows overpayment; returning early avoids walking the bills when nothing is over.
	 */
	private void doValidate(Map<String, CoreBillInfo> coreBillInfo, Set<String> balanceOverToleranceIds) {
		if (balanceOverToleranceIds.size() == 0) {
			return; // 没有大于可用额度的，直接return
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = (DynamicObject) dataEntity.getDataEntity();
			Long orgId = bill.getLong("settleorg.id");
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
			// Keys already reported for this bill, so several entries on the same core bill, org
			// and supplier give one message per bill rather than one per entry.
			List<String> uniquePk = new ArrayList<>(16);
			String billNo = bill.getString("billno");
			for (DynamicObject row : entry) {
				String paymentType = row.getString("e_paymenttype.biztype");
				if (!"202".equals(paymentType)) {
					continue;
				}
				Long coreBillId = row.getLong("e_corebillid");
				if (coreBillId == 0) {
					continue;
				}
				Long asstactId = (Long) row.get("e_asstact.masterid");
				// Built the same way as in setCoreBillInfoMap, from the apply bill's settleorg and
				// the entry's auxiliary account master id. It only finds a CoreBillInfo when these
				// match the core bill's entry settle org and invoice supplier.
				String key = coreBillId + "_" + orgId + "_" + asstactId;
				if (uniquePk.contains(key)) {
					continue;
				}
				// The number comes from the first matching entry, because the key is added to
				// uniquePk once a message is added.
				String coreBillNo = row.getString("e_corebillno");
				CoreBillInfo info = coreBillInfo.get(key);
				if (info == null) {
					continue;
				}
				String coreBillType = info.getCoreBillType();
				String coreBillName = null;
				// Picks the localized display name from the core bill type stored on the
				// CoreBillInfo, not from the entry row.
				if ("pm_purorderbill".equals(coreBillType)) {
					coreBillName = ResManager.loadKDString("采购订单",
							"ApplyPreAmtValidateByCoreBillBalance_0", "fi-ap-opplugin");
				} else if ("conm_purcontract".equals(coreBillType)) {
					coreBillName = ResManager.loadKDString("采购合同",
							"ApplyPreAmtValidateByCoreBillBalance_1", "fi-ap-opplugin");
				} else if ("sctm_scpo".equals(coreBillType)) {
					coreBillName = ResManager.loadKDString("委外采购订单",
							"ApplyPreAmtValidateByCoreBillBalance_2", "fi-ap-opplugin");
				} else if ("pm_om_purorderbill".equals(coreBillType)) {
					coreBillName = ResManager.loadKDString("简单委外订单",
							"ApplyPreAmtValidateByCoreBillBalance_3", "fi-ap-opplugin");
				}
				// 核心单据不允许超付且超出公差的，才提示
				if (!info.isAllowOverPay() && balanceOverToleranceIds.contains(key)) {
					// The key is recorded only when a message is raised, so a key that passes the
					// check does not block later entries with the same key.
					uniquePk.add(key);
					String message = String.format(ResManager.loadKDString(
							"预付款申请单“%1$s”的“核准金额折结算币”超过“%2$s”（编号：%3$s）的应付余额，请修改付款申请单后重试。",
							"ApplyPreAmtValidateByCoreBillBalance_4", "fi-ap-opplugin"), billNo, coreBillName, coreBillNo);
					addMessage(dataEntity, message);
				}
			}
		}
	}

	/**
	 * Returns the keys whose accumulated amount is beyond tolerance. Only keys with sumAmt above
	 * the core bill amount are sent to the service, grouped by core bill type, with one service
	 * call per non-empty group.
	 */
	private Set<String> processTolerance(Map<String, CoreBillInfo> coreBillInfo) {
		Set<String> overToleranceId = new HashSet<>(16);
		// Maps currency id to amtprecision from bd_currency. A currency missing from that query
		// gives a null precision in the parameter.
		Map<Long, Integer> precisions = getPrecision(coreBillInfo);
		List<Map<String, Object>> purOrderParams = new ArrayList<Map<String, Object>>(16);
		List<Map<String, Object>> conmParams = new ArrayList<Map<String, Object>>(16);
		List<Map<String, Object>> scpoParams = new ArrayList<Map<String, Object>>(16);
		List<Map<String, Object>> pmomParams = new ArrayList<Map<String, Object>>(16);
		ToleranceMatchService service = new ToleranceMatchService();
		for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
			CoreBillInfo info = entrySet.getValue();
			// 核心单据不允许超付且累计金额大于核心单据金额的，交由公差服务判断是否超出公差
			if (!info.isAllowOverPay() && info.getSumAmt().compareTo(info.getCoreBillAmt()) > 0) {
				String coreBillType = info.getCoreBillType();
				// For example, sumAmt 1200 against a core bill amount of 1000 sends controlvalue
				// 1200 and contrastvalue 1000, keyed by the map key in "pk" so results can be
				// matched back.
				Map<String, Object> param = new HashMap<String, Object>(16);
				param.put("pk", entrySet.getKey());
				param.put("bos_org", info.getOrgId());
				param.put("bd_supplier", info.getSupplierId());
				param.put("controlvalue", info.getSumAmt());
				param.put("contrastvalue", info.getCoreBillAmt());
				param.put("bd_currency", info.getCurrencyId());
				param.put("precision", precisions.get(info.getCurrencyId()));
				if ("pm_purorderbill".equals(coreBillType)) {
					purOrderParams.add(param);
				} else if ("conm_purcontract".equals(coreBillType)) {
					conmParams.add(param);
				} else if ("sctm_scpo".equals(coreBillType)) {
					scpoParams.add(param);
				} else if ("pm_om_purorderbill".equals(coreBillType)) {
					pmomParams.add(param);
				}
			}
		}
		if (purOrderParams.size() > 0) {
			// pk2Param lets loadOverTolerancePk read back the amounts sent for each key that the
			// service returns.
			Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
			for (Map<String, Object> param : purOrderParams) {
				pk2Param.put((String) param.get("pk"), param);
			}
			// Compares e_approvedseleamt on ap_payapply with totalallamount on the core bill
			// entity for this group only; the other three blocks differ only in the core bill
			// entity name.
			Map<String, Object> results = service.getAllResult("ap_payapply", "pm_purorderbill",
					"e_approvedseleamt", "totalallamount", purOrderParams);
			loadOverTolerancePk(pk2Param, results, overToleranceId);
		}
		if (conmParams.size() > 0) {
			Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
			for (Map<String, Object> param : conmParams) {
				pk2Param.put((String) param.get("pk"), param);
			}
			Map<String, Object> results = service.getAllResult("ap_payapply", "conm_purcontract",
					"e_approvedseleamt", "totalallamount", conmParams);
			loadOverTolerancePk(pk2Param, results, overToleranceId);
		}
		if (scpoParams.size() > 0) {
			Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
			for (Map<String, Object> param : scpoParams) {
				pk2Param.put((String) param.get("pk"), param);
			}
			Map<String, Object> results = service.getAllResult("ap_payapply", "sctm_scpo",
					"e_approvedseleamt", "totalallamount", scpoParams);
			loadOverTolerancePk(pk2Param, results, overToleranceId);
		}
		if (pmomParams.size() > 0) {
			Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
			for (Map<String, Object> param : pmomParams) {
				pk2Param.put((String) param.get("pk"), param);
			}
			Map<String, Object> results = service.getAllResult("ap_payapply", "pm_om_purorderbill",
					"e_approvedseleamt", "totalallamount", pmomParams);
			loadOverTolerancePk(pk2Param, results, overToleranceId);
		}
		return overToleranceId;
	}

	/**
	 * The service result maps a reason to a list of keys. Keys under any reason other than
	 * "failtomatch" are added as they are. Keys under "failtomatch" are kept only when the
	 * absolute control value exceeds the absolute contrast value.
	 */
	private void loadOverTolerancePk(Map<String, Map<String, Object>> pk2Param, Map<String, Object> results,
			Set<String> overToleranceId) {
		for (Map.Entry<String, Object> result : results.entrySet()) {
			String reason = result.getKey();
			List<String> failToMatchPks = (List<String>) result.getValue();
			if ("failtomatch".equals(reason)) {
				// 如果是failtomatch还需要判断这个是否真的是超公差拦截的
				for (String pk : failToMatchPks) {
					Map<String, Object> param = pk2Param.get(pk);
					if (param == null) {
						continue;
					}
					BigDecimal controlvalue = (BigDecimal) param.get("controlvalue");
					BigDecimal contrastvalue = (BigDecimal) param.get("contrastvalue");
					// For example, control 1200 and contrast 1000 is kept. Control -1000 and
					// contrast -1200 passed the earlier sumAmt check, but 1000 is not above 1200,
					// so it is dropped.
					if (controlvalue.abs().compareTo(contrastvalue.abs()) > 0) {
						overToleranceId.add(pk);
					}
				}
			} else {
				overToleranceId.addAll(failToMatchPks);
			}
		}
	}

	/**
	 * Adds the approved amounts of the bills being validated, read from memory. It then adds
	 * approved minus paid for every other matching apply bill entry read from the database.
	 */
	private void discountCurrentBills(Map<String, CoreBillInfo> coreBillInfo) {
		// 记录当前单据，查询其它申请单时跳过，避免重复累计
		Map<Long, Long> curBillIds = new HashMap<Long, Long>(16);
		List<Long> orgIds = new ArrayList<Long>(16);
		List<Long> coreBillIds = new ArrayList<Long>(16);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = (DynamicObject) dataEntity.getDataEntity();
			// The map is used only as a set of ids, to tell the bills in this batch apart from the
			// stored apply bills.
			curBillIds.put(bill.getLong("id"), bill.getLong("id"));
			Long orgId = bill.getLong("settleorg.id");
			orgIds.add(orgId);
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
			for (DynamicObject row : entry) {
				String paymentType = row.getString("e_paymenttype.biztype");
				if (!"202".equals(paymentType)) {
					continue;
				}
				Long coreBillId = row.getLong("e_corebillid");
				if (coreBillId == 0) {
					continue;
				}
				Long asstactId = (Long) row.get("e_asstact.masterid");
				String key = coreBillId + "_" + orgId + "_" + asstactId;
				CoreBillInfo info = coreBillInfo.get(key);
				// Collected even when no CoreBillInfo exists for the key, so the query below
				// filters on every core bill id seen on qualifying entries.
				coreBillIds.add(coreBillId);
				// 累加当前单据的核准金额
				if (info != null) {
					info.setSumAmt(info.getSumAmt().add(row.getBigDecimal("e_approvedseleamt")));
				}
			}
		}
		// Restricts the search to the orgs and core bill ids of this batch, with billstatus not
		// "A" or "D", biztype "202" and e_closestatus "A".
		QFilter filter = new QFilter("settleorg", "in", orgIds);
		filter.and(new QFilter("billstatus", "not in", new String[] { "A", "D" }));
		filter.and(new QFilter("entry.e_corebillid", "in", coreBillIds));
		filter.and(new QFilter("entry.e_paymenttype.biztype", "=", "202"));
		filter.and(new QFilter("entry.e_closestatus", "=", "A"));
		// Reassigns the shared minDate to its formatted value before filtering on applydate.
		if (minDate != null) {
			minDate = DateUtils.getDataFormat(minDate, true);
			filter.and(new QFilter("applydate", ">=", minDate));
		}
		// Rows carry one entry each, so a bill with several qualifying entries contributes several
		// rows, each added under its own key.
		DataSet applyBills = QueryServiceHelper.queryDataSet("corebalance", "ap_payapply",
				"id,settleorg,entry.e_asstact.masterid,entry.e_corebillid,entry.e_approvedseleamt,entry.e_paidamt",
				new QFilter[] { filter }, null);
		for (Row row : applyBills) {
			Long billId = row.getLong("id");
			// Skipping the bills of this batch avoids counting them twice: their current in-memory
			// amounts were already added above.
			if (curBillIds.get(billId) != null) {
				continue;
			}
			Long coreBillId = row.getLong("entry.e_corebillid");
			Long orgId = row.getLong("settleorg");
			Long asstactId = row.getLong("entry.e_asstact.masterid");
			String key = coreBillId + "_" + orgId + "_" + asstactId;
			CoreBillInfo info = coreBillInfo.get(key);
			// 累加其它申请单已核准未付的金额
			if (info != null) {
				// Adds only the unpaid part. For example, approved 800 and paid 300 adds 500 to
				// sumAmt.
				info.setSumAmt(info.getSumAmt().add(row.getBigDecimal("entry.e_approvedseleamt")
						.subtract(row.getBigDecimal("entry.e_paidamt"))));
			}
		}
	}

	/**
	 * Adds to sumAmt the amount that payable bills have locked against each core bill, net of open
	 * liquidation amounts. Contracts are matched through detailentry.e_conbillid, and the other
	 * core bill types through detailentry.corebillid.
	 */
	public void queryFinApLockedAmt(Map<String, CoreBillInfo> coreBillInfo) {
		List<Long> coreBillIds = new ArrayList<Long>(16);
		List<Long> conmBillIds = new ArrayList<Long>(16);
		List<Long> orgIds = new ArrayList<Long>(16);
		for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
			CoreBillInfo info = entrySet.getValue();
			String coreBillType = info.getCoreBillType();
			// Contract ids go to a separate list because payables reference contracts through a
			// different detail field.
			if ("conm_purcontract".equals(coreBillType)) {
				conmBillIds.add(info.getCoreBillId());
			} else {
				coreBillIds.add(info.getCoreBillId());
			}
			orgIds.add(info.getOrgId());
		}
		// 各组织的结算模式参数，用于识别计划结算的应付单
		Map<Long, Object> settleModels = SystemParameterHelper.batchGetAppParameter(Boolean.FALSE, orgIds, "ap_003");
		// One filter shared by both payable queries: org, the three boolean flags and, when
		// minDate is set, bizdate on or after it.
		QFilter filter = new QFilter("org", "in", orgIds);
		filter.and(new QFilter("istanspay", "=", false));
		filter.and(new QFilter("hadwrittenoff", "=", false));
		filter.and(new QFilter("iswrittenoff", "=", false));
		if (minDate != null) {
			minDate = DateUtils.getDataFormat(minDate, true);
			filter.and(new QFilter("bizdate", ">=", minDate));
		}
		DynamicObjectCollection finApByCores = new DynamicObjectCollection();
		DynamicObjectCollection finApByConms = new DynamicObjectCollection();
		Set<Long> finApBillIds = new HashSet<>(16);
		Set<Long> planSettleBillIds = new HashSet<>(16);
		// The first pass over the rows only collects non-premium payables with billstatus "C" that
		// do not come from expense bills. Their ids drive the liquidation query, and those whose
		// org has ap_003 equal to "2" are also put in planSettleBillIds.
		if (coreBillIds.size() > 0) {
			finApByCores = QueryServiceHelper.query("ap_finapbill",
					"id,org,asstact.masterid asstact,billstatus,ispremium,sourcebilltype,detailentry.id,detailentry.corebillid,detailentry.e_pricetaxtotalbase,detailentry.lockedamt,detailentry.unlockamt,detailentry.e_expensebillids_tag,detailentry.e_conbillid,detailentry.e_splitdimensionid",
					new QFilter[] { filter, new QFilter("detailentry.corebillid", "in", coreBillIds) });
			for (DynamicObject row : finApByCores) {
				if (!row.getBoolean("ispremium") && "C".equals(row.getString("billstatus"))) {
					// 来自费用分摊单的过滤掉
					String expenseBillIds = row.getString("detailentry.e_expensebillids_tag");
					// A non-empty e_expensebillids_tag, or source type msbd_expensebill, marks the
					// row as expense-derived; such rows are skipped in every pass.
					boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
					String sourceBillType = row.getString("sourcebilltype");
					if (isExpenseBill || "msbd_expensebill".equals(sourceBillType)) {
						continue;
					}
					finApBillIds.add(row.getLong("id"));
					Long orgId = row.getLong("org");
					String settleModel = (String) settleModels.get(orgId);
					if ("2".equals(settleModel)) {
						planSettleBillIds.add(row.getLong("id"));
					}
				}

			}
		}
		if (conmBillIds.size() > 0) {
			finApByConms = QueryServiceHelper.query("ap_finapbill",
					"id,org,asstact.masterid asstact,billstatus,ispremium,sourcebilltype,detailentry.id,detailentry.corebillid,detailentry.e_pricetaxtotalbase,detailentry.lockedamt,detailentry.unlockamt,detailentry.e_expensebillids_tag,detailentry.e_conbillid,detailentry.e_splitdimensionid",
					new QFilter[] { filter, new QFilter("detailentry.e_conbillid", "in", conmBillIds) }, null);
			for (DynamicObject row : finApByConms) {
				if (!row.getBoolean("ispremium") && "C".equals(row.getString("billstatus"))) {
					// 来自费用分摊单的过滤掉
					String expenseBillIds = row.getString("detailentry.e_expensebillids_tag");
					boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
					String sourceBillType = row.getString("sourcebilltype");
					if (isExpenseBill || "msbd_expensebill".equals(sourceBillType)) {
						continue;
					}
					finApBillIds.add(row.getLong("id"));
					Long orgId = row.getLong("org");
					String settleModel = (String) settleModels.get(orgId);
					if ("2".equals(settleModel)) {
						planSettleBillIds.add(row.getLong("id"));
					}
                }
			}
		}
		// Sums unsettleamt per source entry id from liquidation entries that are not in status
		// "D". For example, two entries of 100 and 50 against detail entry 7 give 150 for id 7.
		Map<Long, BigDecimal> liquAmtMap = new HashMap<>(16);
		DataSet liquBills = QueryServiceHelper.queryDataSet("prebalance", "ap_liquidation",
				"entryentity.sourceentryid,entryentity.unsettleamt",
				new QFilter[] { new QFilter("entryentity.sourcebillid", "in", finApBillIds),
						new QFilter("billstatus", "!=", "D") },
				null);
		for (Row row : liquBills) {
			Long srcEntryId = row.getLong("entryentity.sourceentryid");
			BigDecimal liquAmt = row.getBigDecimal("entryentity.unsettleamt");
			liquAmtMap.merge(srcEntryId, liquAmt, BigDecimal::add);
		}
		// 计划结算的台账分录来源于计划行，按拆分维度汇总台账金额
		Map<String, BigDecimal> splitDimLiquAmt = new HashMap<>(16);
		// For plan-settled payables, liquidation entries point at plan entries rather than detail
		// entries. Their totals are therefore regrouped under "billId_splitDimensionId" so they
		// can be matched to detail entries later.
		if (planSettleBillIds.size() > 0) {
			DynamicObjectCollection planBills = QueryServiceHelper.query("ap_finapbill",
					"id,planentity.id,planentity.p_splitdimensionid",
					new QFilter[] { new QFilter("id", "in", planSettleBillIds) });
			for (DynamicObject bill : planBills) {
				Long billId = bill.getLong("id");
				Long planEntryId = bill.getLong("planentity.id");
				BigDecimal liquAmt = liquAmtMap.get(planEntryId);
				if (liquAmt == null) {
					continue;
				}
				String splitDim = billId + "_" + bill.getInt("planentity.p_splitdimensionid");
				splitDimLiquAmt.merge(splitDim, liquAmt, BigDecimal::add);
			}
		}
		// 核心单据锁定金额
		for (DynamicObject row : finApByCores) {
			String expenseBillIds = row.getString("detailentry.e_expensebillids_tag");
			boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
			String sourceBillType = row.getString("sourcebilltype");
			if (isExpenseBill || "msbd_expensebill".equals(sourceBillType)) {
				continue;
			}
			boolean isPremium = row.getBoolean("ispremium");
			String status = row.getString("billstatus");
			if (isPremium || "C".equals(status)) {
				Long orgId = row.getLong("org");
				Long coreBillId = row.getLong("detailentry.corebillid");
				Long asstactId = row.getLong("asstact");
				String key = coreBillId + "_" + orgId + "_" + asstactId;
				CoreBillInfo info = coreBillInfo.get(key);
				if (info == null) {
					continue;
				}
				BigDecimal lockedAmt;
				if (isPremium) { // 溢价的特殊处理，取解锁金额的负数
					// A premium row contributes the negated unlockamt, which lowers sumAmt;
					// liquidation is not subtracted from it.
					lockedAmt = row.getBigDecimal("detailentry.unlockamt").negate();
				} else {
					lockedAmt = row.getBigDecimal("detailentry.lockedamt");
					Long entryId = row.getLong("detailentry.id");
					BigDecimal liquAmt = liquAmtMap.get(entryId);
					// A match on the detail entry id covers liquidation recorded directly against
					// that entry. For example, lockedamt 500 with 150 liquidated adds 350.
					if (liquAmt != null) {
						// 即时结算，直接减去预付冲销台账金额
						lockedAmt = lockedAmt.subtract(liquAmt);
					} else {// 计划结算，清除这个缓存金额，后续的相同维度的台账金额也不再扣减
						// When no direct match exists, the split-dimension total is subtracted
						// from the first detail entry of that bill and dimension and then removed.
						// For example, with two entries sharing a dimension total of 80, only the
						// first one is reduced by 80.
						String matchKey = row.getLong("id") + "_" + row.getInt("detailentry.e_splitdimensionid");
						liquAmt = splitDimLiquAmt.get(matchKey);
						if (liquAmt != null) {
							lockedAmt = lockedAmt.subtract(liquAmt);
							splitDimLiquAmt.remove(matchKey);
						}
					}
				}
				info.setSumAmt(info.getSumAmt().add(lockedAmt));
			}
		}

		// Same netting as the loop above, but keyed by the contract id held in
		// detailentry.e_conbillid.
		for (DynamicObject row : finApByConms) {
			String expenseBillIds = row.getString("detailentry.e_expensebillids_tag");
			boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
			String sourceBillType = row.getString("sourcebilltype");
			if (isExpenseBill || "msbd_expensebill".equals(sourceBillType)) {
				continue;
			}
			boolean isPremium = row.getBoolean("ispremium");
			String status = row.getString("billstatus");
			if (isPremium || "C".equals(status)) {
				Long orgId = row.getLong("org");
				Long conmBillId = row.getLong("detailentry.e_conbillid");
				Long asstactId = row.getLong("asstact");
				String key = conmBillId + "_" + orgId + "_" + asstactId;
				CoreBillInfo info = coreBillInfo.get(key);
				if (info == null) {
					continue;
				}
				BigDecimal lockedAmt;
				if (isPremium) { // 溢价的特殊处理，取解锁金额的负数
					lockedAmt = row.getBigDecimal("detailentry.unlockamt").negate();
				} else {
					lockedAmt = row.getBigDecimal("detailentry.lockedamt");
					Long entryId = row.getLong("detailentry.id");
					BigDecimal liquAmt = liquAmtMap.get(entryId);
					if (liquAmt != null) {
						lockedAmt = lockedAmt.subtract(liquAmt);
					} else {// 计划结算
						String matchKey = row.getLong("id") + "_" + row.getInt("detailentry.e_splitdimensionid");
						liquAmt = splitDimLiquAmt.get(matchKey);
						if (liquAmt != null) {
							lockedAmt = lockedAmt.subtract(liquAmt);
							splitDimLiquAmt.remove(matchKey);
						}
					}
				}
				info.setSumAmt(info.getSumAmt().add(lockedAmt));
			}
		}

	}

	/**
	 * Collects the distinct core bill ids per type from entries with biztype "202" and a non-zero
	 * core bill id. It queries each type that has ids and returns the map that every later step
	 * reads and updates.
	 */
	private Map<String, CoreBillInfo> queryCoreBill() {
		Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
		Set<Long> purBillIds = new HashSet<Long>(16);
		Set<Long> conmBillIds = new HashSet<Long>(16);
		Set<Long> omBillIds = new HashSet<Long>(16);
		Set<Long> pmomBillIds = new HashSet<Long>(16);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = (DynamicObject) dataEntity.getDataEntity();
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
			for (DynamicObject row : entry) {
				String paymentType = row.getString("e_paymenttype.biztype");
				if (!"202".equals(paymentType)) {
					continue;
				}
				Long coreBillId = row.getLong("e_corebillid");
				if (coreBillId == 0) {
					continue;
				}
				String coreBillType = row.getString("e_corebilltype");
				if ("pm_purorderbill".equals(coreBillType)) {
					purBillIds.add(coreBillId);
				} else if ("conm_purcontract".equals(coreBillType)) {
					conmBillIds.add(coreBillId);
				} else if ("sctm_scpo".equals(coreBillType)) {
					omBillIds.add(coreBillId);
				} else if ("pm_om_purorderbill".equals(coreBillType)) {
					pmomBillIds.add(coreBillId);
				}
			}
		}
		if (purBillIds.size() > 0) {
			// The query joins billentry, so one core bill yields a row per entry. Each row carries
			// that entry's settle org together with the header total and the invoice supplier.
			DataSet purBills = QueryServiceHelper.queryDataSet("corebalance", "pm_purorderbill",
					"id,billno,invoicesupplier.masterid supplier,totalallamount amount,billentry.entrysettleorg org,createtime,isallowoverpay,settlecurrency",
					new QFilter[] { new QFilter("id", "in", purBillIds) }, null);
			setCoreBillInfoMap(coreBillInfoMap, purBills, "pm_purorderbill");
		}
		if (conmBillIds.size() > 0) {
			DataSet conmBills = QueryServiceHelper.queryDataSet("corebalance", "conm_purcontract",
					"id,billno,invoicesupplier.masterid supplier,totalallamount amount,billentry.entrysettleorg org,createtime,isallowoverpay,settlecurrency",
					new QFilter[] { new QFilter("id", "in", conmBillIds) }, null);
			setCoreBillInfoMap(coreBillInfoMap, conmBills, "conm_purcontract");
		}
		if (omBillIds.size() > 0) {
			DataSet stcmBills = QueryServiceHelper.queryDataSet("corebalance", "sctm_scpo",
					"id,billno,invoicesupplier.masterid supplier,totalallamount amount,billentry.entrysettleorg org,createtime,isallowoverpay,settlecurrency",
					new QFilter[] { new QFilter("id", "in", omBillIds) }, null);
			setCoreBillInfoMap(coreBillInfoMap, stcmBills, "sctm_scpo");
		}

		if (pmomBillIds.size() > 0) {
			DataSet pmomBills = QueryServiceHelper.queryDataSet("corebalance", "pm_om_purorderbill",
					"id,billno,invoicesupplier.masterid supplier,totalallamount amount,billentry.entrysettleorg org,createtime,isallowoverpay,settlecurrency",
					new QFilter[] { new QFilter("id", "in", pmomBillIds) }, null);
			setCoreBillInfoMap(coreBillInfoMap, pmomBills, "pm_om_purorderbill");
		}

		return coreBillInfoMap;
	}

	/**
	 * Creates one CoreBillInfo per distinct bill, org and supplier combination. When several rows
	 * share a key, only the first row's values are kept; later rows with that key are ignored.
	 */
	private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, DataSet params, String coreBillType) {
		for (Row row : params) {
			Long billId = row.getLong("id");
			Long supplierId = row.getLong("supplier");
			Long orgId = row.getLong("org");
			// 单据id_org_供应商
			String key = billId + "_" + orgId + "_" + supplierId;
			CoreBillInfo info = coreBillInfoMap.get(key);
			if (info == null) {
				info = new CoreBillInfo();
				info.setCoreBillId(billId);
				info.setCoreBillType(coreBillType);
				info.setAllowOverPay(row.getBoolean("isallowoverpay"));
				info.setSupplierId(row.getLong("supplier"));
				info.setCoreBillAmt(row.getBigDecimal("amount"));
				info.setOrgId(row.getLong("org"));
				info.setCurrencyId(row.getLong("settlecurrency"));
				Date createTime = row.getDate("createtime");
				// Tracks the earliest createtime across all core bills, so the later date filters
				// do not drop payables or apply bills recorded after any core bill was created.
				if (minDate == null) {
					minDate = createTime;
				} else {
					minDate = minDate.before(createTime) ? minDate : createTime;
				}
				coreBillInfoMap.put(key, info);
			}
		}

	}

	/**
	 * Queries each distinct settlement currency once, for the precision passed to the tolerance
	 * service.
	 */
	private Map<Long, Integer> getPrecision(Map<String, CoreBillInfo> coreBillInfo) {
		Set<Long> currencyIds = new HashSet<Long>(16);
		for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
			currencyIds.add(entrySet.getValue().getCurrencyId());
		}
		Map<Long, Integer> precisions = new HashMap<Long, Integer>(16);
		DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id,amtprecision",
				new QFilter[] { new QFilter("id", "in", currencyIds) });
		for (DynamicObject currency : currencys) {
			precisions.put(currency.getLong("id"), currency.getInt("amtprecision"));
		}
		return precisions;
	}


}
