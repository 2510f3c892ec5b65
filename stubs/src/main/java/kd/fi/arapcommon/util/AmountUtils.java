// Stand-in for the shared AR/AP library (kd.fi.arapcommon): amount comparisons.
package kd.fi.arapcommon.util;

import java.math.BigDecimal;

public class AmountUtils {

    /** |a| <= |b|, a null counting as zero. */
    public static boolean absLessThanEquals(BigDecimal a, BigDecimal b) {
        BigDecimal x = a == null ? BigDecimal.ZERO : a.abs();
        BigDecimal y = b == null ? BigDecimal.ZERO : b.abs();
        return x.compareTo(y) <= 0;
    }
}
