/*
 * Carries one user's status record: id, name, online status, listener role, function name and
 * time. All are strings, set by one constructor and read through getters.
 */
package com.app.sesh.model;

import java.io.Serializable;

public class FirebaseStatusModel implements Serializable {

    public String userName;
    public String onlineStatus;
    public String listnerRole;
    public String time;
    public String functionName;
    public String userID;

    /**
     * Argument order differs from field order: userID comes first and functionName comes before
     * time, so swapping those two string arguments still compiles but stores each value in the
     * other field.
     */
    public FirebaseStatusModel(String userID,String userName, String onlineStatus, String listnerRole, String functionName, String time) {
        this.userID = userID;
        this.userName = userName;
        this.onlineStatus = onlineStatus;
        this.listnerRole = listnerRole;
        this.time = time;
        this.functionName = functionName;
    }

    public String getUserID() {
        return userID;
    }

    public String getOnlineStatus() {
        return onlineStatus;
    }

    public String getListnerRole() {
        return listnerRole;
    }

    public String getTime() {
        return time;
    }

    public String getUserName() {
        return userName;
    }

    public String getFunctionName() {
        return functionName;
    }
}
