// Stand-in for the shared AR/AP library (kd.fi.arapcommon): wraps a row price calculator and adds the local
// currency amounts (amount, tax, price-tax total, discount, adjust amount) by exchange rate and quotation.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * Wraps a row price calculator. calculate() runs it unless isCalculate is false, then converts
 * tax, price-tax total, adjust amount and discount to local currency through LocalAmounts. The
 * local amount is derived as the remainder. Foreign values are read straight from the wrapped
 * calculator, and both getter spellings return the same local fields.
 */
public class PriceLocalCalculator {

    private final IPriceCalculate calculator;
    private final BigDecimal exchangeRate;
    private final int localPrecision;
    private final boolean isCalculate;
    private final String quotation;

    private BigDecimal amountlocal = BigDecimal.ZERO;
    private BigDecimal taxlocal = BigDecimal.ZERO;
    private BigDecimal pricetaxtotallocal = BigDecimal.ZERO;
    private BigDecimal discountamountlocal = BigDecimal.ZERO;
    private BigDecimal adjustamtlocal = BigDecimal.ZERO;

    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int localPrecision) {
        this(calculator, exchangeRate, localPrecision, true, "0");
    }

    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int localPrecision, String quotation) {
        this(calculator, exchangeRate, localPrecision, true, quotation);
    }

    /**
     * @param isCalculate false when the row calculator already ran (or its amounts were set by hand):
     *                    only the local amounts are derived then
     */
    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int localPrecision,
            boolean isCalculate, String quotation) {
        this.calculator = calculator;
        this.exchangeRate = exchangeRate;
        this.localPrecision = localPrecision;
        this.isCalculate = isCalculate;
        this.quotation = quotation;
    }

    public void calculate() {
        if (isCalculate) {
            calculator.calculate();
        }
        taxlocal = LocalAmounts.toLocal(calculator.getTax(), exchangeRate, quotation, localPrecision);
        pricetaxtotallocal = LocalAmounts.toLocal(calculator.getPricetaxtotal(), exchangeRate, quotation, localPrecision);
        adjustamtlocal = LocalAmounts.toLocal(calculator.getAdjustamt(), exchangeRate, quotation, localPrecision);
        amountlocal = pricetaxtotallocal.subtract(taxlocal).subtract(adjustamtlocal);
        discountamountlocal = LocalAmounts.toLocal(calculator.getDiscountamount(), exchangeRate, quotation, localPrecision);
    }

    public IPriceCalculate getCalculator() {
        return calculator;
    }

    public BigDecimal getQuantity() {
        return calculator.getQuantity();
    }

    public BigDecimal getUnitprice() {
        return calculator.getUnitprice();
    }

    public BigDecimal getTaxunitprice() {
        return calculator.getTaxunitprice();
    }

    public BigDecimal getActunitprice() {
        return calculator.getActunitprice();
    }

    public BigDecimal getActtaxunitprice() {
        return calculator.getActtaxunitprice();
    }

    public BigDecimal getAmount() {
        return calculator.getAmount();
    }

    public BigDecimal getTax() {
        return calculator.getTax();
    }

    public BigDecimal getPricetaxtotal() {
        return calculator.getPricetaxtotal();
    }

    public BigDecimal getDiscountamount() {
        return calculator.getDiscountamount();
    }

    public BigDecimal getAdjustamt() {
        return calculator.getAdjustamt();
    }

    public BigDecimal getAmountlocal() {
        return amountlocal;
    }

    public BigDecimal getAmountLocal() {
        return amountlocal;
    }

    public void setAmountlocal(BigDecimal amountlocal) {
        this.amountlocal = amountlocal;
    }

    public BigDecimal getTaxlocal() {
        return taxlocal;
    }

    public BigDecimal getTaxLocal() {
        return taxlocal;
    }

    public void setTaxlocal(BigDecimal taxlocal) {
        this.taxlocal = taxlocal;
    }

    public BigDecimal getPricetaxtotallocal() {
        return pricetaxtotallocal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return pricetaxtotallocal;
    }

    public void setPricetaxtotallocal(BigDecimal pricetaxtotallocal) {
        this.pricetaxtotallocal = pricetaxtotallocal;
    }

    public BigDecimal getDiscountamountlocal() {
        return discountamountlocal;
    }

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }
}
