// Stand-in for the shared AR/AP library (kd.fi.arapcommon): row calculator that starts from the unit price
// excluding tax: amount = quantity x discounted price (or minus the total discount), tax = amount x rate.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class UnitPriceCalculator extends AbstractPriceCalculator {

    public UnitPriceCalculator(BigDecimal qty, BigDecimal unitPrice, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision) {
        this(qty, unitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public UnitPriceCalculator(BigDecimal qty, BigDecimal unitPrice, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision, BigDecimal adjustAmt, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.unitprice = nz(unitPrice);
    }

    @Override
    public void calculate() {
        taxunitprice = unitprice.multiply(taxFactor()).setScale(PRICE_SCALE, RoundingMode.HALF_UP);
        BigDecimal gross = round(quantity.multiply(unitprice));
        if (isTotalDiscount()) {
            // the total discount is tax inclusive
            BigDecimal discountNoTax = discountamount.divide(taxFactor(), PRICE_SCALE, RoundingMode.HALF_UP);
            addTax(gross.subtract(discountNoTax));
        } else {
            addTax(quantity.multiply(discountPrice(unitprice)));
            fillRateDiscount();
        }
        fillActPrices();
    }
}
