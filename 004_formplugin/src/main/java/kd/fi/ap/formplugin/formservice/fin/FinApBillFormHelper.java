/*
 * Static helpers that fill default header values on a payable bill data model and keep its plan
 * sub-entries in step with the bill's total. calculatePlan asks calculatePlanRow for plan rows
 * from the plan-row service, resizes the planentity entry by adding or trimming rows at the end,
 * and then has updateByPlanList write amounts, local amounts, due dates and settlement types by
 * row index. In both plan fills, each row but the last converts its amount to local currency with
 * the exchange rate, and the last row takes the remainder so the rows add up exactly to the header
 * totals.
 */
package kd.fi.ap.formplugin.formservice.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 应付单参数帮助类
 */
public class FinApBillFormHelper {

	/**
	 * Fills currency defaults from the init data: the currency only when empty, the base currency
	 * always overwritten, the exchange rate set to 1 when it is empty or zero, and the rate table
	 * only when empty.
	 */
	public static void createByInit(IDataModel model, IPageCache pageCache, InitHelper init) {

		DynamicObject cur = init.getStandardCurrency();// 本位币
		if (ObjectUtils.isEmpty(model.getValue("currency"))) {
			model.setValue("currency", cur.getPkValue());
		}
		model.setValue("basecurrency", cur.getPkValue());
		if (ObjectUtils.isEmpty(model.getValue("exchangerate"))
				|| BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("exchangerate")) == 0) {
			model.setValue("exchangerate", 1);// 汇率
		}
		if (ObjectUtils.isEmpty(model.getValue("exratetable"))) {
			model.setValue("exratetable", init.getExrateTable().getPkValue());// 汇率表
		}

