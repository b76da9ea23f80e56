/*
 * Mutable pair of an integer user id and a SurfaceView, both set at construction and replaceable
 * through setters.
 */
package com.app.sesh.Agora;

import android.view.SurfaceView;

public class AgoraTrackMap {
    private int userID;
    private SurfaceView view;
    public AgoraTrackMap(int id,SurfaceView v){
        this.userID = id;
        this.view = v;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public SurfaceView getView() {
        return view;
    }

    public void setView(SurfaceView view) {
        this.view = view;
    }
}
