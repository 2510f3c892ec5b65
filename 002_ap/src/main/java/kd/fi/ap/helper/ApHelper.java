/*
 * Holds static text checks for payables, and the private constructor blocks instances.
 */
package kd.fi.ap.helper;

/**
 * 应付通用判断
 */
public class ApHelper {

    private ApHelper() {
    }

    /**
     * 为 null、空串或只含空白时为空
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
