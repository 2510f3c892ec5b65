/*
 * Validates the settlement and write-off figures of a financial payable bill on its header, detail
 * rows (detailentry) and plan rows (planentity). returnResult creates one passing DataCheckResult
 * and threads that same object through the header, detail-row and plan-row checks, stopping at the
 * first stage that marks it failed. The message it carries is therefore from the first failing
 * rule. Each level applies one range rule: total minus settled must equal unsettled, and settled
 * must not pass the total (at most the total when positive, at least the total when zero or
 * negative). The header stage also matches its settled and unsettled amounts to the detail-row
 * sums and then to the plan-row sums.
 */
package kd.fi.ap.formplugin.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.util.AmountUtils;

public class FinApQtyAndAmtDataCheck {
	
	
	public DataCheckResult billHeaderAmount(DynamicObject bill, DataCheckResult result){
		
		BigDecimal priceTaxTotal = bill.getBigDecimal("pricetaxtotal");
		BigDecimal settAmount = bill.getBigDecimal("settleamount");
		BigDecimal unSettAmount = bill.getBigDecimal("unsettleamount");
		// 判断有效范围
		boolean subTax = priceTaxTotal.subtract(settAmount).compareTo(unSettAmount) == 0;
		// Example: total 100, settled 30, unsettled 70 passes. Settled 120 with unsettled -20
		// still satisfies the subtraction but exceeds 100, so it fails. For a negative bill, total
		// -50, settled -20, unsettled -30 passes because -20 ≥ -50.
		boolean pricelimtZero =subTax && priceTaxTotal.compareTo(BigDecimal.ZERO) > 0
				&& settAmount.compareTo(priceTaxTotal) <= 0;
		boolean priceoverZero = subTax && priceTaxTotal.compareTo(BigDecimal.ZERO) <= 0
				&& settAmount.compareTo(priceTaxTotal) >= 0;
		// The empty branch means pass. On failure the method returns at once, so the sum checks
		// never run on an out-of-range header.
		if (pricelimtZero || priceoverZero) {

		} else {
			result.setSuccess(false);
			String msg = ResManager.loadKDString("财务应付超额结算或未结算金额超出有效范围,请检查。", "FinApQtyAndAmtDataCheck_0",
					"fi-ap-formplugin", new Object[0]);
			result.setErrorMessage(msg);
			return result;
		}
		
		// 与分录汇总查询
		result = sumEntryAmt(bill, result);

		// sumEntryAmt only ever clears success, so the plan-row sum check runs only when the
		// detail sums already agree.
		if (result.isSuccess()) {
			return sumPlanEntryAmt(bill, result);
		} else {
			return result;
		}
	}
	
	
	/**
	 * 
	 * 描述：校验表头已结算、未结算金额与计划行汇总是否一致
	 */
	public DataCheckResult sumPlanEntryAmt(DynamicObject bill, DataCheckResult result) {
		String billName = (String) bill.getDynamicObjectType().getDisplayName().get("zh_CN");

		BigDecimal settAmount = bill.getBigDecimal("settleamount");
		BigDecimal unSettAmount = bill.getBigDecimal("unsettleamount");
		
		BigDecimal sumPlanSettAmt = BigDecimal.ZERO;
		BigDecimal sumPlaUnSettAmt = BigDecimal.ZERO;
		DynamicObjectCollection entryColls = bill.getDynamicObjectCollection("planentity");
		// With no plan rows both sums stay zero, so the header settled and unsettled amounts must
		// then both be zero to pass.
		if (entryColls != null && entryColls.size() > 0) {
			for (DynamicObject entry : entryColls) {
				// 累加计划行已结算金额
				sumPlanSettAmt = sumPlanSettAmt.add(entry.getBigDecimal("plansettledamt"));
				// 累加计划行未结算金额
				sumPlaUnSettAmt = sumPlaUnSettAmt.add(entry.getBigDecimal("unplansettleamt"));
			}
		}

		// 表头“已结算金额”“未结算金额”需与计划行汇总一致
		if (sumPlanSettAmt.compareTo(settAmount) == 0 && sumPlaUnSettAmt.compareTo(unSettAmount) == 0) {
			// A match sets success to true whatever state the result arrived in; billHeaderAmount
			// calls this only after the earlier checks passed.
			result.setSuccess(true);
		} else {
			result.setSuccess(false);
			String msg = ResManager.loadKDString("结算反写的财务应付表头“已结算金额”与计划行汇总不一致，请检查。",
					"FinApQtyAndAmtDataCheck_1", "fi-arapcommon", new Object[0]);

			result.setErrorMessage(msg);
		}
		return result;
	}
	
	
	/**
	 * 
	 * 描述：与分录汇总差额
	 */
	public DataCheckResult sumEntryAmt(DynamicObject bill, DataCheckResult result) {

		BigDecimal settAmount = bill.getBigDecimal("settleamount");
		BigDecimal unSettAmount = bill.getBigDecimal("unsettleamount");
		
		BigDecimal sumEntrySettAmt = BigDecimal.ZERO;
		BigDecimal sumEntryUnSettAmt = BigDecimal.ZERO;
		DynamicObjectCollection entryColls = bill.getDynamicObjectCollection("detailentry");
		// Without detail rows both sums stay zero. BigDecimal compareTo ignores scale, so totals
		// such as 5.0 and 5.00 count as equal in the check below.
		if (entryColls != null && entryColls.size() > 0) {
			for (DynamicObject entry : entryColls) {
				sumEntrySettAmt = sumEntrySettAmt.add(entry.getBigDecimal("settledamt"));
				sumEntryUnSettAmt = sumEntryUnSettAmt.add(entry.getBigDecimal("unsettleamt"));
			}
		}
		
		if (sumEntrySettAmt.compareTo(settAmount) == 0 && sumEntryUnSettAmt.compareTo(unSettAmount) == 0) {

		} else {
			result.setSuccess(false);
			String msg = ResManager.loadKDString("财务应付单表头的“结算金额”或“未结算金额”与明细行汇总不一致，请检查。",
					"FinApQtyAndAmtDataCheck_2", "fi-ap-formplugin", new Object[0]);

			result.setErrorMessage(msg);
		}
		return result;
	}
	
	
	/**
	 * Rows are checked in order, and the method returns at the first failing row, so only that
	 * row's rule is reported.
	 */
	public DataCheckResult billDetailentry( DynamicObjectCollection entryColls, DataCheckResult result){

		if (entryColls != null && entryColls.size() > 0) {
			for (DynamicObject entry : entryColls) {
				BigDecimal settAmount = entry.getBigDecimal("settledamt");
				BigDecimal priceTax = entry.getBigDecimal("e_pricetaxtotal");
				BigDecimal unSettAmount = entry.getBigDecimal("unsettleamt");
				// 判断有效范围
				boolean subTax = priceTax.subtract(settAmount).compareTo(unSettAmount) == 0;
				// Same range rule as the header, applied to each row with e_pricetaxtotal as the
				// total. For example, total 40, settled 40, unsettled 0 passes.
				boolean priceOver = subTax && priceTax.compareTo(BigDecimal.ZERO) > 0 && settAmount.compareTo(priceTax) <= 0;
				boolean priceLimt = subTax && priceTax.compareTo(BigDecimal.ZERO) <= 0 && settAmount.compareTo(priceTax) >= 0;
				if (priceOver || priceLimt) {

				} else {
					result.setSuccess(false);
					String msg = ResManager.loadKDString("财务应付超额结算或未结算金额超出有效范围,请检查。","FinApQtyAndAmtDataCheck_3",   "fi-ap-formplugin", new Object[0]);
					result.setErrorMessage(msg);
					return result;
				}

				// 核销基本单位核销不能大于应付数量，金额校验
				boolean verifyQtyNormal = AmountUtils.absLessThanEquals(entry.getBigDecimal("verifyquantity"),
				        entry.getBigDecimal("quantity"));
				boolean verifyAmtNormal = AmountUtils.absLessThanEquals(entry.getBigDecimal("verifyamount"),
				        entry.getBigDecimal("e_amount"));
				// Second per-row rule: verifyquantity against quantity and verifyamount against
				// e_amount, compared through AmountUtils.absLessThanEquals. Either comparison
				// returning false fails the row.
				if (!verifyQtyNormal || !verifyAmtNormal) {
				    result.setSuccess(false);
				    String msg = ResManager.loadKDString("财务应付单超额核销，请检查。", "FinApQtyAndAmtDataCheck_4",
				            "fi-ap-formplugin", new Object[0]);
				    result.setErrorMessage(msg);
				    return result;
				}
			}
		}
		return result;
	}
	
