/*
 * Holds a user's app name, image, name, phone number, numeric and group ids, and device token, all
 * read and set through accessors. Equality and hashing look only at the number. Two models with
 * the same number therefore count as one in sets and map keys, whatever their other fields hold.
 */
package com.app.sesh.utils;

public class UsersDataModel {

    private String appname;
    private String image;
    private String name;
    private String number;
    private int  qbid;
    private String groupQbid;
    private String devicetoken;

    public UsersDataModel() {
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getGroupQbid() {
        return groupQbid;
    }

    public void setGroupQbid(String groupQbid) {
        this.groupQbid = groupQbid;
    }



    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getQbid() {
        return qbid;
    }

    public void setQbid(int qbid) {
        this.qbid = qbid;
    }

    public String getDevicetoken() {
        return devicetoken;
    }

    public void setDevicetoken(String devicetoken) {
        this.devicetoken = devicetoken;
    }


    /**
     * Uses the number's hash, which matches equals. A null number throws NullPointerException, so
     * set the number before hashing.
     */
    @Override
    public int hashCode() {
        System.out.println("In hashcode");
        int result = 0;
        // Implement the hashCode as you like but ensure that equal values produce the same hasCode
        result += this.number.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        System.out.println("In equals");

        if (obj instanceof UsersDataModel) {
            // Compares the other model's number against this one's, so the other model's number
            // must not be null.
            return ((UsersDataModel) obj).number.equals(this.number);
        } else {
            return false;
        }
    }
}
