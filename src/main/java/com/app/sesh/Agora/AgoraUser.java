package com.app.sesh.Agora;

import android.view.SurfaceView;

/**
 * A call participant or app user. The id is the user's numeric qbid as a string (it is also the
 * Agora uid of that user's video), and a user built for a video tile carries the SurfaceView that
 * renders it. Two fields hold call state rather than what their names say: twitterId holds the
 * pause state and website the mute state, each "2" (paused or muted) or "3" (not).
 * customData holds the device token.
 */
public class AgoraUser {

    private String id;
    private String name;
    private String fullName;
    private String phone;
    private String email;
    private String customData;
    private String twitterId;
    private String website;
    private SurfaceView view;

    public AgoraUser() {
    }

    /**
     * A video tile user: the uid as a string and the view that renders the video.
     */
    public AgoraUser(String id, SurfaceView view) {
        this.id = id;
        this.view = view;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public void setTwitterId(String twitterId) {
        this.twitterId = twitterId;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public SurfaceView getView() {
        return view;
    }

    @Override
    public String toString() {
        return "AgoraUser{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", fullName='" + fullName + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", customData='" + customData + '\'' +
                ", twitterId='" + twitterId + '\'' +
                ", website='" + website + '\'' +
                '}';
    }
}
