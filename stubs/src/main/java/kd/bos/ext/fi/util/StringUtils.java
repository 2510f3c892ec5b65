// Stand-in for the host platform's finance extension (kd.bos.ext.fi): string checks.
package kd.bos.ext.fi.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
