// Stand-in for the shared AR/AP library (kd.fi.arapcommon): fine-tuning of a row's local amounts. The edited
// local value is kept and the others follow so that total = amount + tax + adjust amount (with a price-tax
// total fine-tune the total is kept).
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public class FxLocalCalculator {

    private BigDecimal taxLocal;
    private BigDecimal amountLocal;
    private BigDecimal priceTaxTotalLocal;
    private BigDecimal adjustLocal;
    private final boolean isFx;
    private final boolean isFxPriceTaxTotal;
    private final boolean isFxLocal;
    private final boolean inputTax;
    private final boolean inputAmount;

    public FxLocalCalculator(BigDecimal taxLocal, BigDecimal amountLocal, BigDecimal priceTaxTotalLocal,
            BigDecimal adjustLocal, boolean isFx, boolean isFxPriceTaxTotal, boolean isFxLocal, boolean inputTax,
            boolean inputAmount) {
        this.taxLocal = nz(taxLocal);
        this.amountLocal = nz(amountLocal);
        this.priceTaxTotalLocal = nz(priceTaxTotalLocal);
        this.adjustLocal = nz(adjustLocal);
        this.isFx = isFx;
        this.isFxPriceTaxTotal = isFxPriceTaxTotal;
        this.isFxLocal = isFxLocal;
        this.inputTax = inputTax;
        this.inputAmount = inputAmount;
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    public void calculate() {
        if (inputTax || inputAmount) {
            if (isFxPriceTaxTotal && !isFx) {
                if (inputTax) {
                    amountLocal = priceTaxTotalLocal.subtract(taxLocal).subtract(adjustLocal);
                } else {
                    taxLocal = priceTaxTotalLocal.subtract(amountLocal).subtract(adjustLocal);
                }
            } else {
                priceTaxTotalLocal = amountLocal.add(taxLocal).add(adjustLocal);
            }
        } else {
            // the price-tax total was edited
            amountLocal = priceTaxTotalLocal.subtract(taxLocal).subtract(adjustLocal);
        }
    }

    public BigDecimal getTaxLocal() {
        return taxLocal;
    }

    public BigDecimal getAmountLocal() {
        return amountLocal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }
}
