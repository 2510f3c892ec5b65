/*
 * After the base class handles the returned bulk-edit rows, each changed row is mapped through
 * srcEntryRowMap to its rows in the inherited parentEntrys, those rows get new prices and amounts,
 * and the header is summed last. Header values such as the precisions, exchange rate, quotation
 * and tax-inclusive flag are read once and shared by every row. updateHead has to run after the
 * row loop, since it adds up whatever the rows hold at that point.
 */
package kd.fi.ap.business.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.service.EditInBulkService;

/**
 * 财务应付单批量修改: writes the rows edited in the bulk-edit form back to the detail entries of the
 * finance payable bill (ap_finapbill), like BusApEditInBulkService does for the business payable
 * bill, with the finance bill's field names. The header totals are then summed again from the
 * detail entries.
 */
public class ApEditInBulkService extends EditInBulkService {

    public ApEditInBulkService(IFormView parentView, String pluginName) {
        super(parentView, pluginName);
    }

    public ApEditInBulkService(IFormView view) {
        super(view);
    }

    /**
     * Only rows flagged e_ischange are applied. The new totals of a returned row are spread over
     * its source rows: rows whose prices did not change keep their amounts, rows whose prices
     * changed are recalculated, and the first source row takes what remains, so the source rows
     * add up to the returned totals.
     */
    @Override
    public void returnParent(DynamicObjectCollection returnEntrys, Map<String, List<Integer>> srcEntryRowMap) {
        super.returnParent(returnEntrys, srcEntryRowMap);

        IDataModel parentModel = this.parentView.getModel();
        // Chooses which price drives a recalculation: the tax-inclusive price when true, the net
        // price otherwise.
        boolean includeTax = (boolean) parentModel.getValue("isincludetax");
        DynamicObject currency = (DynamicObject) parentModel.getValue("currency");
        // Without a currency the amount precision falls back to 2 decimals; the local precision
        // below does the same.
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        BigDecimal rate = (BigDecimal) parentModel.getValue("exchangerate");
        DynamicObject basecurrency = (DynamicObject) parentModel.getValue("basecurrency");
        int localprecision = basecurrency == null ? 2 : basecurrency.getInt("amtprecision");
        // Quotation "1" makes toLocal divide by the rate; any other value makes it multiply.
        String quotation = (String) parentModel.getValue("quotation");
        // 汇率为0时不能按间接汇率相除，改用直接汇率
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
            // With the quotation switched, a zero rate multiplies every amount to a local value of
            // 0.
            quotation = "0";
        }
        // Decides in setEntryAmount whether the invoiced amount is set to the full total.
        boolean srcIsInvoice = "ap_invoice".equals(parentModel.getValue("sourcebilltype"));

