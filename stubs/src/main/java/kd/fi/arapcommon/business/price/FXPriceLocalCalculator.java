// Stand-in for the shared AR/AP library (kd.fi.arapcommon): runs a foreign fine-tuning calculator and adds the
// local currency amounts by exchange rate and quotation.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * Runs the wrapped FxCalculator first, then converts its tax, price-tax total, adjust amount and
 * discount to local currency through LocalAmounts. The local amount is taken as the remainder, so
 * local total = amount + tax + adjust amount holds exactly.
 */
public class FXPriceLocalCalculator {

    private final FxCalculator calculator;
    private final BigDecimal exchangeRate;
    private final int localPrecision;
    private final String quotation;

    private BigDecimal amountLocal = BigDecimal.ZERO;
    private BigDecimal taxLocal = BigDecimal.ZERO;
    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;
    private BigDecimal adjustamtlocal = BigDecimal.ZERO;
    private BigDecimal discountamountLocal = BigDecimal.ZERO;

    public FXPriceLocalCalculator(FxCalculator calculator, BigDecimal exchangeRate, int localPrecision, String quotation) {
        this.calculator = calculator;
        this.exchangeRate = exchangeRate;
        this.localPrecision = localPrecision;
        this.quotation = quotation;
    }

    public void calculate() {
        calculator.calculate();
        taxLocal = LocalAmounts.toLocal(calculator.getTax(), exchangeRate, quotation, localPrecision);
        priceTaxTotalLocal = LocalAmounts.toLocal(calculator.getPricetaxtotal(), exchangeRate, quotation, localPrecision);
        adjustamtlocal = LocalAmounts.toLocal(calculator.getAdjustamt(), exchangeRate, quotation, localPrecision);
        amountLocal = priceTaxTotalLocal.subtract(taxLocal).subtract(adjustamtlocal);
        discountamountLocal = LocalAmounts.toLocal(calculator.getDiscountamount(), exchangeRate, quotation, localPrecision);
    }

    public BigDecimal getTax() {
        return calculator.getTax();
    }

    public BigDecimal getAmount() {
        return calculator.getAmount();
    }

    public BigDecimal getPricetaxtotal() {
        return calculator.getPricetaxtotal();
    }

    public BigDecimal getAdjustamt() {
        return calculator.getAdjustamt();
    }

    public BigDecimal getDiscountamount() {
        return calculator.getDiscountamount();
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

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }

    public BigDecimal getDiscountamountLocal() {
        return discountamountLocal;
    }
}
