/*
 * Holds a pair of values that Gson maps to and from the JSON keys committed and snapshot, with
 * plain getters and setters.
 */
package com.app.sesh.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AtomicIdPojo {
    @SerializedName("committed")
    @Expose
    private String committed;
    /**
     * An absent snapshot key leaves this primitive at 0 rather than null.
     */
    @SerializedName("snapshot")
    @Expose
    private int snapshot;

    public String getCommitted() {
        return committed;
    }

    public void setCommitted(String committed) {
        this.committed = committed;
    }

    public int getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(int snapshot) {
        this.snapshot = snapshot;
    }

}
