/*
 * Gson data holder for a group-detail reply: a numeric code, a list of group entries under
 * "videoArray", and one entry under "broadcastArray" that has the same VideoArray shape. Gson
 * fills fields by their serialized names, and any key missing from the JSON leaves its field null.
 */
package com.app.sesh.pojo.group_detail_pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Response {

    @SerializedName("code")
    @Expose
    private Integer code;
    @SerializedName("videoArray")
    @Expose
    private List<VideoArray> videoArray = null;
    @SerializedName("broadcastArray")
    @Expose
    private VideoArray broadcastArray;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public VideoArray getBroadcastArray() {
        return broadcastArray;
    }

    public void setBroadcastArray(VideoArray broadcastArray) {
        this.broadcastArray = broadcastArray;
    }

    public List<VideoArray> getVideoArray() {
        return videoArray;
    }

    public void setVideoArray(List<VideoArray> videoArray) {
        this.videoArray = videoArray;
    }

}
