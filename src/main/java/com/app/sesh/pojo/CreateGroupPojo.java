package com.app.sesh.pojo;

import com.app.sesh.pojo.group_detail_pojo.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the create-group reply (WebInterface.createGroup), {"response": {"code": ...}}.
 * Only the code is read, so the status part is the group reply model Response, whose code is the
 * same key.
 */
public class CreateGroupPojo {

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
