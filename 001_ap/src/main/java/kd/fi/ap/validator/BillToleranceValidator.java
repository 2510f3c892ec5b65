/*
 * Runs submit-time tolerance and over-amount checks on payable bills. Each check gathers
 * violations across the whole batch and then throws one KDBizException with every message joined
 * by newlines. The tax and core-bill price checks first work out a reference value per row: tax
 * from amount and rate, or the unit price of the linked core bill line. Rows whose entered value
 * differs go to ToleranceMatchService as parameter maps keyed by pk, and the rows it flags are
 * reported. The two business-bill checks hand bills with a source bill type to pay-security
 * validators, and the helper predicates decide which bills are exempt.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.helper.ToleranceHepler;
import kd.fi.arapcommon.validator.paysecurity.AbstractBusBillPaySecurityValidator;
import kd.fi.arapcommon.validator.paysecurity.ApInvoiceExcessBusValidator;
import kd.fi.arapcommon.validator.paysecurity.BusValidatorResult;
import kd.fi.arapcommon.validator.paysecurity.FinApExcessBusValidator;

import org.apache.commons.lang.StringUtils;

/**
 * 单据的容差校验
 */
public class BillToleranceValidator {

	/**
	 * 应付账款的 税额 不能超过标准税额的容差范围
	 */
	public static void finApTaxValidator(DynamicObject[] dataEntities) {
		// With no tolerance scheme for e_tax of ap_finapbill against itself, the method returns
		// before doing anything, so tax differences can never block a bill.
		if (!ToleranceHepler.haveToleranceScheme("ap_finapbill", "ap_finapbill", "e_tax", "e_tax")) {
			return;
		}
		// Holds one parameter map per detail row whose entered tax differs from the computed tax,
		// across all bills; the whole list goes to the service in a single call after the loop.
		List<Map<String, Object>> toleranceParams = new ArrayList<>(16);
		Map<Long, DynamicObjectCollection> materialGroupMap = new HashMap<>(8);
		for (DynamicObject bill : dataEntities) {
			boolean isWriteOff = bill.getBoolean("iswrittenoff");
			boolean isPremBill = bill.getBoolean("ispremium");
			boolean isTanspay = bill.getBoolean("istanspay");
			String billType = bill.getString("billtypeid.number");
			// Write-off, premium and transfer-pay bills and the borrowing bill type are skipped,
			// the same four conditions isNeedValidator tests; their rows never reach the service
			// and can never be reported.
			if (isWriteOff || isPremBill || isTanspay || "ApFin_borr_BT_S".equals(billType)) {
				continue;
			}
			DynamicObject currency = bill.getDynamicObject("currency");
			String asstactType = bill.getString("asstacttype");
			Long asstactId = bill.getLong("asstact.id");
			// The currency's amount precision sets the scale of the computed tax, so with
			// precision 2 the reference tax is carried as, for example, 130.00.
			int precision = currency.getInt("amtprecision");
			Long currencyId = currency.getLong("id");
			Long orgId = bill.getLong("org.id");
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
			List<Long> materialIds = entry.stream().map(v -> v.getLong("material.id")).collect(Collectors.toList());
			// Maps each material id to all its group ids for this bill only; it is rebuilt per
			// bill from the cached rows and passed on as bd_materialgroup.
			Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
			List<DynamicObject> materialGroups = new ArrayList<>(8);
			for (Long materialId : materialIds) {
				// Group lookups are cached across all bills in the call, so each material is
				// queried once. All groups of the material are fetched.
				DynamicObjectCollection groups = materialGroupMap.get(materialId);
				if (groups == null) {
					groups = QueryServiceHelper.query("bd_materialgroupdetail", "material,group", new QFilter[]{
							new QFilter("material", "=", materialId)});
					materialGroupMap.put(materialId, groups);
				}
				materialGroups.addAll(groups);
			}
			// Folds group rows into one list per material: the first row for a material creates
			// the list, and later rows append. A material with no group rows gets no key, so its
			// bd_materialgroup value is null.
			for (DynamicObject group : materialGroups) {
				Long materialId = group.getLong("material");
				List<Long> materialGroupIds = materialIdToMaterialgroup.get(materialId);
				if (materialGroupIds == null) {
					materialGroupIds = new ArrayList<>(16);
					materialGroupIds.add(group.getLong("group"));
					materialIdToMaterialgroup.put(materialId, materialGroupIds);
					continue;
				}
				materialGroupIds.add(group.getLong("group"));
			}
			for (DynamicObject row : entry) {
				BigDecimal amount = row.getBigDecimal("e_amount");
				BigDecimal taxRate = row.getBigDecimal("taxrate");
				BigDecimal tax = row.getBigDecimal("e_tax");
				// The reference tax is amount times rate divided by 100, rounded half-up at the
				// currency precision, so the rate is a percentage. For example, amount 1000.00 and
				// rate 13 give 130.00. An entered tax of 130.05 then goes to the tolerance check,
				// while 130.00 is skipped.
				BigDecimal realTax = amount.multiply(taxRate).divide(new BigDecimal("100"), precision, RoundingMode.HALF_UP);
				if (tax.compareTo(realTax) == 0) {
					continue;
				}
				Long materialId = row.getLong("material.id");
				Map<String, Object> toleranceMap = new HashMap<>(8);
				// The entered tax is the control value and the computed tax is the contrast value;
				// the entered tax is also stored under its own field key e_tax.
				toleranceMap.put("e_tax", tax);
				toleranceMap.put("controlvalue", tax);
				toleranceMap.put("contrastvalue", realTax);
				toleranceMap.put("bd_currency", currencyId);
				toleranceMap.put("bd_material", materialId);
				toleranceMap.put("precision", precision);
				List<Long> materialGroup = materialIdToMaterialgroup.get(materialId);
				toleranceMap.put("bd_materialgroup", materialGroup);
				// Any asstacttype other than bd_supplier is treated as a customer, and the unused
				// key is set to null explicitly so both keys are always present.
				if ("bd_supplier".equals(asstactType)) {
					toleranceMap.put("bd_supplier", asstactId);
					toleranceMap.put("bd_customer", null);
				} else {
					toleranceMap.put("bd_customer", asstactId);
					toleranceMap.put("bd_supplier", null);
				}
				toleranceMap.put("bos_org", orgId);
				// The pk is the detail row id as a Long; the service returns it in its result
				// maps, and the report loop below matches rows on it.
				toleranceMap.put("pk", row.getLong("id"));
				toleranceParams.add(toleranceMap);
			}
		}
		ToleranceMatchService service = new ToleranceMatchService();
		// This call happens even when no row was collected. Each returned map stands for a row
		// judged out of tolerance, and its pk is cast back to Long because it was stored as the
		// row id.
		List<Map<String, Object>> result = service.getResultByToleranceType("ap_finapbill", "ap_finapbill", "e_tax", "e_tax", toleranceParams);
		//超过容差的entry的id
		List<Long> overTaxentryIds = new ArrayList<>(16);
		for (Map<String, Object> resultMap : result) {
			overTaxentryIds.add((Long) resultMap.get("pk"));
		}
		List<String> errMessage = new ArrayList<>(16);
		// A second pass over all bills, so messages come out in bill and row order, each naming
		// the bill number and the row's seq.
		for (DynamicObject bill : dataEntities) {
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
			String billNo = bill.getString("billno");
			for (DynamicObject row : entry) {
				Long entryId = row.getLong("id");
				if (overTaxentryIds.contains(entryId)) {
					errMessage.add(String.format(ResManager.loadKDString("单据编号“%1$s”：明细第%2$s行，“税额”与系统自动计算的“税额”差异超过容差范围，请关注是否存在税务风险。", "BillToleranceValidator_0", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq")));
				}
			}
		}
		// Messages from every bill are thrown together, one per line, so one row out of tolerance
		// stops the whole batch.
		if (errMessage.size() > 0) {
			throw new KDBizException(StringUtils.join(errMessage, "\n"));
		}
	}

	/**
	 * 费用不超过商业单据的数量和金额
	 */
	public static void busQtyAndAmtValidator(DynamicObject[] bills) {
		// Only bills with a non-empty sourcebilltype are collected; the others have no business
		// bill to be measured against.
		List<Long> billIds = new ArrayList<>(16);
		for (DynamicObject bill : bills) {
			String sourceBillType = bill.getString("sourcebilltype");
			if (kd.fi.arapcommon.util.StringUtils.isEmpty(sourceBillType)) {
				//非商业单据也非下拉业务单据
				continue;
			}
			billIds.add(bill.getLong("id"));
		}
		if (billIds.size() == 0) {
			return;
		}
		// FinApExcessBusValidator works from the bill ids under the submit operation, and every
		// result it returns becomes one error line, so any result blocks the batch.
		AbstractBusBillPaySecurityValidator validator = new FinApExcessBusValidator();
		List<BusValidatorResult> results = validator.validate(billIds, "submit");
		List<String> errMessage = new ArrayList<>(16);
		for (BusValidatorResult result : results) {
			String message = result.getMessage();
			errMessage.add(message);
		}
		if (errMessage.size() > 0) {
			throw new KDBizException(StringUtils.join(errMessage, "\n"));
		}
	}

	/**
	 * 核心单据校验 应付账款/暂估应付 核心单据行以核心单据为准，超过核心单据单价的容差，不能提交单据
	 */
	public static void coreBillPriceValidator(DynamicObject[] bills) {
		// Entity type and display name are read from the first bill, so the array must be
		// non-empty and every bill must be of that same entity.
		String entityName = bills[0].getDynamicObjectType().getName();
		if ("ap_busbill".equals(entityName)) {
			// ap_busbill and other entities are gated by different arap_execcontrol switches read
			// through initValidata; a missing or disabled switch turns the whole price check off.
			boolean execcontrolOpen = initValidata("SZJK-PRE-0096");
			if (!execcontrolOpen) {
				return;
			}
		} else {
			boolean execcontrolOpen = initValidata("SZJK-PRE-0097");
			if (!execcontrolOpen) {
				return;
			}
		}
		String billName = bills[0].getDataEntityType().getDisplayName().getLocaleValue();

		// ap_busbill names its entry, material, core bill type and unit price fields differently
		// from the other entities, so these four names are picked once and used in every pass.
		String entryName = "ap_busbill".equals(entityName) ? "entry" : "detailentry";
		String materialField = "ap_busbill".equals(entityName) ? "e_material.id" : "material.id";
		String coreBillTypeField = "ap_busbill".equals(entityName) ? "e_corebilltype" : "corebilltype";
		String priceField = "ap_busbill".equals(entityName) ? "e_unitprice" : "price";

		// In the first pass, core bill entry ids are sorted into one set per core bill type, and
		// counterparty and material ids are collected, so each lookup below is a single query with
		// an in filter.
		Set<Long> purOrderEntryIds = new HashSet<>(16);
		Set<Long> conmEntryIds = new HashSet<>(16);
		Set<Long> scpoEntryIds = new HashSet<>(16);
		Set<Long> pmomEntryIds = new HashSet<>(16);

		Set<Long> supplierIds = new HashSet<>(16);
		Set<Long> customerIds = new HashSet<>(16);
		Set<Long> materialIds = new HashSet<>(16);
		for (DynamicObject bill : bills) {
			if (!priceNeedValidate(entityName, bill)) {
				continue;
			}
			String asstactType = bill.getString("asstacttype");
			if ("bd_supplier".equals(asstactType)) {
				supplierIds.add(bill.getLong("asstact.id"));
			} else {
				customerIds.add(bill.getLong("asstact.id"));
			}
			DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
			for (DynamicObject row : entry) {
				Long coreBillEntryId = row.getLong("corebillentryid");
				// A zero corebillentryid means the row has no core bill line; such a row is
				// skipped in all three passes.
				if (coreBillEntryId.longValue() == 0) {
					continue;
				}
				materialIds.add(row.getLong(materialField));
				String coreBillType = row.getString(coreBillTypeField);
				// Only these four core bill types are recognised; a row linked to any other type
				// gets no reference price and is never checked.
				if ("pm_purorderbill".equals(coreBillType)) {
					/*采购订单*/
					purOrderEntryIds.add(coreBillEntryId);
				} else if ("conm_purcontract".equals(coreBillType)) {
					/*采购合同*/
					conmEntryIds.add(coreBillEntryId);
				} else if ("sctm_scpo".equals(coreBillType)) {
					/*委外采购订单*/
					scpoEntryIds.add(coreBillEntryId);
				} else if ("pm_om_purorderbill".equals(coreBillType)) {
					/*简单委外订单*/
					pmomEntryIds.add(coreBillEntryId);
				}
			}
		}
		// Supplier and customer ids are turned into their masterid, and the price parameters carry
		// these master ids rather than the bill's own ids.
		Map<Long, Long> supplierMasterIds = new HashMap<>(16);
		if (supplierIds.size() > 0) {
			DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid", new QFilter[]{
					new QFilter("id", "in", supplierIds)});
			for (DynamicObject supplier : suppliers) {
				supplierMasterIds.put(supplier.getLong("id"), supplier.getLong("masterid"));
			}
		}

		Map<Long, Long> customerMasterIds = new HashMap<>(16);
		if (customerIds.size() > 0) {
			DynamicObjectCollection customers = QueryServiceHelper.query("bd_customer", "id,masterid", new QFilter[]{
					new QFilter("id", "in", customerIds)});
			for (DynamicObject customer : customers) {
				customerMasterIds.put(customer.getLong("id"), customer.getLong("masterid"));
			}
		}

		//物料to物料组,物料to物料主数据
		Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
		Map<Long, Long> materialMasterIds = new HashMap<>(16);

		// Materials are read in one query for their master ids and in another for their groups,
		// covering every material collected in the first pass.
		DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,masterid", new QFilter[]{
				new QFilter("id", "in", materialIds)});
		for (DynamicObject material : materials) {
			materialMasterIds.put(material.getLong("id"), material.getLong("masterid"));
		}

