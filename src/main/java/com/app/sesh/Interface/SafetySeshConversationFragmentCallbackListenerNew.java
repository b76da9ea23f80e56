/*
 * Callbacks to enable or disable audio and video and to start joining a conference.
 */
package com.app.sesh.Interface;

public interface SafetySeshConversationFragmentCallbackListenerNew {
    void onSetAudioEnabled(boolean isAudioEnabled);

    void onSetVideoEnabled(boolean isVideoEnabled);

    void onStartJoinConference();



}
