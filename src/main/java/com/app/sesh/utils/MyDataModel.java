/*
 * Holds one user or contact record. Gson maps it to JSON keys through its annotations, and
 * Firebase's getValue can also build it through the public no-argument constructor. getName
 * supplies a display name with fallbacks and compareTo sorts by that name. equals and hashCode
 * identify a record by its number alone, so ordering and equality use different fields.
 */
package com.app.sesh.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MyDataModel implements Serializable, Comparable<MyDataModel> {

    public MyDataModel() {
    }


    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("isMuted")
    @Expose
    private String isMuted;

    @SerializedName("isPaused")
    @Expose
    private String isPaused;

    @SerializedName("appname")
    @Expose
    private String appname;

    /**
     * Stored under the JSON key addedby rather than the field name.
     */
    @SerializedName("addedby")
    @Expose
    private String addedByName;

    @SerializedName("date")
    @Expose
    private long date;

    @SerializedName("qbid")
    @Expose
    private int qbid;

    /**
     * Defaults to "3". A deserialized record keeps that value when the key is absent, because Gson
     * and Firebase start from the no-argument constructor.
     */
    @SerializedName("isOnline")
    @Expose
    private String isOnline="3";

    @SerializedName("devicetoken")
    @Expose
    private String devicetoken;

    /**
     * Serialized under the key getIsAdmin; it is read through getIsAdmin() and written through
     * setIsAdmin().
     */
    @SerializedName("getIsAdmin")
    @Expose
    private boolean isAdmin;

    @SerializedName("colorCode")
    @Expose
    private String colorCode;

    @SerializedName("rawContactId")
    @Expose
    private String rawContactId;

    @SerializedName("isSelected")
    @Expose
    private boolean isSelected;

    private boolean isPokeEnable;


    /*   for use to check registered or not*/
    public long getIsRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(long isRegistered) {
        this.isRegistered = isRegistered;
    }

    @SerializedName("isRegistered")
    @Expose
    private long isRegistered;


    public boolean isPokeEnable() {
        return isPokeEnable;
    }

    public void setPokeEnable(boolean pokeEnable) {
        isPokeEnable = pokeEnable;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("image")
    @Expose
    private String image;

    @SerializedName("phone")
    @Expose
    private String phone;

    @SerializedName("number")
    @Expose
    private String number;


    /**
     * The int regis is widened into the long isRegistered. Fields not passed here, such as
     * isOnline, keep their defaults.
     */
    public MyDataModel(int id, int qbid, String name, String image, String number, String devicetoken,int regis,String isMute,String isPaused) {
        this.qbid = id;
        this.qbid = qbid;
        this.name = name;
        this.image = image;
        this.number = number;
        this.devicetoken=devicetoken;
        this.isRegistered=regis;
        this.isMuted=isMute;
        this.isPaused=isPaused;

    }
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean selected) {
        isSelected = selected;
    }

    public String getIsMuted() {
        return isMuted;
    }

    public void setIsMuted(String isMuted) {
        this.isMuted = isMuted;
    }

    public String getIsPaused() {
        return isPaused;
    }

    public void setIsPaused(String isPaused) {
        this.isPaused = isPaused;
    }

    public int getQbid() {
        return qbid;
    }

    public void setQbid(int qbid) {
        this.qbid = qbid;
    }

    public String getName() {
        // Falls back in order from name to appname to "User", treating null and "" alike. For
        // example, name "" with appname "abc" gives "abc", and both empty gives "User".
        return  (TextUtils.isEmpty(name))? ((TextUtils.isEmpty(appname))?("User"):appname):name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(String isOnline) {
        this.isOnline = isOnline;
    }

    /**
     * Reads the same devicetoken field as getDevicetoken; setToken likewise writes that field.
     */
    public String getToken() {
        return devicetoken;
    }

    public void setToken(String isOnline) {
        this.devicetoken = isOnline;
    }

    public String getAddedByName() {
        return addedByName;
    }

    public void setAddedByName(String addedByName) {
        this.addedByName = addedByName;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public int compareTo(@NonNull MyDataModel myDataModel) {
        // Case-sensitive String ordering on the fallback names. "User" sorts before "abc" because
        // 'U' (85) is less than 'a' (97).
        return this.getName().compareTo(myDataModel.getName());
    }
    public void setIsAdmin(boolean isAdmin){
        this.isAdmin=isAdmin;
    }


    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getRawContactId() {
        return rawContactId;
    }

    public void setRawContactId(String rawContactId) {
        this.rawContactId = rawContactId;
    }

    @Override
    public boolean equals(Object obj) {

        // instanceof is false for null, so a null obj already returns false here.
        if (!(obj instanceof MyDataModel))
            return false;
        if (obj == null)
            return false;
        if (obj == this)
            return true;

        // Precondition: this record's number must be non-null. Records with the same number are
        // equal whatever their names or ids, which is what list.contains and HashSet duplicate
        // removal rely on.
        return this.getNumber().equals(((MyDataModel) obj).getNumber());

    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal records land in the same hash
        // bucket; number must be non-null here too.
        return this.getNumber().hashCode();
    }


    @Override
    public String toString() {
        // Ends with a newline, so printing a list of records shows one per line.
        return "MyDataModel{" +
                "name='" + name + '\'' +
                ", isMuted='" + isMuted + '\'' +
                ", isPaused='" + isPaused + '\'' +
                ", appname='" + appname + '\'' +
                ", addedByName='" + addedByName + '\'' +
                ", date=" + date +
                ", qbid='" + qbid + '\'' +
                ", isOnline='" + isOnline + '\'' +
                ", devicetoken='" + devicetoken + '\'' +
                ", getIsAdmin=" + isAdmin +
                ", colorCode='" + colorCode + '\'' +
                ", rawContactId='" + rawContactId + '\'' +
                ", isRegistered=" + isRegistered +
                ", email='" + email + '\'' +
                ", image='" + image + '\'' +
                ", phone='" + phone + '\'' +
                ", number='" + number + '\'' +
                ", isSelected=" + isSelected +
                '}'+'\n';
    }

    public String getDevicetoken() {
        return devicetoken;
    }

    public void setDevicetoken(String devicetoken) {
        this.devicetoken = devicetoken;
    }

    public boolean getIsAdmin() {
        return isAdmin;
    }

    /**
     * A second accessor pair for isSelected, equivalent to getIsSelected and setIsSelected.
     */
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