		DynamicObjectCollection materialGroups = QueryServiceHelper.query("bd_materialgroupdetail", "material,group", new QFilter[]{
				new QFilter("material", "in", materialIds)});
		// Same folding as in finApTaxValidator: one list of group ids per material, and no key for
		// a material without groups.
		for (DynamicObject group : materialGroups) {
			Long materialId = group.getLong("material");
			List<Long> materialGroupIds = materialIdToMaterialgroup.get(materialId);
			if (materialGroupIds == null) {
				materialGroupIds = new ArrayList<>(16);
				materialGroupIds.add(group.getLong("group"));
				materialIdToMaterialgroup.put(materialId, materialGroupIds);
				continue;
			}
			materialGroupIds.add(group.getLong("group"));
		}

		//核心单据entry的id和核心单据行上的单价
		Map<Long, BigDecimal> coreBillEntryPriceMap = new HashMap<>(16);
		//下推的采购订单
		if (purOrderEntryIds.size() > 0) {
			// A core line's price is recorded only when its bill has isallowoverpay set to false.
			// Rows whose core bill allows overpayment get no map entry and are skipped in the
			// later passes.
			DynamicObjectCollection purBills = QueryServiceHelper.query("pm_purorderbill", "isallowoverpay,billentry.id,billentry.price", new QFilter[]{new QFilter("billentry.id", "in", purOrderEntryIds)});
			for (DynamicObject purBill : purBills) {
				if (!purBill.getBoolean("isallowoverpay")) {
					//不允许超付才需要校验
					coreBillEntryPriceMap.put(purBill.getLong("billentry.id"), purBill.getBigDecimal("billentry.price"));
				}
			}
		}
		//下推的采购合同
		if (conmEntryIds.size() > 0) {
			// Purchase contracts use the same isallowoverpay rule, and their prices go into the
			// same shared map.
			DynamicObjectCollection conmBills = QueryServiceHelper.query("conm_purcontract", "isallowoverpay,billentry.id,billentry.price", new QFilter[]{new QFilter("billentry.id", "in", conmEntryIds)});
			for (DynamicObject conmBill : conmBills) {
				if (!conmBill.getBoolean("isallowoverpay")) {
					//不允许超付才需要校验
					coreBillEntryPriceMap.put(conmBill.getLong("billentry.id"), conmBill.getBigDecimal("billentry.price"));
				}
			}
		}

