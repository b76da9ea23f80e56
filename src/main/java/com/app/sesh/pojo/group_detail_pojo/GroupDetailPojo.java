package com.app.sesh.pojo.group_detail_pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the group detail reply (WebInterface.groupDetail), {"response": {...}}; the
 * response holds the video groups and the broadcast group.
 */
public class GroupDetailPojo {

    @SerializedName("response")
    @Expose
    private Response response;

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }
}
