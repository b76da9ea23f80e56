/*
 * Static helpers that read the current time and turn millisecond values into display strings: a
 * day-month-year label, a 12-hour clock time, a TODAY/YESTERDAY title, a duration rounded to one
 * unit, and a duration broken into hours, minutes and seconds. getDateTitle builds its labels in
 * the same format and time zone as getGroupHistoryDate, so the two must change together or the
 * string comparisons stop matching. Apart from the log tag the class keeps no state.
 */
package com.app.sesh.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateTimeUtils {
    static String TAG = "DateTimeUtils";


    /**
     * getTimeInMillis is an absolute instant, so setting GMT does not change the value; the result
     * is simply the current epoch milliseconds.
     */
    public static long getTimeStampInUTC() {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return c.getTimeInMillis();

    }

    /**
     * Builds the current GMT date as the day number, a space, the long month name in the device's
     * default locale, a comma and the year; because the month name depends on the locale, a label
     * stored under another locale will not match in getDateTitle.
     */
    public static String getGroupHistoryDate() {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        return c.get(Calendar.DATE) + " " + c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + ", " + c.get(c.YEAR);

    }

    /**
     * Uses the device's default time zone, unlike the GMT helpers here, so the clock shown follows
     * local time.
     */
    public static String getTimeFromMilli(long l) {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        return sdf.format(l);
    }

    /**
     * Compares the argument, ignoring case, first with yesterday's label and then with today's
     * label, both built in GMT; any other string is returned unchanged.
     */
    public static String getDateTitle(String date) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        // Calendar is lenient by default, so lowering DATE by one rolls back across month and year
        // starts: day 1 becomes the last day of the previous month.
        c1.set(Calendar.DATE, c1.get(Calendar.DATE) - 1);
        String c = c1.get(Calendar.DATE) + " " + c1.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + ", " + c1.get(c1.YEAR);

        if (c.equalsIgnoreCase(date)) {
            return "YESTERDAY";
        } else if (getGroupHistoryDate().equalsIgnoreCase(date)) {
            Log.e(TAG, "getGroupHistoryDate else if:" + getGroupHistoryDate());

            return "TODAY";
        } else {
            Log.e(TAG, "getGroupHistoryDate else :" + date);

            return date;
        }

    }

    /**
     * Picks one unit by the size of diff and returns only the whole count of that unit, dropping
     * the rest: for example 5,400,000 ms (90 minutes) falls in the hour band and gives "1 hours".
     * A negative diff also takes the first branch and gives negative seconds.
     */
    public static String getTimeDifference(long start, long end) {

        long diff = end - start;

        long DAY = diff / (24 * 60 * 60 * 1000);
        long HOUR = (diff % (24 * 60 * 60 * 1000)) / (1000 * 60 * 60);
        long MINUTE = ((diff % (24 * 60 * 60 * 1000)) % (1000 * 60 * 60)) / (1000 * 60);
        long SECOND = (((diff % (24 * 60 * 60 * 1000)) % (1000 * 60 * 60)) % (1000 * 60)) / (1000);
        if (diff < (1000 * 60)) {
            return String.valueOf(SECOND) + (" sec");
        } else if (diff >= 60000 && diff < 3600000) {
            return String.valueOf(MINUTE) + (" mins");
        } else if (diff >= 3600000 && diff < 3600000 * 24) {
            return String.valueOf(HOUR) + (" hours");
        } else if (diff >= 3600000 * 24) {
            return String.valueOf(DAY) + (" days");
        }
        return null;
    }

    public static String timeToHourMinute(long start, long end) {
        long startSeconds;
        long startMinutes;
        long startHours;
        long endSeconds;
        long endMinutes;
        long endHours;
        startHours =                TimeUnit.MILLISECONDS.toHours(start);
        startMinutes =              TimeUnit.MILLISECONDS.toMinutes(start);
        startSeconds =              TimeUnit.MILLISECONDS.toSeconds(start);

        endHours =                  TimeUnit.MILLISECONDS.toHours(end);
        endMinutes =                TimeUnit.MILLISECONDS.toMinutes(end);
        endSeconds =                TimeUnit.MILLISECONDS.toSeconds(end);
        String time = "";
        // Each endpoint is cut down to whole seconds before subtracting, so start 999 ms and end
        // 1,000 ms count as one second apart.
        int diffSeconds = (int) (endSeconds - startSeconds);
        int diffhrs =(int) diffSeconds / 3600;
        // minutes left over after the full hours
        int diffmints = (int) (diffSeconds / 60) % 60;
        // For start 0 and end 3,725,000 ms, diffSeconds is 3725, so the result is "1hrs 2mins
        // 5sec". Parts equal to zero are skipped, so with no hours the string starts with a space,
        // and a zero or negative span returns an empty string.
        if(diffhrs>0){
            time += diffhrs+"hrs";
        }
        if(diffmints>0){
            time += " "+diffmints+"mins";
        }
        if(diffSeconds>0){
            // From 60 seconds upward only the seconds left over after the full minutes are printed.
            time += " "+ (diffSeconds>=60 ? (diffSeconds%60): diffSeconds)+"sec";

        }
        Log.e("time", time);

        return time;
    }



}
