/*
 * Callbacks a conversation screen uses to toggle audio and video, join, leave, or switch audio.
 */
package com.app.sesh.Interface;

public interface ConversationFragmentCallbackListener {
    void onSetAudioEnabled(boolean isAudioEnabled);

    void onSetVideoEnabled(boolean isVideoEnabled);

    void onStartJoinConference();

    void onLeaveCurrentSession();

    void onSwitchAudio();
}
