/*
 * Carries the string fields of a message payload (body, group id, call, call status, image,
 * full-screen flag and text) plus an int array. Each field has a getter and setter with no checks,
 * so any field left unset stays null.
 */
package com.app.sesh.pojo;

public class DataPojo {
    private String body;
    private String group_id;
    private String call;
    private String callStatus;
    private String image;
    private String full_screen;
    private String full_screen_text;
    /**
     * The getter and setter pass this array reference straight through, so a caller that changes
     * the array's contents also changes what this object holds.
     */
    private int[] fullRingerTo;




    public int[] getFullRingerTo() {
        return fullRingerTo;
    }

    public void setFullRingerTo(int[] fullRingerTo) {
        this.fullRingerTo = fullRingerTo;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getCall() {
        return call;
    }

    public void setCall(String call) {
        this.call = call;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getFull_screen() {
        return full_screen;
    }

    public String getFull_screen_text() {
        return full_screen_text;
    }

    public void setFull_screen_text(String full_screen_text) {
        this.full_screen_text = full_screen_text;
    }

    public void setFull_screen(String full_screen) {
        this.full_screen = full_screen;
    }

    /**
     * Lists only the first five string fields, leaving out the full-screen fields and the ring
     * array; null fields print as the text null.
     */
    @Override
    public String toString() {
        return "DataPojo{" +
                "body='" + body + '\'' +
                ", group_id='" + group_id + '\'' +
                ", call='" + call + '\'' +
                ", callStatus='" + callStatus + '\'' +
                ", image='" + image + '\'' +
                '}';
    }
}
