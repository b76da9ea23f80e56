/*
 * Callbacks to start joining, close a call (noting remote closure) and toggle local audio.
 */
package com.app.sesh.Agora;

public interface AgoraCallBackListner {
    public void startJoin();
    public void closeCall(boolean remoteClose);
    void setLocalAudio(boolean b);
}
