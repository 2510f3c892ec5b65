// Stand-in for the shared AR/AP library (kd.fi.arapcommon): a row price calculator (prices, amount, tax, discount).
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public interface IPriceCalculate {

    void calculate();

    BigDecimal getQuantity();

    BigDecimal getUnitprice();

    BigDecimal getTaxunitprice();

    BigDecimal getActunitprice();

    BigDecimal getActtaxunitprice();

    BigDecimal getTaxrate();

    BigDecimal getAmount();

    BigDecimal getTax();

    BigDecimal getPricetaxtotal();

    BigDecimal getDiscountamount();

    BigDecimal getAdjustamt();

    int getPrecision();
}