		//下推的委外采购单
		if (scpoEntryIds.size() > 0) {
			// Outsourced purchase orders follow the same rule.
			DynamicObjectCollection scpoBills = QueryServiceHelper.query("sctm_scpo", "isallowoverpay,billentry.id,billentry.price", new QFilter[]{new QFilter("billentry.id", "in", scpoEntryIds)});
			for (DynamicObject scpoBill : scpoBills) {
				if (!scpoBill.getBoolean("isallowoverpay")) {
					//不允许超付才需要校验
					coreBillEntryPriceMap.put(scpoBill.getLong("billentry.id"), scpoBill.getBigDecimal("billentry.price"));
				}
			}
		}
		//下推的简单委外订单
		if (pmomEntryIds.size() > 0) {
			// Simple outsourced orders follow the same rule.
			DynamicObjectCollection pmomBills = QueryServiceHelper.query("pm_om_purorderbill", "isallowoverpay,billentry.id,billentry.price", new QFilter[]{new QFilter("billentry.id", "in", pmomEntryIds)});
			for (DynamicObject pmomBill : pmomBills) {
				if (!pmomBill.getBoolean("isallowoverpay")) {
					//不允许超付才需要校验
					coreBillEntryPriceMap.put(pmomBill.getLong("billentry.id"), pmomBill.getBigDecimal("billentry.price"));
				}
			}
		}
		// When no linked core line forbids overpayment, nothing is left to check.
		if (coreBillEntryPriceMap.size() == 0) {
			return;
		}
		// Parameters are kept in one list per core bill type, because each type is sent to the
		// service with its own target entity.
		List<Map<String, Object>> purToleranceParams = new ArrayList<>(16);
		List<Map<String, Object>> conmToleranceParams = new ArrayList<>(16);
		List<Map<String, Object>> scpoToleranceParams = new ArrayList<>(16);
		List<Map<String, Object>> pmomToleranceParams = new ArrayList<>(16);
		for (DynamicObject bill : bills) {
			Long billId = bill.getLong("id");
			if (!priceNeedValidate(entityName, bill)) {
				continue;
			}
			// Price precision is used here, unlike the amount precision used in the tax check.
			int precision = bill.getInt("currency.priceprecision");
			Long orgId = bill.getLong("org.id");
			String asstactType = bill.getString("asstacttype");
			Long asstactId = bill.getLong("asstact.id");
			Long currencyId = bill.getLong("currency.id");
			DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
			for (DynamicObject row : entry) {
				Long coreBillEntryId = row.getLong("corebillentryid");
				String coreBillType = row.getString(coreBillTypeField);
				Long materialId = row.getLong(materialField);
				if (coreBillEntryId.longValue() == 0) {
					continue;
				}
				// The price is null when the core bill allows overpayment or the core line was not
				// found by the query.
				BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
				if (coreBillPrice == null) {
					continue;
				}
				BigDecimal billPrice = row.getBigDecimal(priceField);
				// Equal prices need no tolerance check; compareTo ignores scale, so 10.00 against
				// 10 counts as equal and is skipped.
				if (billPrice.compareTo(coreBillPrice) == 0) {
					continue;
				}
				Map<String, Object> param = new HashMap<>(8);
				param.put("bos_org", orgId);
				if ("bd_supplier".equals(asstactType)) {
					param.put("bd_supplier", supplierMasterIds.get(asstactId));
					param.put("bd_customer", null);
				} else {
					param.put("bd_customer", customerMasterIds.get(asstactId));
					param.put("bd_supplier", null);
				}
				param.put("bd_material", materialMasterIds.get(materialId));
				param.put("bd_materialgroup", materialIdToMaterialgroup.get(materialId));
				param.put("bd_currency", currencyId);
				param.put("controlvalue", billPrice);
				param.put("contrastvalue", coreBillPrice);
				param.put("precision", precision);
				// The pk joins bill id and row seq, so bill 1001, row 3 gives "1001_3". Results
				// and the report loop match on this string, so seq must be unique within a bill.
				String pk = billId + "_" + row.getInt("seq");
				param.put("pk", pk);
				if ("pm_purorderbill".equals(coreBillType)) {
					purToleranceParams.add(param);
				} else if ("conm_purcontract".equals(coreBillType)) {
					conmToleranceParams.add(param);
				} else if ("sctm_scpo".equals(coreBillType)) {
					scpoToleranceParams.add(param);
				} else if ("pm_om_purorderbill".equals(coreBillType)) {
					pmomToleranceParams.add(param);
				}
			}
		}
		//超过容差的entry的id
		Set<String> overPriceToleranceIds = new HashSet<>(16);
		ToleranceMatchService service = new ToleranceMatchService();
		if (purToleranceParams.size() > 0) {
			// pk2Param lets loadOverTolerancePk read back the control and contrast values of pks
			// that the service reports as unmatched.
			Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
			for (Map<String, Object> param : purToleranceParams) {
				pk2Param.put((String) param.get("pk"), param);
			}
			// getAllResult compares priceField on this entity with price on the core bill entity,
			// and returns pk lists keyed by result reason.
			Map<String, Object> results = service.getAllResult(entityName, "pm_purorderbill", priceField, "price", purToleranceParams);
			loadOverTolerancePk(pk2Param, results, overPriceToleranceIds);
		}
		if (conmToleranceParams.size() > 0) {
			Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
			for (Map<String, Object> param : conmToleranceParams) {
				pk2Param.put((String) param.get("pk"), param);
			}
			Map<String, Object> results = service.getAllResult(entityName, "conm_purcontract", priceField, "price", conmToleranceParams);
			loadOverTolerancePk(pk2Param, results, overPriceToleranceIds);
		}
		if (scpoToleranceParams.size() > 0) {
			Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
			for (Map<String, Object> param : scpoToleranceParams) {
				pk2Param.put((String) param.get("pk"), param);
			}
			Map<String, Object> results = service.getAllResult(entityName, "sctm_scpo", priceField, "price", scpoToleranceParams);
			loadOverTolerancePk(pk2Param, results, overPriceToleranceIds);
		}
		if (pmomToleranceParams.size() > 0) {
			Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
			for (Map<String, Object> param : pmomToleranceParams) {
				pk2Param.put((String) param.get("pk"), param);
			}
			Map<String, Object> results = service.getAllResult(entityName, "pm_om_purorderbill", priceField, "price", pmomToleranceParams);
			loadOverTolerancePk(pk2Param, results, overPriceToleranceIds);
		}


