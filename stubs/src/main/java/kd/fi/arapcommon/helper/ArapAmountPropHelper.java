// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the old value of an amount field as a number (empty counts as zero).
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;

public class ArapAmountPropHelper {

    public static Object handleAmountOldValue(Object oldValue) {
        return ArApHelper.getBigDecimal(oldValue);
    }
}
