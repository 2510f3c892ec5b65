// Stand-in for the shared AR/AP library (kd.fi.arapcommon): base of the row price calculators. It holds the
// row values (quantity, tax rate in percent, discount mode and rate, amount precision, adjust amount, discount
// amount) and the results; each subclass starts from the value the user entered (unit price, tax unit price,
// amount or price-tax total) and derives the rest. The price-tax total is amount + tax + adjust amount.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class AbstractPriceCalculator implements IPriceCalculate {

    protected static final int PRICE_SCALE = 10;
    protected static final BigDecimal HUNDRED = new BigDecimal(100);

    protected BigDecimal quantity;
    protected BigDecimal unitprice = BigDecimal.ZERO;
    protected BigDecimal taxunitprice = BigDecimal.ZERO;
    protected BigDecimal actunitprice = BigDecimal.ZERO;
    protected BigDecimal acttaxunitprice = BigDecimal.ZERO;
    protected BigDecimal taxrate;
    protected String discountmode;
    protected BigDecimal discountrate;
    protected int precision;
    protected BigDecimal adjustamt;
    protected BigDecimal discountamount;
    protected BigDecimal amount = BigDecimal.ZERO;
    protected BigDecimal tax = BigDecimal.ZERO;
    protected BigDecimal pricetaxtotal = BigDecimal.ZERO;

    protected AbstractPriceCalculator(BigDecimal quantity, BigDecimal taxrate, String discountmode, BigDecimal discountrate,
            int precision, BigDecimal adjustamt, BigDecimal discountamount) {
        this.quantity = nz(quantity);
        this.taxrate = nz(taxrate);
        this.discountmode = discountmode;
        this.discountrate = nz(discountrate);
        this.precision = precision;
        this.adjustamt = nz(adjustamt);
        this.discountamount = nz(discountamount);
    }

    protected static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    protected BigDecimal round(BigDecimal v) {
        return v.setScale(precision, RoundingMode.HALF_UP);
    }

    /** 1 + tax rate / 100. */
    protected BigDecimal taxFactor() {
        return BigDecimal.ONE.add(taxrate.divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP));
    }

    protected BigDecimal perUnit(BigDecimal total) {
        if (quantity.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return total.divide(quantity, PRICE_SCALE, RoundingMode.HALF_UP);
    }

    /** Discounted price from a list price by the discount mode (PERCENT, PERUNIT); TOTAL and NULL keep it. */
    protected BigDecimal discountPrice(BigDecimal price) {
        if ("PERCENT".equals(discountmode)) {
            return price.multiply(BigDecimal.ONE.subtract(discountrate.divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP)))
                    .setScale(PRICE_SCALE, RoundingMode.HALF_UP);
        }
        if ("PERUNIT".equals(discountmode)) {
            return price.subtract(discountrate);
        }
        return price;
    }

    /** List price from a discounted price (the inverse of discountPrice). */
    protected BigDecimal undiscountPrice(BigDecimal actPrice) {
        if ("PERCENT".equals(discountmode)) {
            BigDecimal f = BigDecimal.ONE.subtract(discountrate.divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP));
            return f.signum() == 0 ? actPrice : actPrice.divide(f, PRICE_SCALE, RoundingMode.HALF_UP);
        }
        if ("PERUNIT".equals(discountmode)) {
            return actPrice.add(discountrate);
        }
        return actPrice;
    }

    protected boolean hasRateDiscount() {
        return ("PERCENT".equals(discountmode) || "PERUNIT".equals(discountmode)) && discountrate.signum() != 0;
    }

    /** Discount (tax inclusive) as the difference between list total and actual total. */
    protected void fillRateDiscount() {
        if (hasRateDiscount()) {
            discountamount = round(quantity.multiply(taxunitprice)).subtract(amount.add(tax));
        } else {
            discountamount = BigDecimal.ZERO;
        }
    }

    protected boolean isTotalDiscount() {
        return "TOTAL".equals(discountmode);
    }

    /** Fills amount, tax and total from the tax-inclusive base total (total without adjust amount). */
    protected void splitTaxInclusive(BigDecimal baseTotal) {
        BigDecimal total = round(baseTotal);
        this.amount = round(total.divide(taxFactor(), PRICE_SCALE, RoundingMode.HALF_UP));
        this.tax = total.subtract(amount);
        this.pricetaxtotal = total.add(adjustamt);
    }

    /** Fills tax and total from the amount excluding tax. */
    protected void addTax(BigDecimal baseAmount) {
        this.amount = round(baseAmount);
        this.tax = round(amount.multiply(taxrate).divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP));
        this.pricetaxtotal = amount.add(tax).add(adjustamt);
    }

    /** Derives the actual (discounted) prices from amount and tax, and the discount amount (tax inclusive). */
    protected void fillActPrices() {
        this.actunitprice = perUnit(amount);
        this.acttaxunitprice = perUnit(amount.add(tax));
    }

    public abstract void calculate();

    public BigDecimal getQuantity() {
        return quantity;
    }

    public BigDecimal getUnitprice() {
        return unitprice;
    }

    public BigDecimal getTaxunitprice() {
        return taxunitprice;
    }

    public BigDecimal getActunitprice() {
        return actunitprice;
    }

    public BigDecimal getActtaxunitprice() {
        return acttaxunitprice;
    }

    public BigDecimal getTaxrate() {
        return taxrate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = nz(amount);
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = nz(tax);
    }

    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    public void setPricetaxtotal(BigDecimal pricetaxtotal) {
        this.pricetaxtotal = nz(pricetaxtotal);
    }

    public BigDecimal getDiscountamount() {
        return discountamount;
    }

    public BigDecimal getAdjustamt() {
        return adjustamt;
    }

    public int getPrecision() {
        return precision;
    }
}
