/*
 * Describes a group for Gson: date, group name, group type, badge and gqbid. All are kept as
 * strings under the JSON keys given in the annotations and reached through plain getters and
 * setters.
 */
package com.app.sesh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserGroupModel {
    @Expose
    @SerializedName("date")
    private String date;

    @Expose
    @SerializedName("groupname")
    private String groupname;
    /**
     * The key GroupType starts with a capital letter, unlike its neighbours, so JSON must use
     * exactly that spelling to fill this field.
     */
    @Expose
    @SerializedName("GroupType")
    private String GroupType;
    @Expose
    @SerializedName("badge")
    private String badge;
    @Expose
    @SerializedName("gqbid")
    private String gqbid;

    public String getGroupType() {
        return GroupType;
    }

    public void setGroupType(String groupType) {
        GroupType = groupType;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getGqbid() {
        return gqbid;
    }

    public void setGqbid(String gqbid) {
        this.gqbid = gqbid;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }
}
