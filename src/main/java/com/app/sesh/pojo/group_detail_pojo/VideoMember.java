package com.app.sesh.pojo.group_detail_pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One member of a group in the group detail reply (an element of VideoArray's "video_member").
 */
public class VideoMember {

    @SerializedName("member_info")
    @Expose
    private MemberInfo memberInfo;

    public MemberInfo getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(MemberInfo memberInfo) {
        this.memberInfo = memberInfo;
    }
}
