/*
 * Keeps a list of AGEventHandler listeners and one engine callback object that logs each of seven
 * engine events and passes it on, unchanged, to each listener in the order they were added. The
 * engine only learns of this class through mRtcEventHandler, which WorkerThread hands to
 * RtcEngine.create. A screen therefore has to add itself before the events it cares about arrive;
 * earlier events are not replayed.
 */
package com.app.sesh.Agora;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * Owns the IRtcEngineEventHandler that WorkerThread gives to the RtcEngine and forwards each of
 * its callbacks to every AGEventHandler added (the call screens). Callbacks are forwarded on the
 * thread the engine calls them on.
 */
public class MyEngineEventHandler {

    private static final String TAG = "MyEngineEventHandler";

    /**
     * Copy-on-write, so a handler may remove itself (closing the call) while a callback is being
     * forwarded.
     */
    private final CopyOnWriteArrayList<AGEventHandler> mEventHandlers = new CopyOnWriteArrayList<>();

    public void addEventHandler(AGEventHandler handler) {
        // Adding the same handler again keeps a single entry, so each callback reaches it only
        // once.
        mEventHandlers.addIfAbsent(handler);
    }

    public void removeEventHandler(AGEventHandler handler) {
        // Removing a handler that was never added does nothing. A loop that is already running
        // keeps its snapshot of the list, so a handler removed during a callback can still get
        // that one event.
        mEventHandlers.remove(handler);
    }

    /**
     * The handler registered with the engine.
     */
    final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            Log.e(TAG, "onFirstRemoteVideoDecoded: " + uid + " " + width + "x" + height);
            // The loop walks a snapshot taken when it starts. A handler added during the loop
            // first hears the next event.
            for (AGEventHandler handler : mEventHandlers) {
                handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
            }
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            Log.e(TAG, "onJoinChannelSuccess: " + channel + " " + uid);
            for (AGEventHandler handler : mEventHandlers) {
                handler.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            Log.e(TAG, "onUserOffline: " + uid + " reason " + reason);
            for (AGEventHandler handler : mEventHandlers) {
                handler.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            Log.e(TAG, "onUserJoined: " + uid);
            for (AGEventHandler handler : mEventHandlers) {
                handler.onUserJoined(uid, elapsed);
            }
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            Log.e(TAG, "onUserMuteAudio: " + uid + " " + muted);
            for (AGEventHandler handler : mEventHandlers) {
                handler.onUserMuteAudio(uid, muted);
            }
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            Log.e(TAG, "onUserMuteVideo: " + uid + " " + muted);
            for (AGEventHandler handler : mEventHandlers) {
                handler.onUserMuteVideo(uid, muted);
            }
        }

        @Override
        public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
            Log.e(TAG, "onLeaveChannel: ");
            // The stats are passed on but not logged.
            for (AGEventHandler handler : mEventHandlers) {
                handler.onLeaveChannel(stats);
            }
        }
    };
}
