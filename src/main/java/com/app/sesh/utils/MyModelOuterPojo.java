/*
 * Represents one group as Gson reads it: name, id, type, creator and an online value, plus
 * members, invited and admin lists of MyDataModel. The three lists start empty, so JSON without
 * those keys yields empty lists rather than null. An explicit null in the JSON, or a null passed
 * to a setter, replaces a list with null.
 */
package com.app.sesh.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MyModelOuterPojo {
    /**
     * The JSON key members maps to data, so getData and setData work on the members list.
     */
    @SerializedName("members")
    @Expose
    private List<MyDataModel> data = new ArrayList<>();

    /**
     * The scalar fields keep capitalized JSON keys such as GroupName and CreatedBy, and these must
     * match the incoming JSON exactly.
     */
    @SerializedName("GroupName")
    @Expose
    private String GroupName;

    @SerializedName("GroupQbid")
    @Expose
    private String GroupQbid;

    @SerializedName("GroupType")
    @Expose
    private String GroupType;

    @SerializedName("CreatedBy")
    @Expose
    private String CreatedBy;

    @SerializedName("isOnline")
    @Expose
    private String isOnline;

    @SerializedName("invited")
    @Expose
    private List<MyDataModel> invited = new ArrayList<>();

    @SerializedName("admin")
    @Expose
    private List<MyDataModel> admin = new ArrayList<>();

    public String getCreatedBy() {
        return CreatedBy;
    }

    public void setCreatedBy(String createdBy) {
        CreatedBy = createdBy;
    }

    public String getGroupName() {
        return GroupName;
    }

    public void setGroupName(String groupName) {
        GroupName = groupName;
    }

    public String getGroupQbid() {
        return GroupQbid;
    }

    public void setGroupQbid(String groupQbid) {
        GroupQbid = groupQbid;
    }

    public String getGroupType() {
        return GroupType;
    }

    public void setGroupType(String groupType) {
        GroupType = groupType;
    }

    public List<MyDataModel> getData() {
        return data;
    }

    public void setData(List<MyDataModel> data) {
        this.data = data;
    }
    public String getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(String isOnline) {
        this.isOnline = isOnline;
    }

    public List<MyDataModel> getInvited() {
        return invited;
    }

    public void setInvited(List<MyDataModel> invited) {
        this.invited = invited;
    }

    public List<MyDataModel> getAdmin() {
        return admin;
    }

    public void setAdmin(List<MyDataModel> admin) {
        this.admin = admin;
    }
}
