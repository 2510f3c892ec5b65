// Stand-in for the shared AR/AP library (kd.fi.arapcommon): row calculator that starts from the amount excluding
// tax: tax = amount x rate, prices are derived back per unit (before discount).
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PriceTotalCalculator extends AbstractPriceCalculator {

    public PriceTotalCalculator(BigDecimal qty, BigDecimal amount, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision) {
        this(qty, amount, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public PriceTotalCalculator(BigDecimal qty, BigDecimal amount, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision, BigDecimal adjustAmt, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.amount = nz(amount);
    }

    @Override
    public void calculate() {
        addTax(amount);
        fillActPrices();
        if (isTotalDiscount()) {
            BigDecimal discountNoTax = discountamount.divide(taxFactor(), PRICE_SCALE, RoundingMode.HALF_UP);
            unitprice = perUnit(amount.add(discountNoTax));
        } else {
            unitprice = undiscountPrice(actunitprice);
        }
        taxunitprice = unitprice.multiply(taxFactor()).setScale(PRICE_SCALE, RoundingMode.HALF_UP);
        if (!isTotalDiscount()) {
            fillRateDiscount();
        }
    }
}
