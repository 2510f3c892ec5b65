/*
 * Writes rows edited in a bulk-edit view back to the payable's detail rows and header totals.
 * returnParent first runs the inherited logic. Then, for each returned row flagged as changed, it
 * walks the detail rows listed under that row's e_key in srcEntryRowMap. For each detail row it
 * keeps or recomputes the foreign amounts and derives the local amounts from the header exchange
 * rate and quotation mode. The returned tax, amount and price-tax total are spread over the detail
 * rows: rows visited first keep or recompute their own figures, and the last one visited takes the
 * remainder, before the header totals shift by the accumulated new-minus-old differences.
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
 * Bulk-edit service for payables; both constructors only pass their arguments on to
 * EditInBulkService.
 */
public class BusApEditInBulkService extends EditInBulkService {
    public BusApEditInBulkService(IFormView parentView, String pluginName) {
        super(parentView, pluginName);
    }

    public BusApEditInBulkService(IFormView view) {
        super(view);
    }

    /**
     * Needs the parent model to hold isincludetax, currency, exchangerate, basecurrency and
     * quotation. Foreign figures use the amtprecision of currency, and local ones use that of
     * basecurrency. srcEntryRowMap maps each returned row's e_key to the parent detail row indexes
     * it covers.
     */
    @Override
    public void returnParent(DynamicObjectCollection returnEntrys, Map<String, List<Integer>> srcEntryRowMap) {
        super.returnParent(returnEntrys, srcEntryRowMap);

        IDataModel parentModel = this.parentView.getModel();
        boolean includeTax = (boolean) parentModel.getValue("isincludetax");
        DynamicObject currency = (DynamicObject) parentModel.getValue("currency");
        int precision = currency.getInt("amtprecision");
        BigDecimal rate = (BigDecimal) parentModel.getValue("exchangerate");
        DynamicObject basecurrency = (DynamicObject) parentModel.getValue("basecurrency");
        int localprecision = basecurrency.getInt("amtprecision");
        String quotation = (String) parentModel.getValue("quotation");
        
        // 汇率为0时不能按间接汇率相除，改用直接汇率
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
            // Switching to multiply mode with a zero rate makes every local amount computed here 0
            // instead of failing on division.
            quotation = "0";
        }

