/*
 * Compares dates by calendar day, and formats dates or times in the device's chosen format for a
 * given time zone.
 */
package app.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date checks and the device's date and time formats.
 */
public final class DateUtils {
    private DateUtils() {
    }

    /**
     * Calendar.getInstance uses the default time zone, so the day is judged there, not in the zone
     * that the format methods take.
     */
    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone zone) {
        return format(android.text.format.DateFormat.getTimeFormat(context), date, zone);
    }

    public static String formatDate(Context context, Date date, TimeZone zone) {
        return format(android.text.format.DateFormat.getDateFormat(context), date, zone);
    }

    private static String format(DateFormat format, Date date, TimeZone zone) {
        format.setTimeZone(zone);
        return format.format(date);
    }
}
