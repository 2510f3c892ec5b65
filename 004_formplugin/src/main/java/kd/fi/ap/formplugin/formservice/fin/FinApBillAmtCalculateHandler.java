/*
 * Recalculates line and header amounts of a payable finance bill on the open form when a user
 * edits prices, quantities or amounts. Edits driven by price go through buildCalculator, then
 * setDetailEntryValue and assigendEntryAmount. Edits to the original-currency amount go through
 * ifFxCalculate, which can reject them against a tolerance. Edits to the local-currency amount
 * update the row and then updateHeadValue. Header totals are running sums: a row's old value is
 * subtracted and its new value added, so old values must be read before the row is rewritten.
 * calculateAllAmtByHead instead rebuilds every total from zero.
 */
package kd.fi.ap.formplugin.formservice.fin;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.business.price.FxCalculator;
import kd.fi.arapcommon.business.price.FxLocalCalculator;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.helper.ArapAmountPropHelper;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.model.FinApBillModel;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * Each instance is bound to one form view and its model; every method reads and writes that shared
 * model directly.
 */
public class FinApBillAmtCalculateHandler {

	private final IFormView view;
	private final IBillModel model;
	/**
	 * Supplies the field keys used only by the local-currency methods; the other methods use
	 * literal field names.
	 */
	private final FinApBillModel billModel;

	public FinApBillAmtCalculateHandler(IFormView view) {
		this.view = view;
		// The view's model must be a bill model, otherwise this cast throws ClassCastException.
		this.model = (IBillModel) view.getModel();
		this.billModel = (FinApBillModel) BillModelFactory.getModel("ap_finapbill");
	}

	/**
	 * 计算或修改某一行分录，单据金额
	 * 
	 * @param rowIndex
	 *            修改的行索引
	 * @param propName
	 *            修改的属性
	 * @param oldValue
	 *            修改的旧值
	 */
	public void calculateAllAmtByDetailEntry(int rowIndex, String propName, Object oldValue) {
		// Not a copied row, so the row's stored amounts count as its old share of the header
		// totals.
		calculateAllAmtByDetailEntry(rowIndex, propName, oldValue, false);
	}

	/**
	 * 计算或修改某一行分录，单据金额并且是复制分录
	 * 
	 * @param rowIndex
	 *            修改的行索引
	 * @param propName
	 *            修改的属性
	 * @param oldValue
	 *            修改的旧值
	 * @param isCopyEntryRow
	 *            是否复制分录
	 */
	public void calculateAllAmtByDetailEntry(int rowIndex, String propName, Object oldValue, boolean isCopyEntryRow) {
		// Passing false does not force a non-present row; buildCalculator still falls back to the
		// row's own ispresent flag.
		PriceLocalCalculator calculator = this.buildCalculator(rowIndex, false);
		this.calculateAllAmtByDetailEntryCalculator(rowIndex, propName, oldValue, isCopyEntryRow, calculator);
	}

	/**
	 * 计算或修改某一行分录，单据金额赠品也要计算《保存时为了赠品的单据金额也要参与单据汇总》
	 * 
	 * @param rowIndex
	 *            修改的行索引
	 * @param propName
	 *            修改的属性
	 * @param oldValue
	 *            修改的旧值
	 */
	public void calculateAllAmtByDetailEntryPresent(int rowIndex, String propName, Object oldValue) {
		// 构造计算器即可
		PriceLocalCalculator calculator = buildCalculator(rowIndex, true);
		// Passing true forces present pricing, so the calculator is driven by unit price even when
		// the header says price totals drive the row.
		this.calculateAllAmtByDetailEntryCalculator(rowIndex, propName, oldValue, false, calculator);
	}

