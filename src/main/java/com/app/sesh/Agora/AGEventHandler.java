/*
 * Callback contract for real-time channel events: local join and leave, remote users joining or
 * going offline, remote mute changes and the first remote video frame decoded.
 */
package com.app.sesh.Agora;

import io.agora.rtc.IRtcEngineEventHandler;

public interface AGEventHandler
{
    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    void onUserJoined(int uid, int elapsed);

    void onUserMuteAudio(int uid, boolean muted);

    void onUserMuteVideo(int uid, boolean muted);

    void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats);
}
