package com.app.sesh.Agora;

import java.io.Serializable;

/**
 * One in-call chat message. It travels over the RTM channel as JSON made by a plain Gson
 * (utils.objToString / utils.fromString), so the JSON keys are the field names. type is "3" for a
 * chat text; other values are status notices ("joined", "left", "watching", ...). dateSent is the
 * sender's time in milliseconds. id and messageOwner are set by the receiver: a local id for the
 * chat list and the RTM user id of the sender.
 */
public class AgoraMessage implements Serializable {

    private String body;
    private String color;
    private String imageUrl;
    private String type;
    private String username;
    private long dateSent;
    private String id;
    private String messageOwner;

    public AgoraMessage() {
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMessageOwner(String messageOwner) {
        this.messageOwner = messageOwner;
    }

    @Override
    public String toString() {
        return "AgoraMessage{" +
                "body='" + body + '\'' +
                ", color='" + color + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", type='" + type + '\'' +
                ", username='" + username + '\'' +
                ", dateSent=" + dateSent +
                ", id='" + id + '\'' +
                ", messageOwner='" + messageOwner + '\'' +
                '}';
    }
}
