package com.app.sesh.pojo.group_detail_pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A group member's details in the group detail reply: the member's qbid (a numeric string), the
 * live state (1 or 2 while in a sesh; boxed, so a missing key reads as null) and the image URL.
 */
public class MemberInfo {

    @SerializedName("qb_id")
    @Expose
    private String qbId;
    @SerializedName("member_live")
    @Expose
    private Integer memberLive;
    @SerializedName("image")
    @Expose
    private String image;

    public String getQbId() {
        return qbId;
    }

    public void setQbId(String qbId) {
        this.qbId = qbId;
    }

    public Integer getMemberLive() {
        return memberLive;
    }

    public void setMemberLive(Integer memberLive) {
        this.memberLive = memberLive;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
