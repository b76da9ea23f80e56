/*
 * Callbacks to toggle audio and video, leave, and switch audio, plus add and remove pairs that
 * register listener types nested in CallActivityNew.
 */
package com.app.sesh.Interface;

import com.app.sesh.newvideoconf.CallActivityNew;

public interface ConversationFragmentCallbackListenerNew {
    void onSetAudioEnabled(boolean isAudioEnabled);

    void onSetVideoEnabled(boolean isVideoEnabled);

    void onLeaveCurrentSession();

    void onSwitchAudio();

    void addCurrentCallStateCallback(CallActivityNew.CurrentCallStateCallback callback);

    void removeCurrentCallStateCallback(CallActivityNew.CurrentCallStateCallback callback);

    void addOnChangeDynamicToggle(CallActivityNew.OnChangeDynamicToggle toggle);

    void removeOnChangeDynamicToggle(CallActivityNew.OnChangeDynamicToggle toggle);
}
