package com.app.sesh.model;

import com.google.firebase.database.Exclude;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One entry under history/&lt;groupId&gt;/&lt;date&gt;/. The keys are the ones the history writers
 * use. Type "1" is a group event (GroupHistoryUtils): message, doneBy, numbers (the phone numbers
 * it concerns) and timestamp. Type "2" is a sesh (the call screens): startTime, endTime,
 * messagesCount, timestamp and members (member id to {member id: member id}).
 * <p>
 * key, node, date and dateTime are filled in by the screen that reads the entry (the entry's key,
 * its date node, the date shown and the timestamp as a Date); they are marked @Exclude, so they
 * are neither stored nor read back.
 */
public class HistoryData {

    private String type;
    private String message;
    private String doneBy;
    private List<String> numbers;
    private long timestamp;
    private long startTime;
    private long endTime;
    private long messagesCount;
    private Map<String, Object> members;

    private String key;
    private String node;
    private String date;
    private Date dateTime;

    public HistoryData() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDoneBy() {
        return doneBy;
    }

    public void setDoneBy(String doneBy) {
        this.doneBy = doneBy;
    }

    public List<String> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<String> numbers) {
        this.numbers = numbers;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getMessagesCount() {
        return messagesCount;
    }

    public void setMessagesCount(long messagesCount) {
        this.messagesCount = messagesCount;
    }

    public Map<String, Object> getMembers() {
        return members;
    }

    public void setMembers(Map<String, Object> members) {
        this.members = members;
    }

    @Exclude
    public String getKey() {
        return key;
    }

    @Exclude
    public void setKey(String key) {
        this.key = key;
    }

    @Exclude
    public String getNode() {
        return node;
    }

    @Exclude
    public void setNode(String node) {
        this.node = node;
    }

    @Exclude
    public String getDate() {
        return date;
    }

    @Exclude
    public void setDate(String date) {
        this.date = date;
    }

    @Exclude
    public Date getDateTime() {
        return dateTime;
    }

    @Exclude
    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }
}
