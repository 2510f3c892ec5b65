// Stand-in for the shared AR/AP library (kd.fi.arapcommon): emptiness test used across the AP code.
package kd.fi.arapcommon.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class EmptyUtils {

    /**
     * Null, a blank text, an empty collection, map or array, and a number equal to zero (an id of
     * 0, an amount of 0.00) count as empty.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0d;
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
