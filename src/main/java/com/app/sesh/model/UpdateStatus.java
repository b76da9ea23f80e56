/*
 * Bundles a muted-or-paused flag string, a from-mute boolean and a user id, each with an unchecked
 * getter and setter.
 */
package com.app.sesh.model;

public class UpdateStatus {
    private String isMutedOrPausedFlag;
    private boolean isFromMute;
    private String qbUserId;

    public String getQbUserId() {
        return qbUserId;
    }

    public void setQbUserId(String qbUserId) {
        this.qbUserId = qbUserId;
    }

    public boolean isFromMute() {
        return isFromMute;
    }

    /**
     * The boolean's accessors are isFromMute and setFromMute, so bean-style tools see the property
     * as fromMute.
     */
    public void setFromMute(boolean fromMute) {
        isFromMute = fromMute;
    }

    public String getIsMutedOrPausedFlag() {
        return isMutedOrPausedFlag;
    }

    public void setIsMutedOrPausedFlag(String isMutedOrPausedFlag) {
        this.isMutedOrPausedFlag = isMutedOrPausedFlag;
    }
}
