package com.app.sesh.utils;

import java.util.Map;

/**
 * A user's record at appusers/<qbid>, written whole with setValue by the sign-up and profile
 * screens and read back with getValue(FireBaseUser.class). It is the contact record
 * (UsersDataModel: appname, name, number, image, qbid, devicetoken) plus the fields only the app
 * user node holds: email, type ("android"), date (sign-up time in ms) and groups (the user's group
 * entries, keyed by group id). Firebase keys are the property names.
 */
public class FireBaseUser extends UsersDataModel {

    private String email;
    private String type;
    private long date;
    private Map<String, Object> groups;

    public FireBaseUser() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public Map<String, Object> getGroups() {
        return groups;
    }

    public void setGroups(Map<String, Object> groups) {
        this.groups = groups;
    }
}
