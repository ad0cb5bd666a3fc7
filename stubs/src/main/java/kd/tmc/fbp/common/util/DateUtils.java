/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static Date getCurrentTime() {
        return new Date();
    }

    /** The date n days before d (null for null). */
    public static Date getLastDay(Date d, int n) {
        return getNextDay(d, -n);
    }

    /** The date n days after d (null for null). */
    public static Date getNextDay(Date d, int n) {
        if (d == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(Calendar.DAY_OF_MONTH, n);
        return cal.getTime();
    }

    public static String formatString(Date d, String pattern) {
        return d == null ? null : new SimpleDateFormat(pattern).format(d);
    }

    /** Parses text with the pattern; null for empty or unparsable text. */
    public static Date stringToDate(String s, String pattern) {
        if (EmptyUtil.isBlank(s)) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
