// Stand-in for the host platform (kd.bos): text helpers.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static String join(Object[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            if (items[i] != null) {
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }

    public static String substring(String s, int start) {
        return substring(s, start, s == null ? 0 : s.length());
    }

    /** Like String.substring, but negative positions count from the end and out-of-range ones are clipped. */
    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int len = s.length();
        start = start < 0 ? Math.max(0, len + start) : Math.min(start, len);
        end = end < 0 ? Math.max(0, len + end) : Math.min(end, len);
        return start >= end ? "" : s.substring(start, end);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
