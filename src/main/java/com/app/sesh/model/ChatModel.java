package com.app.sesh.model;

/**
 * One row of the in-call chat list, built from a received AgoraMessage: the name shown, the
 * formatted date, the message type code ("3" for a chat text), the body, the sender's image URL
 * and the colour code for the row.
 */
public class ChatModel {

    private String name;
    private String date;
    private String code;
    private String message;
    private String imageurl;
    private String colorcode;

    public ChatModel(String name, String date, String code, String message, String imageurl, String colorcode) {
        this.name = name;
        this.date = date;
        this.code = code;
        this.message = message;
        this.imageurl = imageurl;
        this.colorcode = colorcode;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getImageurl() {
        return imageurl;
    }

    public String getColorcode() {
        return colorcode;
    }

    @Override
    public String toString() {
        return "ChatModel{" +
                "name='" + name + '\'' +
                ", date='" + date + '\'' +
                ", code='" + code + '\'' +
                ", message='" + message + '\'' +
                ", imageurl='" + imageurl + '\'' +
                ", colorcode='" + colorcode + '\'' +
                '}';
    }
}