	/**
	 * 通过计算器计算金额
	 * 
	 * **/
	private void calculateAllAmtByDetailEntryCalculator(int rowIndex, String propName, Object oldValue,
			boolean isCopyEntryRow, PriceLocalCalculator calculator) {

		// For a copied row every old value is zero, so the row's new amounts are added to the
		// header in full instead of as a difference.
		BigDecimal oldEntryTax = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) this.model.getValue("e_tax", rowIndex);
		BigDecimal oldEntryTaxLocal = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) this.model.getValue("e_taxlocalamt", rowIndex);
		BigDecimal oldEntryAmount = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) this.model.getValue("e_amount", rowIndex);
		BigDecimal oldEntryAmountLocal = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) this.model.getValue("e_amountbase", rowIndex);
		BigDecimal oldEntryPriceTaxTotal = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) this.model.getValue("e_pricetaxtotal", rowIndex);
		BigDecimal oldEntryPriceTaxTotalLocal = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) this.model.getValue("e_pricetaxtotalbase", rowIndex);
		BigDecimal oldEntryUnInvoicedAmt = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) this.model.getValue("e_uninvoicedamt", rowIndex);
		BigDecimal oldEntryAdjustAmount = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) this.model.getValue("e_adjustamount", rowIndex);
		BigDecimal oldEntryAdjustAmountLocal = isCopyEntryRow ? BigDecimal.ZERO
				: (BigDecimal) this.model.getValue("e_adjustlocalamt", rowIndex);

		// For these two fields the passed oldValue, converted by handleAmountOldValue, replaces
		// the stored value as the row's old share; other edited fields keep the stored value.
		if ("e_amount".equals(propName)) {
			oldEntryAmount = (BigDecimal) ArapAmountPropHelper.handleAmountOldValue(oldValue);
		}

		if ("e_pricetaxtotal".equals(propName)) {
			oldEntryPriceTaxTotal = (BigDecimal) ArapAmountPropHelper.handleAmountOldValue(oldValue);

		}

		// 明细实体行金额计算
		this.setDetailEntryValue(calculator, rowIndex);

		// 汇总计算
		BigDecimal priceTaxTotal = ((BigDecimal) this.model.getValue("pricetaxtotal")).subtract(oldEntryPriceTaxTotal)
				.add(calculator.getPricetaxtotal());
		// The header's unverified amount is then set to this same new total amount.
		BigDecimal amount = ((BigDecimal) this.model.getValue("amount")).subtract(oldEntryAmount)
				.add(calculator.getAmount());
		BigDecimal priceTaxTotalLocal = ((BigDecimal) this.model.getValue("pricetaxtotalbase"))
				.subtract(oldEntryPriceTaxTotalLocal).add(calculator.getPricetaxtotallocal());
		this.model.setValue("tax", ((BigDecimal) this.model.getValue("tax")).subtract(oldEntryTax)
				.add(calculator.getTax()));
		this.model.setValue("taxlocamt", ((BigDecimal) this.model.getValue("taxlocamt")).subtract(oldEntryTaxLocal)
				.add(calculator.getTaxlocal()));
		this.model.setValue("amount", amount);
		// unverifyamount tracks amount and unsettleamount tracks the price-tax total; both are
		// overwritten, not adjusted by a delta.
		this.model.setValue("unverifyamount", amount);
		this.model.setValue("amountbase", ((BigDecimal) this.model.getValue("amountbase")).subtract(oldEntryAmountLocal)
				.add(calculator.getAmountlocal()));
		this.model.setValue("unsettleamount", priceTaxTotal);
		this.model.setValue("adjustamount", ((BigDecimal) this.model.getValue("adjustamount"))
				.subtract(oldEntryAdjustAmount).add(calculator.getAdjustamt()));
		this.model.setValue("adjustlocalamt", ((BigDecimal) this.model.getValue("adjustlocalamt"))
				.subtract(oldEntryAdjustAmountLocal).add(calculator.getAdjustamtlocal()));
		this.model.setValue("pricetaxtotalbase", priceTaxTotalLocal);
		this.model.setValue("unsettleamountbase", priceTaxTotalLocal);
		// The calculator has no uninvoiced value, so the row's e_uninvoicedamt is re-read after
		// assigendEntryAmount has derived it.
		BigDecimal uninvoicedamt = ((BigDecimal) this.model.getValue("uninvoicedamt")).subtract(oldEntryUnInvoicedAmt)
				.add((BigDecimal) this.model.getValue("e_uninvoicedamt", rowIndex));
		this.model.setValue("uninvoicedamt", uninvoicedamt);
		this.model.setValue("pricetaxtotal", priceTaxTotal);

	}

	/**
	 * 整单重新计算所有金额
	 */
	public void calculateAllAmtByHead() {
		// Every total starts at zero and is summed over all detail rows, so prior header values
		// play no part; with no rows all totals become zero.
		BigDecimal tax = BigDecimal.ZERO;
		BigDecimal taxLocAmt = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal localAmt = BigDecimal.ZERO;
		BigDecimal priceTaxTotal = BigDecimal.ZERO;
		BigDecimal priceTaxTotallocal = BigDecimal.ZERO;
		BigDecimal uninvoicedamt = BigDecimal.ZERO;
		BigDecimal adjustamountTotal = BigDecimal.ZERO;
		BigDecimal adjustlocalamtTotal = BigDecimal.ZERO;
		int entryRowCount = this.model.getEntryRowCount("detailentry");

		for (int i = 0; i < entryRowCount; i++) {

			boolean isPresent = ((Boolean) this.model.getValue("ispresent", i)).booleanValue();
			// The row's own present flag is passed, which selects the same calculator
			// buildCalculator would pick by reading the flag itself.
			PriceLocalCalculator calculator = buildCalculator(i, isPresent);
			// 重新计算赋值
			setDetailEntryValue(calculator, i);
			tax = tax.add(calculator.getTax());
			taxLocAmt = taxLocAmt.add(calculator.getTaxlocal());
			amount = amount.add(calculator.getAmount());
			localAmt = localAmt.add(calculator.getAmountlocal());
			priceTaxTotal = priceTaxTotal.add(calculator.getPricetaxtotal());
			priceTaxTotallocal = priceTaxTotallocal.add(calculator.getPricetaxtotallocal());
			// Read from the model because assigendEntryAmount, called through setDetailEntryValue,
			// has just recomputed it.
			uninvoicedamt = uninvoicedamt.add((BigDecimal) this.model.getValue("e_uninvoicedamt", i));
			adjustamountTotal = adjustamountTotal.add(calculator.getAdjustamt());
			adjustlocalamtTotal = adjustlocalamtTotal.add(calculator.getAdjustamtlocal());
		}
		// 给表头金额字段赋值
		this.model.setValue("tax", tax);
		// These header fields are written with the same pairings as in the per-row path:
		// unverifyamount equals amount, and both unsettled amounts equal the price-tax totals.
		this.model.setValue("taxlocamt", taxLocAmt);
		this.model.setValue("amount", amount);
		this.model.setValue("unverifyamount", amount);
		this.model.setValue("amountbase", localAmt);
		this.model.setValue("unsettleamount", priceTaxTotal);
		this.model.setValue("uninvoicedamt", uninvoicedamt);
		this.model.setValue("pricetaxtotalbase", priceTaxTotallocal);
		this.model.setValue("unsettleamountbase", priceTaxTotallocal);
		this.model.setValue("adjustamount", adjustamountTotal);
		this.model.setValue("adjustlocalamt", adjustlocalamtTotal);
		this.model.setValue("pricetaxtotal", priceTaxTotal);
	}

	/**
	 * 判断是否是原币输入，原币计算（非复制行）
	 * 
	 * @param rowIndex
	 *            修改行号
	 * @param propertyValue
	 *            属性
	 * @param oldValue
	 *            修改的旧值
	 * @param e
	 *            回调事件，参数中包含修改值
	 */
	public void ifFxCalculate(int rowIndex, String propertyValue, BigDecimal oldValue, BeforeFieldPostBackEvent e) {
		// Not a copied row, so the stored local tax counts as the row's old share.
		this.ifFxCalculate(rowIndex, propertyValue, oldValue, e, false);
	}

	/**
	 * 判断是否是原币输入，原币计算
	 * 
	 * @param rowIndex
	 *            修改行号
	 * @param propertyValue
	 *            属性
	 * @param oldValue
	 *            修改的旧值
	 * @param e
	 *            回调事件，参数中包含修改值
	 * @param isCopyEntryRow
	 *            是否是复制行
	 */
	public void ifFxCalculate(int rowIndex, String propertyValue, BigDecimal oldValue, BeforeFieldPostBackEvent e,
			boolean isCopyEntryRow) {

		// An empty old value counts as zero, so the header gains the full new value of the edited
		// field.
		if (EmptyUtils.isEmpty(oldValue)) {
			oldValue = BigDecimal.ZERO;
		}

		// When the event carries a value, that value is the new one for the edited field; without
		// it, every field comes from the model.
		boolean flag = e != null && EmptyUtils.isNotEmpty(e.getValue());

		// Example: editing e_tax to 15 with an old value of 12 gives e_tax 15 here and an old tax
		// of 12 below; the other fields come from the row.
		BigDecimal e_tax = flag && "e_tax".equals(propertyValue) ? new BigDecimal(e.getValue().toString())
				: (BigDecimal) this.model.getValue("e_tax", rowIndex);
		BigDecimal e_amount = flag && "e_amount".equals(propertyValue) ? new BigDecimal(e.getValue().toString())
				: (BigDecimal) this.model.getValue("e_amount", rowIndex);
		BigDecimal e_priceTaxTotal = flag && "e_pricetaxtotal".equals(propertyValue)
				? new BigDecimal(e.getValue().toString())
				: (BigDecimal) this.model.getValue("e_pricetaxtotal", rowIndex);
		BigDecimal e_adjustamount = (BigDecimal) this.model.getValue("e_adjustamount", rowIndex);
		// Only the edited field takes oldValue as its old share; every other original-currency
		// field uses the value just read, so its old share matches its current value.
		BigDecimal oldEntryTax = "e_tax".equals(propertyValue) ? oldValue : e_tax;
		// Only the local tax is zeroed for copied rows; the other old local values are always read
		// from the row.
		BigDecimal oldEntryTaxLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) this.model.getValue("e_taxlocalamt", rowIndex);
		BigDecimal oldEntryAmount = "e_amount".equals(propertyValue) ? oldValue : e_amount;
		BigDecimal oldEntryAdjustamount = "e_adjustamount".equals(propertyValue) ? oldValue : e_adjustamount;
		BigDecimal oldEntryPriceTaxTotal = "e_pricetaxtotal".equals(propertyValue) ? oldValue : e_priceTaxTotal;
		BigDecimal oldEntryAmountLocal = (BigDecimal) this.model.getValue("e_amountbase", rowIndex);
		BigDecimal oldEntryPriceTaxTotalLocal = (BigDecimal) this.model.getValue("e_pricetaxtotalbase", rowIndex);
		BigDecimal oldEntryUnInvoicedAmt = (BigDecimal) this.model.getValue("e_uninvoicedamt", rowIndex);
		BigDecimal oldEntryAdjustlocalamt = (BigDecimal) this.model.getValue("e_adjustlocalamt", rowIndex);
		// A quotation of "1" with a zero exchange rate is replaced by "0", so the local calculator
		// never receives that mode with a zero rate.
		BigDecimal exchangeRate = (BigDecimal) this.model.getValue("exchangerate");
		String quotation = (String) this.model.getValue("quotation");
		if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
			quotation = "0";
		}

		// Local precision falls back to 2 when no base currency is set. This differs from
		// buildCalculator, which asks FinApBillFormHelper instead.
		int localCurrencyPrecison = 2;
		DynamicObject baseCurrency = (DynamicObject) this.model.getValue("basecurrency");
		if (!ObjectUtils.isEmpty(baseCurrency)) {
			localCurrencyPrecison = baseCurrency.getInt("amtprecision");
		}
		// The bill type must be set; its number selects the calculation branch and the tolerance
		// bypass below.
		String billTypeNo = ((DynamicObject) model.getValue("billtypeid")).getString("number");
		// 票据冲应付及预付单 只修改原币不更新其他金额
		String srcBillType = (String) model.getValue("sourcebilltype");
		FxCalculator fxCalculator; // 原币金额计算
		// Here the edited-field flags ignore propertyValue and are fixed as false, false, false,
		// true, so the result does not depend on which field was edited.
		if ("ApFin_borr_BT_S".equals(billTypeNo) && EmptyUtils.isNotEmpty(srcBillType)) {
			// 票据冲应付及预付单 只修改原币不更新其他金额，所以要将其他字段固定不变，避免修改任意值都引起其他原币字段联动计算。
			// 此时仅修改原币参数赋值为true
			fxCalculator = new FxCalculator(e_tax, e_amount, e_priceTaxTotal, e_adjustamount,
					(Boolean) this.model.getValue("isfx"), (Boolean) this.model.getValue("isfxpricetaxtotal"), false,
					false, false, true);
		} else {
			// When propertyValue is one of the four original-currency fields, exactly one flag is
			// true; for any other field all four are false.
			fxCalculator = new FxCalculator(e_tax, e_amount, e_priceTaxTotal, e_adjustamount,
					(Boolean) this.model.getValue("isfx"), (Boolean) this.model.getValue("isfxpricetaxtotal"),
					"e_tax".equals(propertyValue), "e_amount".equals(propertyValue),
					"e_pricetaxtotal".equals(propertyValue), "e_adjustamount".equals(propertyValue));
		}

		// calculate must run before any getter is read, both here and inside checkAmountRange.
		FXPriceLocalCalculator calculator = new FXPriceLocalCalculator(fxCalculator, exchangeRate,
				localCurrencyPrecison, quotation); // 本币金额计算
		calculator.calculate();

		// The tolerance check is evaluated first, so it still runs for the special bill type. It
		// is bypassed only if it fails and the bill type and source condition hold.
		if (checkAmountRange(calculator, rowIndex) // 校验金额范围是否在微调容差内
				|| "ApFin_borr_BT_S".equals(billTypeNo) // 票据冲应付修改原币无需校验
						&& EmptyUtils.isNotEmpty(srcBillType)) {
			// Tax fields are written in init mode and then pushed to the client with updateView.
			// The adjusted local amount and the amounts from assigendEntryAmount are set
			// afterwards.
			model.beginInit();
			model.setValue("e_tax", calculator.getTax(), rowIndex);
			model.setValue("e_taxlocalamt", calculator.getTaxLocal(), rowIndex);
			model.endInit();
			view.updateView("e_tax", rowIndex);
			view.updateView("e_taxlocalamt", rowIndex);
			model.setValue("e_adjustlocalamt", calculator.getAdjustamtlocal(), rowIndex);
			this.assigendEntryAmount(rowIndex, calculator.getAmount(), calculator.getAmountLocal(),
					calculator.getPricetaxtotal(), calculator.getPriceTaxTotalLocal());
			// 按分录新旧值差额汇总到表头
			BigDecimal newEntryTax = (BigDecimal) this.model.getValue("e_tax", rowIndex);
			BigDecimal newEntryTaxLoc = (BigDecimal) this.model.getValue("e_taxlocalamt", rowIndex);
			BigDecimal newEntryAmount = (BigDecimal) this.model.getValue("e_amount", rowIndex);

			BigDecimal totalTax = ((BigDecimal) this.model.getValue("tax")).subtract(oldEntryTax).add(newEntryTax);
			this.model.setValue("tax", totalTax);
			BigDecimal taxLocAmt = ((BigDecimal) this.model.getValue("taxlocamt")).subtract(oldEntryTaxLocal)
					.add(newEntryTaxLoc);
			this.model.setValue("taxlocamt", taxLocAmt);
			BigDecimal totalAmount = ((BigDecimal) this.model.getValue("amount")).subtract(oldEntryAmount)
					.add(newEntryAmount);
			this.model.setValue("amount", totalAmount);
			this.model.setValue("unverifyamount", totalAmount);
			// The local amount and the local price-tax total use the calculator's outputs
			// directly, against old values read from the row before the write.
			this.model.setValue("amountbase",
					((BigDecimal) this.model.getValue("amountbase")).subtract(oldEntryAmountLocal)
							.add(calculator.getAmountLocal()));
			BigDecimal priceTaxTotal = ((BigDecimal) this.model.getValue("pricetaxtotal"))
					.subtract(oldEntryPriceTaxTotal).add(calculator.getPricetaxtotal());
			this.model.setValue("unsettleamount", priceTaxTotal);
			// 源单不是发票时才汇总未开票金额
			if (!"ap_invoice".equals(this.model.getValue("sourcebilltype"))) {
				BigDecimal uninvoicedamt = ((BigDecimal) this.model.getValue("uninvoicedamt"))
						.subtract(oldEntryUnInvoicedAmt).add((BigDecimal) this.model.getValue("e_uninvoicedamt", rowIndex));
				this.model.setValue("uninvoicedamt", uninvoicedamt);
			}
			BigDecimal priceTaxTotalLocal = ((BigDecimal) this.model.getValue("pricetaxtotalbase"))
					.subtract(oldEntryPriceTaxTotalLocal).add(calculator.getPriceTaxTotalLocal());
			this.model.setValue("pricetaxtotalbase", priceTaxTotalLocal);
			this.model.setValue("unsettleamountbase", priceTaxTotalLocal);
			// The price-tax total is written after the dependent unsettled amounts, using the
			// value already computed above.
			this.model.setValue("pricetaxtotal", priceTaxTotal);
			this.model.setValue("adjustamount", ((BigDecimal) this.model.getValue("adjustamount"))
					.subtract(oldEntryAdjustamount).add(calculator.getAdjustamt()));
			this.model.setValue("adjustlocalamt", ((BigDecimal) this.model.getValue("adjustlocalamt"))
					.subtract(oldEntryAdjustlocalamt).add(calculator.getAdjustamtlocal()));

		} else {
			// On rejection the event is cancelled so the edit is not posted, and the field is
			// refreshed to its stored value. The error shows the 1-based row, so row index 0 is
			// reported as row 1.
			if (EmptyUtils.isNotEmpty(e)) {
				e.setCancel(true);
			}
			view.updateView(propertyValue, rowIndex);
			view.showErrorNotification(String.format(
					ResManager.loadKDString(
							"单据编号“%1$s”：明细第%2$s行的“调整金额”超出微调容差范围。请修改“调整金额”或者前往“系统参数>应付”设置“微调容差范围”。",
							"FinApBillEdit_23", "fi-ar-formplugin", new Object[0]),
					this.model.getValue("billno"), rowIndex + 1));
		}

	}

	/**
	 * 判断是否是本位币输入，本位币计算
	 * 
	 * @param rowIndex
	 *            修改行号
	 * @param propertyvalue
	 *            属性
	 * @param newValue
	 *            修改的新值
	 */
	public void ifFxLocalCalculate(int rowIndex, String propertyvalue, BigDecimal newValue) {

		// Only the three local fields named here count as edited input; for any other field all
		// inputs come from the row.
		boolean inputTax = this.billModel.E_TAXLOCALAMT.equals(propertyvalue);
		boolean inputAmount = this.billModel.E_LOCALAMT.equals(propertyvalue);
		boolean inputPriceTax = this.billModel.E_PRICETAXTOTALLOC.equals(propertyvalue);
		BigDecimal entryTaxLocal = inputTax ? newValue
				: (BigDecimal) this.model.getValue(this.billModel.E_TAXLOCALAMT, rowIndex);
		BigDecimal entryAmountLocal = inputAmount ? newValue
				: (BigDecimal) this.model.getValue(this.billModel.E_LOCALAMT, rowIndex);
		BigDecimal entryPriceTaxLocal = inputPriceTax ? newValue
				: (BigDecimal) this.model.getValue(this.billModel.E_PRICETAXTOTALLOC, rowIndex);
		BigDecimal entryAdjustlocalamt = (BigDecimal) this.model.getValue(this.billModel.E_ADJUSTLOCALAMT, rowIndex);
		boolean isFX = ((Boolean) this.model.getValue(this.billModel.HEAD_ISFX)).booleanValue();
		boolean isFXLocal = ((Boolean) this.model.getValue(this.billModel.HEAD_ISFXLOCAL)).booleanValue();
		boolean isFXPriceTaxTotal = ((Boolean) this.model.getValue(this.billModel.HEAD_ISFXPRICETAXTOTAL))
				.booleanValue();
		// inputPriceTax is not passed to the calculator; it only decides whether the local
		// price-tax total comes from newValue.
		FxLocalCalculator calculator = new FxLocalCalculator(entryTaxLocal, entryAmountLocal, entryPriceTaxLocal,
				entryAdjustlocalamt, isFX, isFXPriceTaxTotal, isFXLocal, inputTax, inputAmount);
		calculator.calculate();
		// Only the row is written, in init mode, and the header is untouched; updateHeadValue
		// applies the row's differences to the header totals.
		this.model.beginInit();
		this.model.setValue(this.billModel.E_TAXLOCALAMT, calculator.getTaxLocal(), rowIndex);
		this.model.setValue(this.billModel.E_LOCALAMT, calculator.getAmountLocal(), rowIndex);
		this.model.setValue(this.billModel.E_PRICETAXTOTALLOC, calculator.getPriceTaxTotalLocal(), rowIndex);
		// Unsettled local amount equals local price-tax total minus the settled local amount.
		// Example: 1130 - 300 = 830.
		this.model.setValue(this.billModel.E_UNSETTLELOCALAMT, calculator.getPriceTaxTotalLocal()
				.subtract((BigDecimal) this.model.getValue(this.billModel.E_SETTLEDLOCALAMT, rowIndex)), rowIndex);
		this.model.endInit();

	}

	/**
	 * 判断是否是本位币输入，本位币计算，价税合计按金额、税额和调整金额直接相加
	 * 
	 * @param rowIndex
	 *            修改行号
	 * @param propertyvalue
	 *            属性
	 * @param newValue
	 *            修改的新值
	 */
	public void ifFxLocalCalculateToSpecialType(int rowIndex, String propertyvalue, BigDecimal newValue) {
		// No calculator is used here; only local tax and local amount count as inputs, and the
		// local price-tax total is always rebuilt from its parts.
		boolean inputTax = this.billModel.E_TAXLOCALAMT.equals(propertyvalue);
		boolean inputAmount = this.billModel.E_LOCALAMT.equals(propertyvalue);
		BigDecimal entryTaxLocal = inputTax ? newValue
				: (BigDecimal) this.model.getValue(this.billModel.E_TAXLOCALAMT, rowIndex);
		BigDecimal entryAmountLocal = inputAmount ? newValue
				: (BigDecimal) this.model.getValue(this.billModel.E_LOCALAMT, rowIndex);
		BigDecimal entryAdjustlocalamt = (BigDecimal) this.model.getValue(this.billModel.E_ADJUSTLOCALAMT, rowIndex);
		this.model.beginInit();
		this.model.setValue(this.billModel.E_TAXLOCALAMT, entryTaxLocal, rowIndex);
		this.model.setValue(this.billModel.E_LOCALAMT, entryAmountLocal, rowIndex);
		// Example: amount 1000, tax 130 and adjustment 0 give a total of 1130; with 200 settled,
		// the unsettled amount is 930.
		this.model.setValue(this.billModel.E_PRICETAXTOTALLOC,
				entryAmountLocal.add(entryTaxLocal).add(entryAdjustlocalamt), rowIndex);
		this.model.setValue(this.billModel.E_UNSETTLELOCALAMT,
				entryAmountLocal.add(entryTaxLocal).add(entryAdjustlocalamt)
						.subtract((BigDecimal) this.model.getValue(this.billModel.E_SETTLEDLOCALAMT, rowIndex)),
				rowIndex);

		this.model.endInit();
	}

	/**
	 * 汇总本位币值到表头
	 * 
	 * @param detailIndex
	 *            明细分录行号
	 * @param amountMap
	 *            原值
	 */
	public void updateHeadValue(int detailIndex, Map<String, BigDecimal> amountMap) {
		// All four keys must be present. A missing key yields null, and BigDecimal.subtract(null)
		// throws NullPointerException.
		BigDecimal oldEntryTaxLocal = amountMap.get("oldTaxLocal");
		BigDecimal oldEntryAmountLocal = amountMap.get("oldAmountLocal");
		BigDecimal oldEntryPriceTaxLocal = amountMap.get("oldPriceTaxLocal");
		BigDecimal oldUnSettleAmountLocal = amountMap.get("oldUnSettleAmountLocal");

		BigDecimal newEntryTaxLocal = (BigDecimal) this.model.getValue("e_taxlocalamt", detailIndex);
		BigDecimal newEntryAmountLocal = (BigDecimal) this.model.getValue("e_amountbase", detailIndex);
		BigDecimal newEntryPriceTaxLocal = (BigDecimal) this.model.getValue("e_pricetaxtotalbase", detailIndex);
		// New values are read from the row, so this must be called after the row has been updated.
		// Example: header local tax 200, old 30, new 45 gives 215.
		BigDecimal newEntryUnSettleAmountLocal = (BigDecimal) this.model.getValue("unsettleamtbase", detailIndex);

		// 差额计算 = 单据表头原值 -分录的旧值 +分录的新值。
		BigDecimal totalTaxLocal = ((BigDecimal) this.model.getValue("taxlocamt")).subtract(oldEntryTaxLocal)
				.add(newEntryTaxLocal);
		BigDecimal totalAmountLocal = ((BigDecimal) this.model.getValue("amountbase")).subtract(oldEntryAmountLocal)
				.add(newEntryAmountLocal);
		BigDecimal totalPriceTaxLocal = ((BigDecimal) this.model.getValue("pricetaxtotalbase"))
				.subtract(oldEntryPriceTaxLocal).add(newEntryPriceTaxLocal);
		BigDecimal totalUnSettleAmountLocal = ((BigDecimal) this.model.getValue("unsettleamountbase"))
				.subtract(oldUnSettleAmountLocal).add(newEntryUnSettleAmountLocal);

		// 表头赋值
		this.model.beginInit();
		this.model.setValue("taxlocamt", totalTaxLocal);
		this.model.setValue("amountbase", totalAmountLocal);
		this.model.setValue("pricetaxtotalbase", totalPriceTaxLocal);
		this.model.setValue("unsettleamountbase", totalUnSettleAmountLocal);
		this.model.endInit();
	}

	/**
	 * 创建计算器
	 * 
	 * @param rowIndex
	 *            行索引
	 * @return 计算完成的本币计算器
	 */
	private PriceLocalCalculator buildCalculator(int rowIndex, boolean isPresent) {

		// A true argument forces present pricing; a false argument defers to the row's ispresent
		// flag, so it never overrides the row.
		isPresent = !isPresent ? ((Boolean) this.model.getValue("ispresent", rowIndex)).booleanValue() : isPresent;
		// The header flags choose the calculator. Tax-inclusive with price totals on a non-present
		// row uses e_pricetaxtotal. Tax-inclusive otherwise uses pricetax. Tax-exclusive with
		// price totals uses e_amount, and otherwise price.
		boolean includeTax = ((Boolean) this.model.getValue("isincludetax")).booleanValue();
		boolean isPriceTotal = ((Boolean) this.model.getValue("ispricetotal")).booleanValue();
		BigDecimal qty = (BigDecimal) this.model.getValue("quantity", rowIndex);
		BigDecimal taxRate = (BigDecimal) this.model.getValue("taxrate", rowIndex);
		String discountMode = (String) this.model.getValue("discountmode", rowIndex);
		BigDecimal discountRate = (BigDecimal) this.model.getValue("discountrate", rowIndex);
		BigDecimal exchangeRate = (BigDecimal) this.model.getValue("exchangerate");
		String quotation = (String) this.model.getValue("quotation");
		if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
			quotation = "0";
		}
		BigDecimal discountAmt = (BigDecimal) this.model.getValue("discountamount", rowIndex);
		// The existence test uses the name "adjustamount", but the value read is the row's
		// e_adjustamount; when the property is missing, the adjustment stays zero.
		boolean existProperty = EntityMetadataUtils.isExistProperty(this.model.getDataEntity(), "adjustamount");
		BigDecimal adjustamount = BigDecimal.ZERO;
		if (existProperty) {
			adjustamount = (BigDecimal) this.model.getValue("e_adjustamount", rowIndex);
		}
		// Original-currency precision comes from the bill currency's amtprecision and falls back
		// to 2 when no currency is set.
		int precision = 2;
		DynamicObject currency = (DynamicObject) this.model.getValue("currency");
		if (!ObjectUtils.isEmpty(currency)) {
			precision = currency.getInt("amtprecision");
		}
		int localPrecision = FinApBillFormHelper.getLocalPrecision(this.model);
		Object o;

		if (includeTax) {
			if (isPriceTotal && !isPresent) {
				BigDecimal priceTaxTotal = (BigDecimal) this.model.getValue("e_pricetaxtotal", rowIndex);
				o = new PriceTaxTotalCalculator(qty, priceTaxTotal, taxRate, discountMode, discountRate, precision,
						adjustamount, discountAmt);
			} else {
				BigDecimal taxUnitPrice = (BigDecimal) this.model.getValue("pricetax", rowIndex);
				o = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision,
						adjustamount, discountAmt);
			}
		} else if (isPriceTotal && !isPresent) {
			BigDecimal amount = (BigDecimal) this.model.getValue("e_amount", rowIndex);
			o = new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate, precision, adjustamount,
					discountAmt);
		} else {
			BigDecimal unitPrice = (BigDecimal) this.model.getValue("price", rowIndex);
			o = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, adjustamount,
					discountAmt);
		}

		// The calculator is run before it is returned, so callers read its getters directly.
		PriceLocalCalculator localCalculator = new PriceLocalCalculator((IPriceCalculate) o, exchangeRate,
				localPrecision, quotation);
		localCalculator.calculate();
		return localCalculator;
	}

	/**
	 * 将计算器的值赋给分录行模型
	 * 
	 * @param calculator
	 *            包含单价、含税单价、金额、含税总价等
	 * @param rowIndex
	 *            行模型的索引
	 */
	private void setDetailEntryValue(PriceLocalCalculator calculator, int rowIndex) {
		// 设置单价、含税单价、金额、含税总价
		this.model.beginInit();
		this.model.setValue("price", calculator.getUnitprice(), rowIndex);
		this.model.setValue("pricetax", calculator.getTaxunitprice(), rowIndex);
		this.model.setValue("e_tax", calculator.getTax(), rowIndex);
		this.model.setValue("discountamount", calculator.getDiscountamount(), rowIndex);
		this.model.setValue("e_taxlocalamt", calculator.getTaxlocal(), rowIndex);
		this.model.endInit();
		this.view.updateView("price", rowIndex);
		this.view.updateView("pricetax", rowIndex);
		this.view.updateView("e_tax", rowIndex);
		this.view.updateView("discountamount", rowIndex);
		this.view.updateView("e_taxlocalamt", rowIndex);
		this.model.setValue("actprice", calculator.getActunitprice(), rowIndex);
		this.model.setValue("actpricetax", calculator.getActtaxunitprice(), rowIndex);
		this.model.setValue("discountlocalamt", calculator.getDiscountamountlocal(), rowIndex);
		// 处理调整金额字段
		boolean existProperty = EntityMetadataUtils.isExistProperty(this.model.getDataEntity(), "adjustamount");
		if (existProperty) {
			this.model.setValue("e_adjustlocalamt", calculator.getAdjustamtlocal(), rowIndex);
		}
		this.assigendEntryAmount(rowIndex, calculator.getAmount(), calculator.getAmountlocal(),
				calculator.getPricetaxtotal(), calculator.getPricetaxtotallocal());
	}

	/**
	 * 将计算器的值赋给分录行模型
	 * 
	 * @param rowIndex
	 *            行模型的索引
	 * @param amount
	 *            原币金额
	 * @param amountlocal
	 *            本币金额
	 * @param pricetaxtotal
	 *            原币含税总价
	 * @param pricetaxtotallocal
	 *            本币含税总价
	 */
	private void assigendEntryAmount(int rowIndex, BigDecimal amount, BigDecimal amountlocal, BigDecimal pricetaxtotal,
			BigDecimal pricetaxtotallocal) {
		// Example: a price-tax total of 1130 with 500 invoiced gives 630 uninvoiced; with an
		// invoice source the row becomes 1130 invoiced and 0 uninvoiced.
		this.model.beginInit();
		this.model.setValue("e_amount", amount, rowIndex);
		this.model.setValue("e_pricetaxtotal", pricetaxtotal, rowIndex);
		this.model.setValue("e_amountbase", amountlocal, rowIndex);
		this.model.endInit();
		this.view.updateView("e_amount", rowIndex);
		this.view.updateView("e_pricetaxtotal", rowIndex);
		this.view.updateView("e_amountbase", rowIndex);
		// The unverified amount follows the original amount, while both the unlocked and unsettled
		// amounts follow the price-tax total.
		this.model.setValue("e_unverifyamount", amount, rowIndex);
		this.model.setValue("unlockamt", pricetaxtotal, rowIndex);
		this.model.setValue("unsettleamt", pricetaxtotal, rowIndex);
		// 当源单是发票的时候，需要重新赋值已开票金额和未开票金额。
		if ("ap_invoice".equals(this.model.getValue("sourcebilltype"))) {
			this.model.setValue("e_invoicedamt", pricetaxtotal, rowIndex);
			this.model.setValue("e_uninvoicedamt", BigDecimal.ZERO, rowIndex);
		} else {
			BigDecimal uninvoicedamt = pricetaxtotal.subtract((BigDecimal) this.model.getValue("e_invoicedamt", rowIndex));
			this.model.setValue("e_uninvoicedamt", uninvoicedamt, rowIndex);
		}
		// The local price-tax total and the local unsettled amount are always set equal here.
		this.model.setValue("e_pricetaxtotalbase", pricetaxtotallocal, rowIndex);
		this.model.setValue("unsettleamtbase", pricetaxtotallocal, rowIndex);

	}

	/**
	 * 校验调整金额的波动值是否符合范围
	 * 
	 * @param fxCalculator
	 *            计算的一系列属性值
	 * @param rowIndex
	 *            明细行索引
	 * @return 是否在微调容差范围内
	 */
	private boolean checkAmountRange(FXPriceLocalCalculator fxCalculator, int rowIndex) {

		// The result is true whenever parameter ap_022 is off for the bill's organization.
		boolean result = true;
		DynamicObject org = (DynamicObject) this.model.getValue("org");
		// 检查是否开启的参数
		boolean isCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_022");

		if (!isCheck) {
			return result;
		}

		// 默认为0，若修改金额无法在微调容差范围内则修改不成功
		BigDecimal fxRange = BigDecimal.ZERO;
		// The parameter may be any object, so it is converted through its string form. A
		// non-numeric value makes new BigDecimal throw NumberFormatException.
		Object apCondition = kd.fi.arapcommon.helper.SystemParameterHelper.getAPAppParameter(org.getLong("id"),
				"ap022_condition");

		// 处理微调参数条件为String的情况
		if (apCondition != null) {
			fxRange = new BigDecimal(String.valueOf(apCondition));
		}

		// 构造未输入原币的计算器
		PriceLocalCalculator priceCalculator = this.buildCalculator(rowIndex, false);
		// 本次输入计算出的原币税额、金额、含税总价，分别与按单价重新计算的值比较，得到各自的差额绝对值
		// 税额差额
		BigDecimal fxTax = fxCalculator.getTax();
		BigDecimal tax = priceCalculator.getTax();
		BigDecimal taxRange = fxTax.subtract(tax).abs();
		// 金额差额
		BigDecimal fxAmount = fxCalculator.getAmount();
		BigDecimal amount = priceCalculator.getAmount();
		BigDecimal amtRange = fxAmount.subtract(amount).abs();
		// 含税总价差额
		BigDecimal fxPriceTaxTotal = fxCalculator.getPricetaxtotal();
		BigDecimal priceTaxTotal = priceCalculator.getPricetaxtotal();
		BigDecimal priceTaxTotalRange = fxPriceTaxTotal.subtract(priceTaxTotal).abs();
		// 查看差额是否在微调容差范围内
		if (fxRange.compareTo(taxRange) < 0
				|| fxRange.compareTo(amtRange) < 0 || fxRange.compareTo(priceTaxTotalRange) < 0) {
			result = false;
		}
		return result;
	}
}
