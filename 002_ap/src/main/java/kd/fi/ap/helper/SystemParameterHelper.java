/*
 * Reads a payables app parameter per org through the shared arap helper and coerces whatever type
 * comes back to a boolean or an int. getParameterNull and getParameterInteger share one
 * conversion.
 */
package kd.fi.ap.helper;

/**
 * 应付系统参数读取：按组织读取应付应用参数并转成调用方需要的类型
 */
public class SystemParameterHelper {

    private SystemParameterHelper() {
    }

    /**
     * 布尔参数，未设置时为 false
     */
    public static boolean getParameterBoolean(long orgId, String key) {
        Object value = getParameter(orgId, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero int part counts as true, so 0.5 truncates to 0 and counts as false.
            return ((Number) value).intValue() != 0;
        }
        // After trimming, text counts as true only for "true" in any case or for "1", so "yes" is
        // false.
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    /**
     * 参数取整数：未设置为 0，布尔参数开为 1、关为 0
     */
    public static int getParameterNull(long orgId, String key) {
        return toInt(getParameter(orgId, key));
    }

    /**
     * 整数参数，未设置时为 0
     */
    public static int getParameterInteger(long orgId, String key) {
        return toInt(getParameter(orgId, key));
    }

    private static Object getParameter(long orgId, String key) {
        return kd.fi.arapcommon.helper.SystemParameterHelper.getAPAppParameter(orgId, key);
    }

    private static int toInt(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0;
        }
        if ("true".equalsIgnoreCase(text)) {
            return 1;
        }
        if ("false".equalsIgnoreCase(text)) {
            return 0;
        }
        // Other text goes through BigDecimal and is truncated, e.g. "2.7" gives 2. Non-numeric
        // text throws NumberFormatException.
        return new java.math.BigDecimal(text).intValue();
    }
}
