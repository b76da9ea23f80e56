package com.app.sesh.pojo;

/**
 * Request body of CloudFunctions.deleteGroup: the group to delete and the member asking for it.
 * Keys (CloudFunctionHelper's snake_case Gson): group_id, requester_id.
 */
public class DeleteGroupPojo {

    private String groupId;
    private String requesterId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getRequesterId() {
        return requesterId;
    }

    public void setRequesterId(String requesterId) {
        this.requesterId = requesterId;
    }

    @Override
    public String toString() {
        return "DeleteGroupPojo{" +
                "groupId='" + groupId + '\'' +
                ", requesterId='" + requesterId + '\'' +
                '}';
    }
}
