// Stand-in for the shared AR/AP library (kd.fi.arapcommon): row calculator that starts from the unit price
// including tax: total = quantity x discounted tax price (or minus the total discount), split into amount and tax.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TaxUnitPriceCalculator extends AbstractPriceCalculator {

    public TaxUnitPriceCalculator(BigDecimal qty, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision) {
        this(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public TaxUnitPriceCalculator(BigDecimal qty, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision, BigDecimal adjustAmt, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.taxunitprice = nz(taxUnitPrice);
    }

    @Override
    public void calculate() {
        unitprice = taxunitprice.divide(taxFactor(), PRICE_SCALE, RoundingMode.HALF_UP);
        BigDecimal gross = round(quantity.multiply(taxunitprice));
        if (isTotalDiscount()) {
            splitTaxInclusive(gross.subtract(discountamount));
        } else {
            splitTaxInclusive(quantity.multiply(discountPrice(taxunitprice)));
            fillRateDiscount();
        }
        fillActPrices();
    }
}
