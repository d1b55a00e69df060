/*
 * Formats a date by pattern in Locale.US, so the output does not follow the device locale.
 */
package cn.melbenex.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