		// These are localised names of the core bill types, placed into the error message by type.
		Map<String, String> coreBillNameMap = new HashMap<>(8);
		coreBillNameMap.put("pm_purorderbill", ResManager.loadKDString("采购订单", "CoreBillPriceToleranceValidator_03", "fi-ap-opplugin", new Object[0]));
		coreBillNameMap.put("conm_purcontract", ResManager.loadKDString("采购合同", "CoreBillPriceToleranceValidator_04", "fi-ap-opplugin", new Object[0]));
		coreBillNameMap.put("sctm_scpo", ResManager.loadKDString("委外采购订单", "CoreBillPriceToleranceValidator_05", "fi-ap-opplugin", new Object[0]));
		coreBillNameMap.put("pm_om_purorderbill", ResManager.loadKDString("简单委外订单", "CoreBillPriceToleranceValidator_06", "fi-ap-opplugin", new Object[0]));

		//逐行校验，处理报错信息
		List<String> errMessage = new ArrayList<>(16);
		// The third pass repeats the first-pass filters, so only rows that could have been sent to
		// the service are looked up.
		for (DynamicObject bill : bills) {
			Long billId = bill.getLong("id");
			if (priceNeedValidate(entityName, bill)) {
				String billNo = bill.getString("billno");
				DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
				for (DynamicObject row : entry) {
					Long coreBillEntryId = row.getLong("corebillentryid");
					if (coreBillEntryId.longValue() == 0) {
						continue;
					}
					String pk = billId + "_" + row.getInt("seq");
					String coreBillType = row.getString(coreBillTypeField);
					row.getBigDecimal(priceField);
					BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
					// A row is reported only when it has a recorded core price and its pk was
					// flagged by one of the service calls.
					if (coreBillPrice == null || !overPriceToleranceIds.contains(pk)) {
						continue;
					}
					//单据编号“%1$s”：明细第%2$s行，按“%3$s”查询的“单价”与%4$s的“单价”的差异超过容差范围，请检查。
					errMessage.add(String.format(ResManager.loadKDString("单据编号“%1$s”：明细第%2$s行，按“%3$s”查询的“单价”与%4$s的“单价”的差异超过容差范围，请检查。", "BillToleranceValidator_3", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
				}
			}
		}
		if (errMessage.size() > 0) {
			throw new KDBizException(StringUtils.join(errMessage, "\n"));
		}
	}

	/**
	 * Every value in results is cast to List<String>, so each reason key must map to a list of
	 * string pks. Under failtomatch, where no tolerance scheme matched, a pk is flagged only when
	 * its control value's magnitude exceeds the contrast's: a bill price of 10.5 against a core
	 * price of 10 is flagged, while 9.5 is not. Pks under any other reason are all flagged.
	 * Flagged pks are added to overToleranceId, which the caller owns.
	 */
	public static void loadOverTolerancePk(Map<String, Map<String, Object>> pk2Param, Map<String, Object> results, Set<String> overToleranceId) {
		for (Map.Entry<String, Object> result : results.entrySet()) {
			String reason = result.getKey();
			List<String> failToMatchPks = (List<String>) result.getValue();
			if ("failtomatch".equals(reason)) {
				// 未匹配到容差时，控制值的绝对值大于对比值的绝对值才进行报错
				for (String pk : failToMatchPks) {
					Map<String, Object> param = pk2Param.get(pk);
					// A pk with no parameter map in pk2Param is ignored.
					if (param == null) {
						continue;
					}
					BigDecimal controlvalue = (BigDecimal) param.get("controlvalue");
					BigDecimal contrastvalue = (BigDecimal) param.get("contrastvalue");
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
	 * 费用不超过商业单据的金额
	 */
	public static void busAmtValidator(DynamicObject[] bills) {
		List<Long> billIds = new ArrayList<>(16);
		for (DynamicObject bill : bills) {
			String sourceBillType = bill.getString("sourcebilltype");
			if (kd.fi.arapcommon.util.StringUtils.isEmpty(sourceBillType)) {
				//非商业单据也非下拉业务单据
				continue;
			}
			billIds.add(bill.getLong("id"));
		}
		if (billIds.size() == 0) {
			return;
		}
		// Row selection and error handling match busQtyAndAmtValidator; only the delegate differs,
		// here ApInvoiceExcessBusValidator.
		AbstractBusBillPaySecurityValidator validator = new ApInvoiceExcessBusValidator();
		List<BusValidatorResult> results = validator.validate(billIds, "submit");
		List<String> errMessage = new ArrayList<>(16);
		for (BusValidatorResult result : results) {
			String message = result.getMessage();
			errMessage.add(message);
		}
		if (errMessage.size() > 0) {
			throw new KDBizException(StringUtils.join(errMessage, "\n"));
		}
	}

	/**
	 * 非冲销、非溢价、非转付且非借款类单据需要校验
	 */
	public static boolean isNeedValidator(DynamicObject bill) {
		boolean isWriteOff = bill.getBoolean("iswrittenoff");
		boolean isPremBill = bill.getBoolean("ispremium");
		boolean isTanspay = bill.getBoolean("istanspay");
		String billType = bill.getString("billtypeid.number");
		// These are the same four exemptions that finApTaxValidator applies inline.
		return !isWriteOff && !isPremBill && !isTanspay && !"ApFin_borr_BT_S".equals(billType);
	}

	/**
	 * For ap_busbill, adjustment bills, revaluation bills and expense-tagged bills are exempt.
	 * Other entities are exempt under the four finApTaxValidator conditions or the expense tag.
	 * Only the first entry row's e_expensebillids_tag is read, so the entry must be non-empty, and
	 * a non-empty tag on that first row exempts the whole bill.
	 */
	public static boolean priceNeedValidate(String entityName, DynamicObject bill) {
		if ("ap_busbill".equals(entityName)) {
			boolean isadjust = bill.getBoolean("isadjust");
			boolean isReval = bill.getBoolean("isrevaluation");
			String expenceBillIds = ((DynamicObject) bill.getDynamicObjectCollection("entry").get(0)).getString("e_expensebillids_tag");
			boolean isExpenceBill = expenceBillIds != null && !"".equals(expenceBillIds);
			return !isadjust && !isReval && !isExpenceBill;
		}
		boolean isWriteOff = bill.getBoolean("iswrittenoff");
		boolean isPremBill = bill.getBoolean("ispremium");
		boolean isTanspay = bill.getBoolean("istanspay");
		String billType = bill.getString("billtypeid.number");
		String expenceBillIds = ((DynamicObject) bill.getDynamicObjectCollection("detailentry").get(0)).getString("e_expensebillids_tag");
		boolean isExpenceBill = expenceBillIds != null && !"".equals(expenceBillIds);
		return !isWriteOff && !isPremBill && !isTanspay && !"ApFin_borr_BT_S".equals(billType) && !isExpenceBill;
	}


	/**
	 * Returns false when no arap_execcontrol record has this number, and otherwise that record's
	 * enable flag; the record is queried again on each call.
	 */
	public static boolean initValidata(String number) {
		DynamicObject execcontrol = QueryServiceHelper.queryOne("arap_execcontrol", "number,enable", new QFilter[]{
				new QFilter("number", "=", number)});
		if (execcontrol == null) {
			return false;
		}
		return execcontrol.getBoolean("enable");
	}
}
