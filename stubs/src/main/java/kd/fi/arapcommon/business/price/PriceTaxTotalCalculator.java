// Stand-in for the shared AR/AP library (kd.fi.arapcommon): row calculator that starts from the price-tax total:
// the total (less the adjust amount) is split into amount and tax, prices are derived back per unit.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PriceTaxTotalCalculator extends AbstractPriceCalculator {

    /** When set (a pushed row with a unit price), the given unit price is kept and not derived back. */
    private boolean keepUnitPrice;

    public PriceTaxTotalCalculator(BigDecimal qty, BigDecimal priceTaxTotal, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision) {
        this(qty, priceTaxTotal, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public PriceTaxTotalCalculator(BigDecimal qty, BigDecimal priceTaxTotal, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision, BigDecimal adjustAmt, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.pricetaxtotal = nz(priceTaxTotal);
    }

    /**
     * @param isBotpPush   the row was pushed from a source bill, its unit price is kept when given
     * @param unitPrice    unit price excluding tax as the row holds it
     * @param taxUnitPrice unit price including tax as the row holds it (zero: derive it)
     */
    public PriceTaxTotalCalculator(boolean isBotpPush, BigDecimal unitPrice, BigDecimal taxUnitPrice, BigDecimal qty,
            BigDecimal priceTaxTotal, BigDecimal taxRate, String discountMode, BigDecimal discountRate, int precision,
            BigDecimal adjustAmt, BigDecimal discountAmt) {
        this(qty, priceTaxTotal, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.unitprice = nz(unitPrice);
        this.taxunitprice = nz(taxUnitPrice);
        this.keepUnitPrice = isBotpPush && unitprice.signum() != 0;
    }

    @Override
    public void calculate() {
        splitTaxInclusive(pricetaxtotal.subtract(adjustamt));
        fillActPrices();
        if (keepUnitPrice) {
            if (taxunitprice.signum() == 0) {
                taxunitprice = unitprice.multiply(taxFactor()).setScale(PRICE_SCALE, RoundingMode.HALF_UP);
            }
        } else {
            if (isTotalDiscount()) {
                taxunitprice = perUnit(amount.add(tax).add(discountamount));
            } else {
                taxunitprice = undiscountPrice(acttaxunitprice);
            }
            unitprice = taxunitprice.divide(taxFactor(), PRICE_SCALE, RoundingMode.HALF_UP);
        }
        if (!isTotalDiscount()) {
            fillRateDiscount();
        }
    }
}