	public DataCheckResult planEntryAmount( DynamicObjectCollection planColls, DataCheckResult result){
		
		if (planColls != null && planColls.size() > 0) {
			for (DynamicObject planEntry : planColls) {
				BigDecimal settAmount = planEntry.getBigDecimal("plansettledamt");
				BigDecimal planPriceTax = planEntry.getBigDecimal("planpricetax");
				BigDecimal unPlanSettAmount = planEntry.getBigDecimal("unplansettleamt");
				// 判断有效范围
				boolean subTax = planPriceTax.subtract(settAmount).compareTo(unPlanSettAmount) == 0;
				// Both sign cases are folded into one condition. It is true only when the
				// subtraction holds and the settled amount stays on the total's side, exactly as
				// in the header and detail checks.
				boolean priceOver = ( subTax && planPriceTax.compareTo(BigDecimal.ZERO) > 0 && settAmount
						.compareTo(planPriceTax) <= 0)
						|| (subTax && planPriceTax.compareTo(BigDecimal.ZERO) <= 0 && settAmount.compareTo(
								planPriceTax) >= 0);
				if (priceOver) {

				} else {
					result.setSuccess(false);
					String msg = ResManager.loadKDString("财务应付超额结算或未结算金额超出有效范围,请检查。","FinApQtyAndAmtDataCheck_5",   "fi-ap-formplugin", new Object[0]);
					result.setErrorMessage(msg);
					return result;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Runs the header check, then the detail rows, then the plan rows, each only if the previous
	 * stage passed. Every branch returns the one result object created here.
	 */
	public DataCheckResult returnResult( DynamicObject bill){
		
		DataCheckResult result = new DataCheckResult();
		result.setSuccess(true);
		// 表头
		DataCheckResult headerIsPass = billHeaderAmount(bill, result);
		if (headerIsPass.isSuccess()) {
			// 明细行
			DataCheckResult entryIsPass = billDetailentry(bill.getDynamicObjectCollection("detailentry"), result);
			if (entryIsPass.isSuccess()) {
				// 计划行
				DataCheckResult planIsPass = planEntryAmount(bill.getDynamicObjectCollection("planentity"), result);
				return planIsPass;
			} else {
				return entryIsPass;
			}
		} else {
			return headerIsPass;
		}
	}
}
