/*
 * Replacement for com.github.thunder413.datetimeutils.DateTimeUtils (not served): the date checks
 * and formatting the group adapters call. Not the app's own com.app.sesh.utils.DateTimeUtils.
 */
package com.github.thunder413.datetimeutils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Days are calendar days in the device's default time zone; formatting uses the default zone and
 * locale.
 */
public class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * Whether the date falls on today's calendar day.
     */
    public static boolean isToday(Date date) {
        return isSameDay(date, Calendar.getInstance());
    }

    /**
     * Whether the date falls on the calendar day before today.
     */
    public static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, yesterday);
    }

    /**
     * The date in the given SimpleDateFormat pattern, e.g. "MMMM dd, yyyy" gives "March 05, 2021".
     */
    public static String formatWithPattern(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    private static boolean isSameDay(Date date, Calendar day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }
}
