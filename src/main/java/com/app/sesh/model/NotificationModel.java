/*
 * Describes one notification whose annotated fields map to JSON keys through Gson, while
 * notificationId alone decides identity for equals and hashCode. getTime turns the
 * epoch-millisecond timestamp into display text relative to the current clock, and toString builds
 * on it, so printing an object also formats and logs its time.
 */
package com.app.sesh.model;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NotificationModel {
    @Expose
    @SerializedName("status")
    private String status;
    private String notificationId;
    @Expose
    @SerializedName("doneBy")
    private String doneBy;
    @Expose
    @SerializedName("timestamp")
    private long timestamp;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("groupName")
    private String groupName;
    @Expose
    @SerializedName("message")
    private String message;

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDoneBy() {
        return doneBy;
    }

    public void setDoneBy(String doneBy) {
        this.doneBy = doneBy;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Builds a new java.sql.Timestamp from the millisecond value on each call; changing the
     * returned object leaves this model untouched.
     */
    public Timestamp getTimeStamp() {
        Timestamp timestamp1 = new Timestamp(timestamp);
        return timestamp1;
    }

    /**
     * Compares today's calendar fields with the timestamp's, both in the default time zone: the
     * same day gives a clock time, one day back in the same month and year gives Yesterday, and
     * anything else gives day/month/year. For example, when today is day 13, a timestamp from day
     * 12 of that month returns Yesterday, and one from day 8 returns the numeric date.
     */
    public String getTime() {
        String dateTimeString = "";
        try {
            Calendar calendar2 = Calendar.getInstance(Locale.getDefault());
            calendar2.setTime(new Date());
            int year2 = calendar2.get(Calendar.YEAR);
            int month2 = calendar2.get(Calendar.MONTH);
            int day2 = calendar2.get(Calendar.DAY_OF_MONTH);

            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTimeInMillis(getTimestamp());

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // Day, month and year are compared. A date ahead of now gives a negative difference
            // that takes the today or yesterday branch.
            if ((year2 != year || day2 - day > 1 || (month2 - month) != 0)) {
                // Calendar.MONTH counts from zero, hence month + 1; parts are not zero-padded, so
                // day 5 of month index 2 prints as 5/3/ followed by the year.
                dateTimeString = String.valueOf(day) + "/" + String.valueOf(month + 1) + "/" + String.valueOf(year);
            } else {
                if (day2 - day == 0) {
                    // Twelve-hour clock with an AM/PM marker, so 14:05 prints as 02:05 followed by
                    // the locale's PM text.
                    SimpleDateFormat sd = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
                    dateTimeString = sd.format(calendar.getTime());
                } else {
                    dateTimeString = "Yesterday";
                }
            }

            Log.e("NotificationTime", "Setting Time for : " + dateTimeString);
        } catch (Exception ex) {
            // On any exception the method returns the empty string it started with.
            Log.e("Time parse exception", ex.toString());
        }
        return dateTimeString;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof NotificationModel)) return false;
        // Equality rests on notificationId alone; an unset id on the other object never matches.
        // hashCode is derived from the same id.
        String otherId = ((NotificationModel) obj).getNotificationId();
        if (otherId != null && otherId.equals(this.notificationId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null id hashes to 0; objects that are equal share a non-null id, so their hashes match as
     * equals requires.
     */
    @Override
    public int hashCode() {
        return notificationId == null ? 0 : notificationId.hashCode();
    }

    @Override
    public String toString() {
        // Calls getTime, so each toString also writes a log line and depends on the current date.
        return getMessage() + " " + getNotificationId() + " " + getTime();
    }
}
