// Stand-in for the shared AR/AP library (kd.fi.arapcommon): row discounts of a bill (rate from amount, spreading a whole-bill discount, recalculating row amounts).
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.model.FinApBillModel;

public class DiscountAmtHelper {

    private static BigDecimal num(Object value) {
        return ArApHelper.getBigDecimal(value);
    }

    private static int amtPrecision(IDataModel model, BillModel bm) {
        Object currency = model.getValue(bm.HEAD_CURRENCY);
        return currency instanceof DynamicObject ? ((DynamicObject) currency).getInt("amtprecision") : 2;
    }

    /**
     * Derives the row's discount rate from its discount amount: the percentage of the gross
     * amount (mode PERCENT) or the discount per unit (mode PERUNIT). Other modes keep their rate, and so
     * does every mode when another field (quantity, tax rate) changed. The discount amount is tax
     * inclusive (as the calculators give it), so on a bill without tax it is taken back to the price; a tax
     * inclusive row without a tax inclusive price keeps its total, so its gross is that total and the discount.
     */
    public void setRowDiscountRate(int row, IDataModel model, String changedKey, BillModel bm) {
        if (!bm.E_DISCOUNTAMOUNT.equals(changedKey)) {
            return;
        }
        String mode = (String) model.getValue(bm.E_DISCOUNTMODE, row);
        BigDecimal qty = num(model.getValue(bm.E_QUANTITY, row));
        boolean inTax = Boolean.TRUE.equals(model.getValue(bm.HEAD_ISINCLUDETAX));
        BigDecimal price = num(model.getValue(inTax ? bm.E_PRICETAX : bm.E_PRICE, row));
        BigDecimal taxFactor = inTax ? BigDecimal.ONE
                : BigDecimal.ONE.add(num(model.getValue(bm.E_TAXRATE, row)).divide(BigDecimal.valueOf(100)));
        BigDecimal discount = num(model.getValue(bm.E_DISCOUNTAMOUNT, row));
        if ("PERCENT".equals(mode)) {
            BigDecimal gross = qty.multiply(price).multiply(taxFactor);
            if (inTax && "ap_invoice".equals(bm.ENTITY)) {
                // the invoice prices a row from its total, which stays; a pushed row's pricetax is not its gross
                gross = num(model.getValue(bm.E_PRICETAXTOTAL, row)).add(discount);
            }
            BigDecimal rate = gross.signum() == 0 ? BigDecimal.ZERO
                    : discount.multiply(BigDecimal.valueOf(100)).divide(gross, 6, RoundingMode.HALF_UP);
            model.setValue(bm.E_DISCOUNTRATE, rate, row);
        } else if ("PERUNIT".equals(mode)) {
            BigDecimal rate = qty.signum() == 0 ? BigDecimal.ZERO
                    : discount.divide(qty.multiply(taxFactor), 6, RoundingMode.HALF_UP);
            model.setValue(bm.E_DISCOUNTRATE, rate, row);
        }
    }

    /** Opens the whole-bill discount dialog (form ap_totaldiscount) with the bill's price-tax total; it returns to "ap_totaldiscount". */
    public void discountShowForm(IFormView view, AbstractFormPlugin plugin, BillModel bm) {
        IDataModel model = view.getModel();
        BigDecimal total = BigDecimal.ZERO;
        int rows = model.getEntryRowCount(bm.ENTRY);
        for (int i = 0; i < rows; i++) {
            total = total.add(num(model.getValue(bm.E_PRICETAXTOTAL, i)).add(num(model.getValue(bm.E_DISCOUNTAMOUNT, i))));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ap_totaldiscount");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entity", bm.ENTITY);
        parameter.setCustomParam("totalamount", total);
        parameter.setCloseCallBack(new CloseCallBack(plugin.getPluginName(), "ap_totaldiscount"));
        view.showForm(parameter);
    }

    public void setEntryDiscountAmt(BillModel bm, IDataModel model, Map<String, Object> discountMap) {
        setEntryDiscountAmt(bm, model, discountMap, model.getEntryEntity(bm.ENTRY));
    }