        // Running header deltas over all changed rows. Foreign sums start with the returned totals
        // and lose each covered row's old value. Local sums lose old local values and gain the new
        // ones, so each ends as new minus old.
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxlocalamt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localamt = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
        for (int row = 0; row < returnEntrys.size(); row++) {
            DynamicObject returnEntry = returnEntrys.get(row);
            // Returned rows without e_ischange leave their detail rows and the header untouched.
            if (returnEntry.getBoolean("e_ischange")) {
                // newtax, newamount and newpricetaxtotal become the remainders still to be placed;
                // each non-final detail row subtracts its share from them.
                BigDecimal newtax = returnEntry.getBigDecimal("e_tax");
                BigDecimal newamount = returnEntry.getBigDecimal("e_amount");
                BigDecimal newpricetaxtotal = returnEntry.getBigDecimal("e_pricetaxtotal");
                tax = tax.add(newtax);
                amount = amount.add(newamount);
                pricetaxtotal = pricetaxtotal.add(newpricetaxtotal);
                String key = returnEntry.getString("e_key");
                List<Integer> srcEntryRowList = srcEntryRowMap.get(key);
                // Walking the indexes backwards makes index 0 the last visited row, which absorbs
                // what is left. Example: a returned amount of 300 over three rows, where the first
                // two visited come to 99.99 each, gives the row at index 0 the amount 100.02, so
                // the rows add up to exactly 300.
                for (int i = srcEntryRowList.size() - 1; i >= 0; i--) {
                    DynamicObject parentEntry = (DynamicObject) parentEntrys.get((int) srcEntryRowList.get(i));
                    BigDecimal qty = parentEntry.getBigDecimal("e_quantity");
                    // 获取传回分录行要修改的数据
                    BigDecimal unitPrice = returnEntry.getBigDecimal("e_unitprice");
                    BigDecimal taxRate = returnEntry.getBigDecimal("e_taxrate");
                    BigDecimal taxUnitPrice = returnEntry.getBigDecimal("e_taxunitprice");
                    String discountMode = returnEntry.getString("e_discountmode");
                    BigDecimal discountRate = returnEntry.getBigDecimal("e_discountrate");

                    // These old row values are read before any set, and they are what the deltas
                    // subtract. In the keep branch for non-final rows, they also stand as the
                    // row's unchanged new values.
                    BigDecimal e_newTax = parentEntry.getBigDecimal("e_tax");
                    BigDecimal e_newTaxLocalAmt = parentEntry.getBigDecimal("e_taxlocalamt");
                    BigDecimal e_newAmount = parentEntry.getBigDecimal("e_amount");
                    BigDecimal e_newLocalAmt = parentEntry.getBigDecimal("e_localamt");
                    BigDecimal e_newPricetaxtotal = parentEntry.getBigDecimal("e_pricetaxtotal");
                    BigDecimal e_newPricetaxtotalbase = parentEntry.getBigDecimal("e_pricetaxtotalbase");

                    tax = tax.subtract(e_newTax);
                    taxlocalamt = taxlocalamt.subtract(e_newTaxLocalAmt);
                    amount = amount.subtract(e_newAmount);
                    localamt = localamt.subtract(e_newLocalAmt);
                    pricetaxtotal = pricetaxtotal.subtract(e_newPricetaxtotal);
                    pricetaxtotalbase = pricetaxtotalbase.subtract(e_newPricetaxtotalbase);
                    // 判断是否需要重新计算金额
                    if (unitPrice.compareTo(parentEntry.getBigDecimal("e_unitprice")) == 0 && taxRate.compareTo(parentEntry.getBigDecimal("e_taxrate")) == 0
                            && taxUnitPrice.compareTo(parentEntry.getBigDecimal("e_taxunitprice")) == 0 && discountMode.equals(parentEntry.getString("e_discountmode")) && discountRate.compareTo(parentEntry.getBigDecimal("e_discountrate")) == 0) {
                        // Prices, tax rate and discount match the detail row, so the figures are
                        // not recomputed. Only the final row is rewritten with the remainder;
                        // earlier rows keep their amounts, and their share is taken from the
                        // remainder.
                        if (i == 0) { // 金额保持，最后一行分摊金额
                            parentEntry.set("e_tax", newtax);
                            parentEntry.set("e_amount", newamount);
                            parentEntry.set("e_pricetaxtotal", newpricetaxtotal);

                            // Quotation "1" divides the foreign value by the rate, and any other
                            // value multiplies. For example, tax 10 at rate 7 with two local
                            // decimals gives 1.43 in divide mode and 70.00 otherwise. The local
                            // price-tax total is the sum of the rounded local tax and amount, not
                            // a separate conversion.
                            if ("1".equals(quotation)) {
                                e_newTaxLocalAmt = newtax.divide(rate, localprecision, RoundingMode.HALF_UP);
                                e_newLocalAmt = newamount.divide(rate, localprecision, RoundingMode.HALF_UP);
                            } else {
                                e_newTaxLocalAmt = newtax.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP);
                                e_newLocalAmt = newamount.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP);
                            }
                            e_newPricetaxtotalbase = e_newTaxLocalAmt.add(e_newLocalAmt);
                            parentEntry.set("e_taxlocalamt", e_newTaxLocalAmt);
                            parentEntry.set("e_localamt", e_newLocalAmt);
                            parentEntry.set("e_pricetaxtotalbase", e_newPricetaxtotalbase);

                            // The uninvoiced and unwritten-off balances are reset to the new row
                            // totals, overwriting any earlier balance.
                            parentEntry.set("e_uninvoicedamt", newpricetaxtotal);
                            parentEntry.set("e_uninvoicedlocamt", e_newPricetaxtotalbase);

                            parentEntry.set("e_unwoffamt", newpricetaxtotal);
                            parentEntry.set("e_unwofflocamt", e_newPricetaxtotalbase);

                            parentEntry.set("e_unwoffnotaxamt", newamount);
                            parentEntry.set("e_unwoffnotaxlocamt", e_newLocalAmt);

                            parentEntry.set("e_unwofftax", newtax);
                            parentEntry.set("e_unwofftaxlocal", e_newTaxLocalAmt);

                            parentEntry.set("e_uninvnotaxamt", newamount);
                            parentEntry.set("e_uninvnotaxlocalamt", e_newLocalAmt);

                        } else {
                            newtax = newtax.subtract(e_newTax);
                            newamount = newamount.subtract(e_newAmount);
                            newpricetaxtotal = newpricetaxtotal.subtract(e_newPricetaxtotal);
                        }
                    } else {  // 重新计算金额
                        // A price, rate or discount differs, so the row's amounts are recomputed
                        // from its own quantity. The tax-inclusive unit price is used when the
                        // header is tax-inclusive, otherwise the net unit price, with the foreign
                        // precision passed in.
                        IPriceCalculate priceCalculator = null;
                        if (includeTax) {
                            priceCalculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision);
                        } else {
                            priceCalculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision);
                        }
                        // Wraps the foreign calculation to add local figures using the same rate,
                        // local precision and quotation mode, including the mode possibly switched
                        // above.
                        PriceLocalCalculator localCalculator = new PriceLocalCalculator(priceCalculator, rate, localprecision, quotation);
                        localCalculator.calculate();