        for (int row = 0; row < returnEntrys.size(); row++) {
            DynamicObject returnEntry = returnEntrys.get(row);
            // Returned rows not flagged as changed leave their source rows untouched.
            if (!returnEntry.getBoolean("e_ischange")) {
                continue;
            }
            BigDecimal newtax = returnEntry.getBigDecimal("e_tax");
            BigDecimal newamount = returnEntry.getBigDecimal("e_amount");
            BigDecimal newpricetaxtotal = returnEntry.getBigDecimal("e_pricetaxtotal");
            // e_key ties a returned row to its source row indexes; a key with no list is skipped.
            List<Integer> srcEntryRowList = srcEntryRowMap.get(returnEntry.getString("e_key"));
            if (srcEntryRowList == null) {
                continue;
            }
            BigDecimal unitPrice = returnEntry.getBigDecimal("e_unitprice");
            BigDecimal taxRate = returnEntry.getBigDecimal("e_taxrate");
            BigDecimal taxUnitPrice = returnEntry.getBigDecimal("e_taxunitprice");
            String discountMode = returnEntry.getString("e_discountmode");
            BigDecimal discountRate = returnEntry.getBigDecimal("e_discountrate");
            // From the last source row to the first, so that row 0 takes the remainder.
            for (int i = srcEntryRowList.size() - 1; i >= 0; i--) {
                DynamicObject parentEntry = parentEntrys.get((int) srcEntryRowList.get(i));
                BigDecimal entryTax = parentEntry.getBigDecimal("e_tax");
                BigDecimal entryAmount = parentEntry.getBigDecimal("e_amount");
                BigDecimal entryPriceTaxTotal = parentEntry.getBigDecimal("e_pricetaxtotal");
                // compareTo ignores scale, so 10 and 10.00 count as equal; String.valueOf turns
                // two null discount modes into equal "null" texts.
                boolean samePrice = unitPrice.compareTo(parentEntry.getBigDecimal("price")) == 0
                        && taxRate.compareTo(parentEntry.getBigDecimal("taxrate")) == 0
                        && taxUnitPrice.compareTo(parentEntry.getBigDecimal("pricetax")) == 0
                        && String.valueOf(discountMode).equals(String.valueOf(parentEntry.getString("discountmode")))
                        && discountRate.compareTo(parentEntry.getBigDecimal("discountrate")) == 0;
                if (!samePrice) {
                    // The row keeps its own quantity; only the price terms come from the returned
                    // row.
                    BigDecimal qty = parentEntry.getBigDecimal("quantity");
                    IPriceCalculate priceCalculator;
                    if (includeTax) {
                        priceCalculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision);
                    } else {
                        priceCalculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision);
                    }
                    PriceLocalCalculator localCalculator = new PriceLocalCalculator(priceCalculator, rate, localprecision, quotation);
                    // One calculator run yields the actual prices, the discounts, and the row's
                    // new tax, amount and total.
                    localCalculator.calculate();
                    parentEntry.set("price", unitPrice);
                    parentEntry.set("pricetax", taxUnitPrice);
                    parentEntry.set("taxrateid", returnEntry.getDynamicObject("e_taxrateid"));
                    parentEntry.set("taxrate", taxRate);
                    parentEntry.set("discountmode", discountMode);
                    parentEntry.set("discountrate", discountRate);
                    parentEntry.set("actprice", localCalculator.getActunitprice());
                    parentEntry.set("actpricetax", localCalculator.getActtaxunitprice());
                    parentEntry.set("discountamount", localCalculator.getDiscountamount());
                    parentEntry.set("discountlocalamt", localCalculator.getDiscountamountlocal());
                    entryTax = localCalculator.getTax();
                    entryAmount = localCalculator.getAmount();
                    entryPriceTaxTotal = localCalculator.getPricetaxtotal();
                }
                // Example: a returned total of 300 over source rows 0, 1 and 2, where rows 2 and 1
                // end up with 80 and 100, leaves 300 − 80 − 100 = 120 for row 0, whatever row 0
                // computed; tax and amount are handled the same way.
                if (i == 0) {
                    entryTax = newtax;
                    entryAmount = newamount;
                    entryPriceTaxTotal = newpricetaxtotal;
                } else {
                    newtax = newtax.subtract(entryTax);
                    newamount = newamount.subtract(entryAmount);
                    newpricetaxtotal = newpricetaxtotal.subtract(entryPriceTaxTotal);
                }
                // Example with quotation "0" and rate 7.1: an amount of 100 gives 710.00 and tax
                // of 13 gives 92.30, so the local total is 802.30.
                BigDecimal entryTaxLocal = toLocal(entryTax, rate, localprecision, quotation);
                BigDecimal entryAmountLocal = toLocal(entryAmount, rate, localprecision, quotation);
                // The local total is built from its rounded parts, so tax plus amount equals it.
                BigDecimal entryPriceTaxTotalLocal = entryTaxLocal.add(entryAmountLocal);
                setEntryAmount(parentEntry, entryTax, entryTaxLocal, entryAmount, entryAmountLocal, entryPriceTaxTotal,
                        entryPriceTaxTotalLocal, srcIsInvoice);
            }
        }
        // Runs once, after all returned rows have been written, not once per row.
        updateHead(parentModel);
    }

    /**
     * The indirect quotation divides straight to the local precision, while the direct one
     * multiplies and then rounds, both half up; for example, 10 at rate 3 gives 3.33 with "1" and
     * 30.00 with "0".
     */
    private static BigDecimal toLocal(BigDecimal amt, BigDecimal rate, int localprecision, String quotation) {
        if ("1".equals(quotation)) {
            return amt.divide(rate, localprecision, RoundingMode.HALF_UP);
        }
        return amt.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP);
    }

    /**
     * Writes the new amounts of a detail row. The unverified, unlocked and unsettled amounts are
     * reset to the new totals, as the bill's amount calculation does on a price change.
     */
    private void setEntryAmount(DynamicObject parentEntry, BigDecimal tax, BigDecimal taxLocal, BigDecimal amount,
            BigDecimal amountLocal, BigDecimal priceTaxTotal, BigDecimal priceTaxTotalLocal, boolean srcIsInvoice) {
        parentEntry.set("e_tax", tax);
        parentEntry.set("e_taxlocalamt", taxLocal);
        parentEntry.set("e_amount", amount);
        parentEntry.set("e_amountbase", amountLocal);
        parentEntry.set("e_pricetaxtotal", priceTaxTotal);
        parentEntry.set("e_pricetaxtotalbase", priceTaxTotalLocal);
        parentEntry.set("e_unverifyamount", amount);
        parentEntry.set("unlockamt", priceTaxTotal);
        parentEntry.set("unsettleamt", priceTaxTotal);
        parentEntry.set("unsettleamtbase", priceTaxTotalLocal);
        // 源单是发票时已开票金额等于价税合计
        if (srcIsInvoice) {
            parentEntry.set("e_invoicedamt", priceTaxTotal);
            parentEntry.set("e_uninvoicedamt", BigDecimal.ZERO);
        } else {
            // Otherwise the uninvoiced part is the new total less what is already invoiced, for
            // example 113 − 50 = 63.
            parentEntry.set("e_uninvoicedamt", priceTaxTotal.subtract(parentEntry.getBigDecimal("e_invoicedamt")));
        }
    }

    /**
     * The header totals are the sums of the detail rows.
     */
    private void updateHead(IDataModel parentModel) {
        // All detail rows are summed, the untouched ones too, so after this call the header
        // matches the rows.
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxLocal = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountLocal = BigDecimal.ZERO;
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;
        BigDecimal uninvoicedAmt = BigDecimal.ZERO;
        for (DynamicObject entry : parentEntrys) {
            tax = tax.add(entry.getBigDecimal("e_tax"));
            taxLocal = taxLocal.add(entry.getBigDecimal("e_taxlocalamt"));
            amount = amount.add(entry.getBigDecimal("e_amount"));
            amountLocal = amountLocal.add(entry.getBigDecimal("e_amountbase"));
            priceTaxTotal = priceTaxTotal.add(entry.getBigDecimal("e_pricetaxtotal"));
            priceTaxTotalLocal = priceTaxTotalLocal.add(entry.getBigDecimal("e_pricetaxtotalbase"));
            uninvoicedAmt = uninvoicedAmt.add(entry.getBigDecimal("e_uninvoicedamt"));
        }
        // The fields set between beginInit and endInit are written without the change handling
        // that pricetaxtotal, set afterwards, relies on.
        parentModel.beginInit();
        parentModel.setValue("tax", tax);
        parentModel.setValue("taxlocamt", taxLocal);
        parentModel.setValue("amount", amount);
        // The unverified amount follows the net amount, and the unsettled amounts follow the
        // tax-inclusive totals, as on the rows.
        parentModel.setValue("unverifyamount", amount);
        parentModel.setValue("amountbase", amountLocal);
        parentModel.setValue("unsettleamount", priceTaxTotal);
        parentModel.setValue("unsettleamountbase", priceTaxTotalLocal);
        parentModel.setValue("uninvoicedamt", uninvoicedAmt);
        parentModel.setValue("pricetaxtotalbase", priceTaxTotalLocal);
        parentModel.endInit();
        // 价税合计 (set outside init so the plan rows follow it)
        parentModel.setValue("pricetaxtotal", priceTaxTotal);
    }
}