    /**
     * Spreads a whole-bill discount over the rows in proportion to their gross amounts, the last
     * row taking the rounding rest. discountMap holds "discountamount" (an amount) or
     * "discountrate" (a percentage of the total).
     */
    public void setEntryDiscountAmt(BillModel bm, IDataModel model, Map<String, Object> discountMap, DynamicObjectCollection rows) {
        boolean inTax = Boolean.TRUE.equals(model.getValue(bm.HEAD_ISINCLUDETAX));
        int precision = amtPrecision(model, bm);
        BigDecimal[] gross = new BigDecimal[rows.size()];
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            gross[i] = num(row.get(bm.E_QUANTITY)).multiply(num(row.get(inTax ? bm.E_PRICETAX : bm.E_PRICE)));
            total = total.add(gross[i]);
        }
        BigDecimal discount;
        if (discountMap.get("discountamount") != null) {
            discount = num(discountMap.get("discountamount"));
        } else {
            discount = total.multiply(num(discountMap.get("discountrate"))).divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_UP);
        }
        BigDecimal spread = BigDecimal.ZERO;
        for (int i = 0; i < rows.size(); i++) {
            BigDecimal share;
            if (i == rows.size() - 1) {
                share = discount.subtract(spread);
            } else {
                share = total.signum() == 0 ? BigDecimal.ZERO
                        : discount.multiply(gross[i]).divide(total, precision, RoundingMode.HALF_UP);
            }
            spread = spread.add(share);
            DynamicObject row = rows.get(i);
            row.set(bm.E_DISCOUNTMODE, "TOTAL");
            row.set(bm.E_DISCOUNTAMOUNT, share);
            row.set(bm.E_DISCOUNTRATE, share);
        }
    }

    /**
     * Recalculates each row from quantity, unit price, tax rate and discount amount: price-tax
     * total, tax and amount (tax-inclusive bills start from the tax-inclusive price), actual
     * prices, and the base-currency amounts at the bill's rate; of a finance payable also the
     * rows' open amounts and the header's totals and open amounts (the rows' sums).
     */
    public void calculateAllAmtByDetailEntry(String entity, DynamicObjectCollection rows, IDataModel model) {
        BillModel bm = BillModelFactory.getModel(entity);
        boolean inTax = Boolean.TRUE.equals(model.getValue(bm.HEAD_ISINCLUDETAX));
        int precision = amtPrecision(model, bm);
        Object base = model.getValue(bm.HEAD_BASECURRENCY);
        int basePrecision = base instanceof DynamicObject ? ((DynamicObject) base).getInt("amtprecision") : precision;
        BigDecimal rate = num(model.getValue(bm.HEAD_EXCHANGERATE));
        boolean divide = "1".equals(model.getValue(bm.HEAD_QUOTATION));
        for (DynamicObject row : rows) {
            BigDecimal qty = num(row.get(bm.E_QUANTITY));
            BigDecimal taxRate = num(row.get(bm.E_TAXRATE));
            BigDecimal discount = num(row.get(bm.E_DISCOUNTAMOUNT));
            BigDecimal amount;
            BigDecimal tax;
            BigDecimal total;
            if (inTax) {
                total = qty.multiply(num(row.get(bm.E_PRICETAX))).subtract(discount).setScale(precision, RoundingMode.HALF_UP);
                tax = total.multiply(taxRate).divide(BigDecimal.valueOf(100).add(taxRate), precision, RoundingMode.HALF_UP);
                amount = total.subtract(tax);
            } else {
                amount = qty.multiply(num(row.get(bm.E_PRICE))).subtract(discount).setScale(precision, RoundingMode.HALF_UP);
                tax = amount.multiply(taxRate).divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_UP);
                total = amount.add(tax);
            }
            row.set(bm.E_AMOUNT, amount);
            row.set(bm.E_TAX, tax);
            row.set(bm.E_PRICETAXTOTAL, total);
            if (qty.signum() != 0) {
                row.set(bm.E_ACTPRICE, amount.divide(qty, 10, RoundingMode.HALF_UP));
                row.set(bm.E_ACTPRICETAX, total.divide(qty, 10, RoundingMode.HALF_UP));
            }
            if (rate.signum() != 0) {
                row.set(bm.E_LOCALAMT, local(amount, rate, divide, basePrecision));
                row.set(bm.E_TAXLOCALAMT, local(tax, rate, divide, basePrecision));
                row.set(bm.E_PRICETAXTOTALLOC, local(total, rate, divide, basePrecision));
            }
            if (bm instanceof FinApBillModel) {
                FinApBillModel fm = (FinApBillModel) bm;
                row.set(fm.E_UNVERIFYAMT, amount);
                row.set(fm.E_UNLOCKAMT, total);
                row.set(fm.E_UNSETTLEAMT, total);
                row.set(fm.E_UNINVOICEDAMT, total.subtract(num(row.get(fm.E_INVOICEDAMT))));
                row.set(fm.E_UNSETTLELOCALAMT, row.get(bm.E_PRICETAXTOTALLOC));
            }
        }
        if (bm instanceof FinApBillModel) {
            sumHead((FinApBillModel) bm, rows, model);
        }
    }

    /** The payable's header totals and open amounts: the sums of its rows'. */
    private static void sumHead(FinApBillModel fm, DynamicObjectCollection rows, IDataModel model) {
        String[][] sums = {{fm.HEAD_AMOUNT, fm.E_AMOUNT}, {fm.HEAD_TAX, fm.E_TAX}, {fm.HEAD_PRICETAXTOTAL, fm.E_PRICETAXTOTAL},
            {fm.HEAD_LOCALAMT, fm.E_LOCALAMT}, {fm.HEAD_TAXLOCALAMT, fm.E_TAXLOCALAMT},
            {fm.HEAD_PRICETAXTOTALLOC, fm.E_PRICETAXTOTALLOC}, {fm.HEAD_UNVERIFYAMOUNT, fm.E_UNVERIFYAMT},
            {fm.HEAD_UNSETTLEAMOUNT, fm.E_UNSETTLEAMT}, {fm.HEAD_UNINVOICEDAMT, fm.E_UNINVOICEDAMT},
            {fm.HEAD_UNSETTLELOCALAMT, fm.E_UNSETTLELOCALAMT}};
        for (String[] sum : sums) {
            BigDecimal value = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                value = value.add(num(row.get(sum[1])));
            }
            model.setValue(sum[0], value);
        }
    }

    private static BigDecimal local(BigDecimal value, BigDecimal rate, boolean divide, int precision) {
        return divide ? value.divide(rate, precision, RoundingMode.HALF_UP) : value.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }
}