                        // The new price, rate and discount fields are copied from the returned
                        // row, so every covered row ends up with the same values.
                        parentEntry.set("e_unitprice", unitPrice);
                        parentEntry.set("e_taxunitprice", taxUnitPrice);
                        parentEntry.set("taxrateid", returnEntry.getDynamicObject("e_taxrateid"));
                        parentEntry.set("e_taxrate", taxRate);
                        parentEntry.set("e_discountmode", discountMode);
                        parentEntry.set("e_discountrate", discountRate);

                        parentEntry.set("e_actunitprice", localCalculator.getActunitprice());
                        parentEntry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());
                        parentEntry.set("e_discountamount", localCalculator.getDiscountamount());
                        parentEntry.set("e_discountlocalamt", localCalculator.getDiscountamountlocal());

                        e_newTax = localCalculator.getTax();
                        e_newTaxLocalAmt = localCalculator.getTaxlocal();
                        e_newAmount = localCalculator.getAmount();
                        e_newLocalAmt = localCalculator.getAmountlocal();
                        e_newPricetaxtotal = localCalculator.getPricetaxtotal();
                        e_newPricetaxtotalbase = localCalculator.getPricetaxtotallocal();

                        // The final row drops its calculated foreign amounts in favour of the
                        // remainder and converts that remainder to local. Earlier rows keep the
                        // calculated figures and reduce the remainder by them.
                        if (i == 0) {
                            e_newTax = newtax;
                            e_newAmount = newamount;
                            e_newPricetaxtotal = newpricetaxtotal;
                            if ("1".equals(quotation)) {
                                e_newTaxLocalAmt = e_newTax.divide(rate, localprecision, RoundingMode.HALF_UP);
                                e_newLocalAmt = e_newAmount.divide(rate, localprecision, RoundingMode.HALF_UP);
                            } else {
                                e_newTaxLocalAmt = e_newTax.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP);
                                e_newLocalAmt = e_newAmount.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP);
                            }
                            e_newPricetaxtotalbase = e_newTaxLocalAmt.add(e_newLocalAmt);
                        } else {
                            newtax = newtax.subtract(e_newTax);
                            newamount = newamount.subtract(e_newAmount);
                            newpricetaxtotal = newpricetaxtotal.subtract(e_newPricetaxtotal);
                        }

                        parentEntry.set("e_tax", e_newTax);
                        parentEntry.set("e_taxlocalamt", e_newTaxLocalAmt);

                        parentEntry.set("e_amount", e_newAmount);
                        parentEntry.set("e_localamt", e_newLocalAmt);

                        parentEntry.set("e_pricetaxtotal", e_newPricetaxtotal);
                        parentEntry.set("e_pricetaxtotalbase", e_newPricetaxtotalbase);

                        parentEntry.set("e_uninvoicedamt", e_newPricetaxtotal);
                        parentEntry.set("e_uninvoicedlocamt", e_newPricetaxtotalbase);

                        parentEntry.set("e_unwoffamt", e_newPricetaxtotal);
                        parentEntry.set("e_unwofflocamt", e_newPricetaxtotalbase);

                        parentEntry.set("e_unwoffnotaxamt", e_newAmount);
                        parentEntry.set("e_unwoffnotaxlocamt", e_newLocalAmt);

                        parentEntry.set("e_unwofftax", e_newTax);
                        parentEntry.set("e_unwofftaxlocal", e_newTaxLocalAmt);

                        parentEntry.set("e_uninvnotaxamt", e_newAmount);
                        parentEntry.set("e_uninvnotaxlocalamt", e_newLocalAmt);
                    }

                    // Runs for both branches. A non-final row in the keep branch adds back the
                    // same local values it subtracted, so it contributes nothing to the local
                    // deltas.
                    taxlocalamt = taxlocalamt.add(e_newTaxLocalAmt);
                    localamt = localamt.add(e_newLocalAmt);
                    pricetaxtotalbase = pricetaxtotalbase.add(e_newPricetaxtotalbase);
                }
            }
        }
        // Header fields from tax through unwofftaxlocal are set between beginInit and endInit.
        // Each new header value is the current header value plus the accumulated delta.
        parentModel.beginInit();

        BigDecimal newtax = tax.add((BigDecimal) parentModel.getValue("tax"));
        BigDecimal newtaxloc = taxlocalamt.add((BigDecimal) parentModel.getValue("taxlocamt"));
        parentModel.setValue("tax", newtax);
        parentModel.setValue("taxlocamt", newtaxloc);

        BigDecimal newamount = amount.add((BigDecimal) parentModel.getValue("amount"));
        BigDecimal newlocamount = localamt.add((BigDecimal) parentModel.getValue("localamt"));
        parentModel.setValue("amount", newamount);
        parentModel.setValue("localamt", newlocamount);

        BigDecimal newpricetaxtotal = pricetaxtotal.add((BigDecimal) parentModel.getValue("pricetaxtotal"));
        BigDecimal newpricetaxtotalbase = pricetaxtotalbase.add((BigDecimal) parentModel.getValue("pricetaxtotalbase"));

        parentModel.setValue("pricetaxtotalbase", newpricetaxtotalbase);

        // The uninvoiced and unwritten-off header balances are overwritten with the new totals
        // rather than adjusted by the delta.
        parentModel.setValue("uninvoicedamt", newpricetaxtotal);
        parentModel.setValue("uninvoicedlocamt", newpricetaxtotalbase);

        parentModel.setValue("unwoffamt", newpricetaxtotal);
        parentModel.setValue("unwofflocamt", newpricetaxtotalbase);

        parentModel.setValue("unwoffnotaxamt", newamount);
        parentModel.setValue("unwoffnotaxlocamt", newlocamount);

        parentModel.setValue("unwofftax", newtax);
        parentModel.setValue("unwofftaxlocal", newtaxloc);

        // The foreign price-tax total is the only header value set after endInit, outside the init
        // bracket.
        parentModel.endInit();

        // 价税合计
        parentModel.setValue("pricetaxtotal", newpricetaxtotal);

    }
}
