// Stand-in for the shared AR/AP library (kd.fi.arapcommon): fine-tuning of a row's foreign amounts. The user
// edits tax, amount, price-tax total or adjust amount directly; the other values are brought in line so that
// price-tax total = amount + tax + adjust amount (with isfxpricetaxtotal the total is kept, otherwise the
// amount and tax are kept).
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public class FxCalculator {

    private BigDecimal tax;
    private BigDecimal amount;
    private BigDecimal pricetaxtotal;
    private BigDecimal adjustamt;
    private final boolean isFx;
    private final boolean isFxPriceTaxTotal;
    private final boolean inputTax;
    private final boolean inputAmount;
    private final boolean inputPriceTaxTotal;
    private final boolean inputAdjust;
    private BigDecimal discountamount = BigDecimal.ZERO;

    public FxCalculator(BigDecimal tax, BigDecimal amount, BigDecimal pricetaxtotal, BigDecimal adjustamt, boolean isFx,
            boolean isFxPriceTaxTotal, boolean inputTax, boolean inputAmount, boolean inputPriceTaxTotal,
            boolean inputAdjust) {
        this.tax = nz(tax);
        this.amount = nz(amount);
        this.pricetaxtotal = nz(pricetaxtotal);
        this.adjustamt = nz(adjustamt);
        this.isFx = isFx;
        this.isFxPriceTaxTotal = isFxPriceTaxTotal;
        this.inputTax = inputTax;
        this.inputAmount = inputAmount;
        this.inputPriceTaxTotal = inputPriceTaxTotal;
        this.inputAdjust = inputAdjust;
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    public void calculate() {
        if (inputPriceTaxTotal) {
            amount = pricetaxtotal.subtract(tax).subtract(adjustamt);
        } else if (inputTax || inputAmount) {
            if (isFxPriceTaxTotal && !isFx) {
                if (inputTax) {
                    amount = pricetaxtotal.subtract(tax).subtract(adjustamt);
                } else {
                    tax = pricetaxtotal.subtract(amount).subtract(adjustamt);
                }
            } else {
                pricetaxtotal = amount.add(tax).add(adjustamt);
            }
        }
        // an edit of the adjust amount alone keeps the other foreign values as entered
    }

    public BigDecimal getTax() {
        return tax;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    public BigDecimal getAdjustamt() {
        return adjustamt;
    }

    public BigDecimal getDiscountamount() {
        return discountamount;
    }
}
