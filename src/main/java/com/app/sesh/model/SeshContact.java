/*
 * Maps one contact JSON object to a phone number, an app name and a qbid through Gson field names,
 * with a setter for each value and a toString that prints all three in quotes.
 */
package com.app.sesh.model;

import com.google.gson.annotations.SerializedName;

public class SeshContact {

    /**
     * The JSON key is num while the Java field is number.
     */
    @SerializedName("num")
    private String number;

    @SerializedName("appname")
    private String appname;

    @SerializedName("qbid")
    private String qbid;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getQbid() {
        return qbid;
    }

    public void setQbid(String qbid) {
        this.qbid = qbid;
    }

    @Override
    public String toString() {
        return "SeshContact{" +
                "number='" + number + '\'' +
                ", appname='" + appname + '\'' +
                ", qbid='" + qbid + '\'' +
                '}';
    }
}
