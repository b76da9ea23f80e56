/*
 * Gson data holder for one group entry in a group-detail reply, used both for each list item and
 * for the single broadcast entry of Response. Gson fills each field from the JSON key named in its
 * @SerializedName, so renaming a Java field keeps the mapping but changing a key string breaks it.
 * All ids and dates are kept as raw strings with no parsing or checks, and any key missing from
 * the JSON leaves its field null. Accessors only read or write the field.
 */
package com.app.sesh.pojo.group_detail_pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoArray {

    @SerializedName("group_id")
    @Expose
    private String groupId;
    @SerializedName("group_name")
    @Expose
    private String groupName;
    @SerializedName("group_type")
    @Expose
    private String groupType;
    @SerializedName("group_admin_id")
    @Expose
    private String groupAdminId;
    @SerializedName("created_date")
    @Expose
    private String createdDate;
    /**
     * strdate is stored apart from createdDate exactly as received; nothing here derives one from
     * the other.
     */
    @SerializedName("strdate")
    @Expose
    private String strdate;
    @SerializedName("color_code")
    @Expose
    private String colorCode;
    @SerializedName("qbG_id")
    @Expose
    private String qbGId;
    @SerializedName("qbJ_id")
    @Expose
    private String qbJId;
    /**
     * groupLive is a boxed Integer, so it is null when the key is absent, and unboxing it into an
     * int then throws NullPointerException.
     */
    @SerializedName("groupLive")
    @Expose
    private Integer groupLive;
    /**
     * The member list stays null, not empty, when video_member is missing, so callers must check
     * it before iterating.
     */
    @SerializedName("video_member")
    @Expose
    private List<VideoMember> videoMember = null;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupAdminId() {
        return groupAdminId;
    }

    public void setGroupAdminId(String groupAdminId) {
        this.groupAdminId = groupAdminId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getStrdate() {
        return strdate;
    }

    public void setStrdate(String strdate) {
        this.strdate = strdate;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getQbGId() {
        return qbGId;
    }

    public void setQbGId(String qbGId) {
        this.qbGId = qbGId;
    }

    public String getQbJId() {
        return qbJId;
    }

    public void setQbJId(String qbJId) {
        this.qbJId = qbJId;
    }

    public Integer getGroupLive() {
        return groupLive;
    }

    public void setGroupLive(Integer groupLive) {
        this.groupLive = groupLive;
    }

    public List<VideoMember> getVideoMember() {
        return videoMember;
    }

    public void setVideoMember(List<VideoMember> videoMember) {
        this.videoMember = videoMember;
    }

}
