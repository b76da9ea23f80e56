/*
 * Gson holder for a JSON object's users array of MyDataModel records; the list stays null until it
 * is deserialized or set.
 */
package com.app.sesh.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupMembers {


    @SerializedName("users")
    @Expose
    private List<MyDataModel> users = null;

    public List<MyDataModel> getUsers() {
        return users;
    }

    public void setUsers(List<MyDataModel> users) {
        this.users = users;
    }


}