		// Date defaults are skipped when the page cache flags a web API call; otherwise a bill
		// date earlier than the current date (or the start date when there is none) is moved up to
		// it, and an empty due date takes the same value.
		if (!"true".equals(pageCache.get("isWebApi"))) {
			Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
			Date bizDate = (Date) model.getValue("bizdate");
			if (currentDate.after(bizDate)) {
				model.setValue("bizdate", currentDate);// 有当前日期就默认当前日期
				if (ObjectUtils.isEmpty(model.getValue("duedate"))) {
					model.setValue("duedate", currentDate);// 付款日期 默认取单据日期
				}
			}
		}
	}

	/**
	 * 应付计划行子单据体金额拆分（复制）
	 * @param model 应付单模型
	 */
	public static void calculatePlan4Copy(IDataModel model) { 
		// Recomputes only the local-currency plan amounts from each row's existing planpricetax;
		// no rows are added or removed.
		int currentRowCount = model.getEntryRowCount("planentity");
		BigDecimal pricetaxtotalbase = (BigDecimal) model.getValue("pricetaxtotalbase");
		DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
		int localpecision = baseCurrency.getInt("amtprecision");
		String quotation = (String) model.getValue("quotation");
		BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
		BigDecimal planpricetaxloc = BigDecimal.ZERO; 
		// A zero rate forces the multiply branch, so the divide below never gets a zero divisor;
		// each non-last row then gets a local amount of zero.
		if(exchangeRate.compareTo(BigDecimal.ZERO)==0) {
			quotation = "0";
		}
		for (int i = 0; i < currentRowCount; i++) {
			// The last row takes the local total minus the rounded sum of earlier rows, which
			// absorbs rounding; e.g. a local total of 100.00 with earlier rows of 33.33 and 33.33
			// leaves 33.34.
			if (i == currentRowCount - 1) {
				// 最后一行逻辑处理
				BigDecimal lastRowlocAmt = pricetaxtotalbase.subtract(planpricetaxloc);
				model.setValue("planpricetaxloc", lastRowlocAmt, i);
				model.setValue("unplansettlelocamt", lastRowlocAmt, i);
			}
			else {
				BigDecimal planpricetax = (BigDecimal) model.getValue("planpricetax", i);
				BigDecimal rowlocpricetax;
				// Quotation "1" divides by the rate and any other value multiplies; both round
				// half-up to the base currency precision, e.g. 100 at rate 7 gives 14.29 by
				// dividing or 700.00 by multiplying.
				if("1".equals(quotation)) {
					rowlocpricetax = planpricetax.divide(exchangeRate, localpecision,RoundingMode.HALF_UP);
				} else { 
					rowlocpricetax = planpricetax.multiply(exchangeRate).setScale(localpecision,RoundingMode.HALF_UP);
				}
				model.setValue("planpricetaxloc", rowlocpricetax, i);
				model.setValue("unplansettlelocamt", rowlocpricetax, i);
				planpricetaxloc = planpricetaxloc.add(rowlocpricetax);
			}
			
		}
	}
	
	
	
	/**
	 * 计算计划行
	 * 
	 * @param model 当前模型
	 */
	public static void calculatePlan(IDataModel model) {
		// Written-off bills keep their plan rows untouched.
		if ((boolean) model.getValue("iswrittenoff")) {
			return;
		}
		List<PlanRow> planRows = calculatePlanRow(model);
		int currentRowCount = model.getEntryRowCount("planentity");
		// Rows are added or removed only at the end, so leading rows keep their indexes; e.g. 5
		// current rows and 3 plan rows gives a diff of -2 and deletes indexes 4 and 3.
		int diffRowCount = planRows.size() - currentRowCount;
		if (diffRowCount > 0) {
			model.batchCreateNewEntryRow("planentity", diffRowCount);
		}
		else if (diffRowCount < 0) {
			int[] deleteRowIndexs = new int[Math.abs(diffRowCount)];
			for (int i = 0; i < Math.abs(diffRowCount); i++) {
				deleteRowIndexs[i] = currentRowCount - i - 1;
			}
			model.deleteEntryRows("planentity", deleteRowIndexs);
		}
		// This must run after the resize, because updateByPlanList writes by index and expects
		// exactly planRows.size() rows.
		updateByPlanList(planRows, model);
	}

	/**
	 * 计算计划行
	 * 
	 * @param model 当前模型
	 * @return 计划行
	 */
	public static List<PlanRow> calculatePlanRow(IDataModel model) {

		FinPlanRowService planRowService =
				BeanFactory.getBean(FinPlanRowService.class);
		// An empty terms date is filled from the service using the bill entity and is written back
		// to the model before plan rows are computed from it.
		Date termsDate = (Date) model.getValue("termsdate");
		DynamicObject bill = model.getDataEntity(true);
		if (termsDate == null) {
			termsDate = planRowService.getTermsDate(bill);
		}
		model.setValue("termsdate", termsDate);
		return planRowService.calculatePlanRows(bill, termsDate);
	}

	private static void updateByPlanList(List<PlanRow> planRows, IDataModel model) {
		// 更新时， 数据行数肯定与计划行数一致
		Date planMaxDuedate = null;
		// The settlement type may come back as an object or as a key; it is reduced to its primary
		// key and used as the default for plan rows that have none.
		Object settlementType = model.getValue("settlementtype");
		if (settlementType instanceof DynamicObject) {
			DynamicObject obj = (DynamicObject) settlementType;
			settlementType = obj.getPkValue();
		}
		String quotation = (String) model.getValue("quotation");
		BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
		// Only with quotation "1" does a zero rate switch to multiplying, which avoids division by
		// zero.
		if(("1".equals(quotation)) && exchangeRate.compareTo(BigDecimal.ZERO)==0) {
			quotation = "0";
		}
		int localPrecision = getLocalPrecision(model);
		BigDecimal priceTaxTotal = (BigDecimal) model.getValue("pricetaxtotal");
		BigDecimal priceTaxTotalBase = (BigDecimal) model.getValue("pricetaxtotalbase");
		for (int i = 0; i < planRows.size(); i++) {
			PlanRow planRow = planRows.get(i);
			Date palnDuedate = planRow.getDueDate();
			BigDecimal planAmt = planRow.getPlanAmt();
			BigDecimal planAmtBase = BigDecimal.ZERO;
			// Each earlier row's amounts are subtracted from running totals, so the last row gets
			// what remains of both the bill and local totals; e.g. a total of 100 with plans of 30
			// and 30 leaves 40.
			if (i == planRows.size() - 1) {
				// 最后一行金额用总金额减去金额之和
				planAmt = priceTaxTotal;
				planAmtBase = priceTaxTotalBase;
			}
			else {
				if("1".equals(quotation)) {
					planAmtBase = planAmt.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
				} else {
					planAmtBase = planAmt.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
				} 
				priceTaxTotal = priceTaxTotal.subtract(planAmt);
				priceTaxTotalBase = priceTaxTotalBase.subtract(planAmtBase);
			}

			model.setValue("planpricetax", planAmt, i);
			model.setValue("unplanlockamt", planAmt, i);
			model.setValue("unplansettleamt", planAmt, i);
			model.setValue("planpricetaxloc", planAmtBase, i);
			model.setValue("unplansettlelocamt", planAmtBase, i);
			model.setValue("planduedate", palnDuedate, i);
			if (EmptyUtils.isEmpty(model.getValue("plansettletype", i))) {
				// 为空设置结算类型的默认值
				model.setValue("plansettletype", settlementType, i);
			}
			// Tracks the latest non-null due date; a null first date is replaced by the next
			// non-null one.
			if (planMaxDuedate == null) {
				planMaxDuedate = palnDuedate;
			}
			else {
				if (palnDuedate != null) {
					planMaxDuedate = palnDuedate.after(planMaxDuedate) ? palnDuedate : planMaxDuedate;
				}
			}
		}
		// The header due date moves to the latest plan date only when a payment condition is set.
		if (planMaxDuedate != null) {
			Object payCond = model.getValue("paycond");
			if (!ObjectUtils.isEmpty(payCond)) {
				model.setValue("duedate", planMaxDuedate);
			}
		}
	}

	/**
	 * Falls back to 2 decimal places when the bill has no base currency.
	 */
	@SdkDeprecated
	public static int getLocalPrecision(IDataModel model) {
		int localPrecision = 2;
		DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
		if (!ObjectUtils.isEmpty(baseCurrency)) {
			localPrecision = baseCurrency.getInt("amtprecision");
		}
		return localPrecision;
	}


}
