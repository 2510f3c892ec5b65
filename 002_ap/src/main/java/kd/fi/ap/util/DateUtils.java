/*
 * Date helpers for payables: formatting, stepping back by days and the month start are handed to
 * the common date utility, while the month end is computed here with a Calendar.
 */
package kd.fi.ap.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 应付日期工具：格式化、前推天数、月初沿用 kd.fi.arapcommon.util.DateUtils，另提供月末日期
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 按格式输出日期文本，日期为空时返回空串
     */
    public static String formatString(Date date, String format) {
        return kd.fi.arapcommon.util.DateUtils.formatString(date, format);
    }

    /**
     * 日期往前推 days 天（取前一天即 days 为 1）
     */
    public static Date getLastDay(Date date, int days) {
        return kd.fi.arapcommon.util.DateUtils.getLastDay(date, days);
    }

    /**
     * 所在月的月初日期（0 点）
     */
    public static Date getMinMonthDate(Date date) {
        return kd.fi.arapcommon.util.DateUtils.getMinMonthDate(date);
    }

    /**
     * 所在月的月末日期（0 点）
     */
    public static Date getMaxMonthDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(kd.fi.arapcommon.util.DateUtils.getDataFormat(date, true));
        // getActualMaximum follows the month's real length, so a February date in a leap year
        // lands on the 29th and an April date lands on the 30th.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }
}
