package com.app.sesh.pojo;

import java.util.Arrays;

/**
 * Request body of CloudFunctions.sendNotification (the call push to a group). It goes through
 * CloudFunctionHelper's Gson, which writes the field names in snake_case: data, gid, body,
 * session, title, uid, production, full_ringer_to.
 */
public class NotificationPojo {

    private DataPojo data;
    private String gid;
    private String body;
    private String session;
    private String title;
    private String uid;
    private boolean production;
    /**
     * The qbids of the members who get the full screen ringer.
     */
    private int[] fullRingerTo;

    public DataPojo getData() {
        return data;
    }

    public void setData(DataPojo data) {
        this.data = data;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isProduction() {
        return production;
    }

    public void setProduction(boolean production) {
        this.production = production;
    }

    public int[] getFullRingerTo() {
        return fullRingerTo;
    }

    public void setFullRingerTo(int[] fullRingerTo) {
        this.fullRingerTo = fullRingerTo;
    }

    @Override
    public String toString() {
        return "NotificationPojo{" +
                "data=" + data +
                ", gid='" + gid + '\'' +
                ", body='" + body + '\'' +
                ", session='" + session + '\'' +
                ", title='" + title + '\'' +
                ", uid='" + uid + '\'' +
                ", production=" + production +
                ", fullRingerTo=" + Arrays.toString(fullRingerTo) +
                '}';
    }
}
