/*
 * Serializable model of a group record with Gson field-name mappings, holding the group's
 * descriptive fields, member collections and two epoch-millisecond timestamps. Identity rests on
 * GroupQbid alone: equals and hashCode use only that id, so two records with the same id count as
 * one in hash sets and as hash-map keys. The display helpers read lastModified and render it as a
 * clock time, a relative label or a Timestamp, while getComparableDate turns date into a Date.
 */
package com.app.sesh.utils;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FirebaseGroup implements Serializable {
    @Expose
    @SerializedName("CreatedBy")
    private String CreatedBy;

    /**
     * Read as epoch milliseconds by getComparableDate.
     */
    @Expose
    @SerializedName("date")
    private long date;

    @SerializedName("GroupName")
    private String GroupName;
    @Expose
    @SerializedName("GroupQbid")
    private String GroupQbid;
    /**
     * GroupType and isOnline start as "x" when an object is built through the constructor; a value
     * that is set or deserialized replaces it.
     */
    @Expose
    @SerializedName("GroupType")
    private String GroupType = "x";
    @Expose
    @SerializedName("isOnline")
    private String isOnline = "x";
    /**
     * members and invitedmembers start as empty HashMaps, so their getters return non-null maps
     * unless a setter or the JSON supplies null.
     */
    @Expose
    @SerializedName("members")
    private Map<String, MyDataModel> members = new HashMap<>();
    /**
     * users has no initializer, so getUsers returns null until it is set.
     */
    @Expose
    @SerializedName("users")
    private List<MyDataModel> users;

    @Expose
    @SerializedName("colorCode")
    private String colorCode;

    /**
     * Epoch milliseconds read by getTime, getRelativeTime and getTimeStamp.
     */
    @Expose
    @SerializedName("lastModified")
    private long lastModified;

    @Expose
    @SerializedName("invitedmembers")
    private Map<String, MyDataModel> invitedmembers = new HashMap<>();

    @Expose
    @SerializedName("sessionId")
    private String sessionId;


    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getCreatedBy() {
        return CreatedBy;
    }

    public void setCreatedBy(String createdBy) {
        CreatedBy = createdBy;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getGroupName() {
        return GroupName;
    }

    public void setGroupName(String groupName) {
        GroupName = groupName;
    }

    public String getGroupQbid() {
        return GroupQbid;
    }

    public void setGroupQbid(String groupQbid) {
        GroupQbid = groupQbid;
    }

    public String getGroupType() {
        return GroupType;
    }

    public void setGroupType(String groupType) {
        GroupType = groupType;
    }

    public Map<String, MyDataModel> getMembers() {
        return members;
    }

    public void setMembers(Map<String, MyDataModel> members) {
        this.members = members;
    }

    public String getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(String isOnline) {
        this.isOnline = isOnline;
    }

    public List<MyDataModel> getUsers() {
        return users;
    }

    public void setUsers(List<MyDataModel> users) {
        this.users = users;
    }

    /**
     * Interprets date as epoch milliseconds in the default time zone; a value of 0 gives the epoch
     * start.
     */
    public Date getComparableDate() {
        long unixSeconds = getDate();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(unixSeconds);
        Date date = cal.getTime();
        return date;
    }

    /**
     * Removes whole days and shows the remaining time as hours and minutes: for 90,000,000 ms (25
     * hours), 86,400,000 is subtracted, leaving 3,600,000, which gives "1 : 0".
     */
    private String timeToHourMinute(long time) {
        long minutes;
        long hours;
        hours = TimeUnit.MILLISECONDS.toHours(time);
        minutes = TimeUnit.MILLISECONDS.toMinutes(time);

        // drop the whole days, keep the time of day
        time -= (int) (time / 86400000L) * 86400000;
        hours = (int) (time / (3600 * 1000));
        minutes = (int) (time - 3600000 * (int) hours) / 60000;
        String st = hours + " : " + minutes;
        Log.e("time", st);

        return st;
    }

    /**
     * Formats lastModified as a 12-hour clock time with an AM/PM marker, using the device locale
     * and default time zone; any exception returns an empty string.
     */
    public String getTime() {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(getLastModified());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
            return simpleDateFormat.format(calendar.getTime());
        } catch (Exception e) {
            Log.e("Time parse exception", e.toString());
            return "";
        }
    }

    /**
     * Shows the time of day when lastModified falls on today's date, "Yesterday" for the previous
     * date, and d/M/yyyy otherwise. A different year always gives the date form. Across a month
     * boundary the month check always forces the date
     * form.
     */
    public String getRelativeTime() {
        try {
            // Both calendars use the default time zone, so the day, month and year being compared
            // are local calendar fields.
            Calendar recentCalendar = Calendar.getInstance(Locale.getDefault());
            recentCalendar.setTime(new Date());
            int recentYear = recentCalendar.get(Calendar.YEAR);
            int recentMonth = recentCalendar.get(Calendar.MONTH);
            int recentDate = recentCalendar.get(Calendar.DATE);

            Calendar oldCalendar = Calendar.getInstance(Locale.getDefault());
            oldCalendar.setTimeInMillis(getLastModified());
            int oldYear = oldCalendar.get(Calendar.YEAR);
            int oldMonth = oldCalendar.get(Calendar.MONTH);
            int oldDate = oldCalendar.get(Calendar.DATE);

            Log.e("timelog1", "Old Time: " + String.valueOf(oldYear) + ", " + String.valueOf(oldMonth) + ", " + String.valueOf(oldDate));
            Log.e("timelog1", String.valueOf(oldCalendar.get(Calendar.AM_PM)) + ", " + String.valueOf(oldCalendar.get(Calendar.HOUR)) + ", " + String.valueOf(oldCalendar.get(Calendar.MINUTE)));
            Log.e("timelog1", "Now Time: " + String.valueOf(recentYear) + ", " + String.valueOf(recentMonth) + ", " + String.valueOf(recentDate));
            Log.e("timelog1", String.valueOf(recentCalendar.get(Calendar.HOUR)) + ", " + String.valueOf(recentCalendar.get(Calendar.MINUTE)) + ", " + String.valueOf(recentCalendar.get(Calendar.AM_PM)));

            String time = "";
            // Only the day-of-month fields are subtracted, so month and year must also match for
            // the short forms: within one month an old day of 14 against today's 16 gives 2 and
            // the date form, while 15 gives Yesterday.
            if (recentDate - oldDate > 1 || recentMonth - oldMonth != 0 || recentYear - oldYear != 0) {
                // Calendar.MONTH counts from zero, hence the +1 for display.
                time = String.valueOf(oldDate) + "/" + String.valueOf(oldMonth + 1) + "/" + String.valueOf(oldYear);
            } else {
                int difference = recentDate - oldDate;
                if (difference == 0) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
                    time = simpleDateFormat.format(oldCalendar.getTime());
                } else {
                    time = "Yesterday";
                }
            }

            Log.e("timelog1", "Setting Time for " + getGroupName() + ": " + time);
            return time;
        } catch (Exception e) {
            Log.e("Time parse exception", e.toString());
            return "";
        }
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Requires a non-null GroupQbid on this object, or equals and hashCode throw
     * NullPointerException; hashCode uses the same id so it stays consistent with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FirebaseGroup)) return false;
        if (o == null) return false;
        if (o == this) return true;
        FirebaseGroup other = (FirebaseGroup) o;
        return this.getGroupQbid().equals(other.getGroupQbid());
    }

    @Override
    public int hashCode() {
        return this.getGroupQbid().hashCode();
    }

    public Map<String, MyDataModel> getInvitedmembers() {
        return invitedmembers;
    }

    public void setInvitedmembers(Map<String, MyDataModel> invitedmembers) {
        this.invitedmembers = invitedmembers;
    }

    /**
     * Builds a new java.sql.Timestamp from lastModified on every call.
     */
    public Timestamp getTimeStamp() {
        return new Timestamp(this.lastModified);
    }

    @Override
    public String toString() {
        return "FirebaseGroup{" +
                "CreatedBy='" + CreatedBy + '\'' +
                ", date=" + date +
                ", GroupName='" + GroupName + '\'' +
                ", GroupQbid='" + GroupQbid + '\'' +
                ", GroupType='" + GroupType + '\'' +
                ", isOnline='" + isOnline + '\'' +
                ", members=" + members +
                ", users=" + users +
                ", colorCode='" + colorCode + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", invitedmembers=" + invitedmembers +
                '}';
    }
}
