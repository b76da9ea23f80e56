package com.app.sesh.pojo;

/**
 * Request body of CloudFunctions.manageUserPoke: the member poked in a group's running session.
 * Keys (CloudFunctionHelper's snake_case Gson): group_id, session_id, member_id.
 */
public class ManagePokePojo {

    private String groupId;
    private String sessionId;
    private String memberId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }
}
