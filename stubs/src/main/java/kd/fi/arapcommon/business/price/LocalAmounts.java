// Stand-in for the shared AR/AP library (kd.fi.arapcommon): converts foreign amounts into the local currency
// by the exchange rate and the quotation ("0" direct: amount x rate, "1" indirect: amount / rate).
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class LocalAmounts {

    private LocalAmounts() {
    }

    static BigDecimal toLocal(BigDecimal amount, BigDecimal rate, String quotation, int localPrecision) {
        if (amount == null) {
            return BigDecimal.ZERO.setScale(localPrecision);
        }
        BigDecimal r = rate == null ? BigDecimal.ONE : rate;
        if ("1".equals(quotation)) {
            if (r.signum() == 0) {
                return BigDecimal.ZERO.setScale(localPrecision);
            }
            return amount.divide(r, localPrecision, RoundingMode.HALF_UP);
        }
        return amount.multiply(r).setScale(localPrecision, RoundingMode.HALF_UP);
    }
}
