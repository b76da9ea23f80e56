/*
 * Stand-in for io.agora.rtc.RtcEngine of the Agora RTC SDK 3.x (served only as a native engine that
 * cannot load under the host). No media flows. Engines created in this process meet in channels by
 * name: joining, leaving, roles and mutes are reported through each engine's
 * IRtcEngineEventHandler as a live-broadcast channel would (audience members are not reported as
 * users). Every callback is posted to the main looper. Render views are plain SurfaceViews.
 */
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * One user's engine. State changes at once under a process-wide lock; the callbacks they cause go
 * to the main looper, in order.
 */
public class RtcEngine {
    private static final String TAG = "RtcEngine";
    /** joinChannel's result when this engine is already in a channel (ERR_JOIN_CHANNEL_REJECTED). */
    private static final int ERR_JOIN_CHANNEL_REJECTED = 17;

    private static final Object LOCK = new Object();
    /** Live engines, oldest first. */
    private static final List<RtcEngine> ENGINES = new ArrayList<>();
    /** Channel name to the engines in it, in joining order. */
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();
    private static final Random RANDOM = new Random();

    private final IRtcEngineEventHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION;
    private int clientRole = Constants.CLIENT_ROLE_AUDIENCE;
    private boolean videoEnabled;
    private boolean localVideoEnabled = true;
    private boolean audioMuted;
    private boolean videoMuted;
    private VideoEncoderConfiguration.VideoDimensions dimensions = new VideoEncoderConfiguration.VideoDimensions();
    private String channel;
    private int uid;
    private long joinedAt;

    /** One engine's callback, run on the main looper. */
    private interface Event {
        void fire(IRtcEngineEventHandler handler);
    }

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        RtcEngine engine = new RtcEngine(handler);
        synchronized (LOCK) {
            ENGINES.add(engine);
        }
        Log.d(TAG, "create: engines " + ENGINES.size());
        return engine;
    }

    /**
     * Destroys the most recently created live engine (the real SDK keeps one per process). If it is
     * still in a channel, the others see it drop.
     */
    public static void destroy() {
        synchronized (LOCK) {
            if (ENGINES.isEmpty()) {
                return;
            }
            RtcEngine engine = ENGINES.remove(ENGINES.size() - 1);
            if (engine.channel != null) {
                engine.removeFromChannel(Constants.USER_OFFLINE_DROPPED);
            }
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int setChannelProfile(int profile) {
        synchronized (LOCK) {
            channelProfile = profile;
        }
        return 0;
    }

    /**
     * In a channel, a user who becomes a broadcaster is reported to the others as joined, and one
     * who becomes audience as offline (USER_OFFLINE_BECOME_AUDIENCE); this engine gets
     * onClientRoleChanged.
     */
    public int setClientRole(int role) {
        synchronized (LOCK) {
            boolean wasBroadcaster = isBroadcaster();
            final int oldRole = clientRole;
            clientRole = role;
            if (channel == null || oldRole == role) {
                return 0;
            }
            post(this, h -> h.onClientRoleChanged(oldRole, role));
            if (!wasBroadcaster && isBroadcaster()) {
                for (RtcEngine other : others()) {
                    reportPresence(this, other);
                }
            } else if (wasBroadcaster && !isBroadcaster()) {
                final int myUid = uid;
                reportToOthers(h -> h.onUserOffline(myUid, Constants.USER_OFFLINE_BECOME_AUDIENCE));
            }
        }
        return 0;
    }

    public int enableVideo() {
        synchronized (LOCK) {
            videoEnabled = true;
        }
        return 0;
    }

    public int disableVideo() {
        synchronized (LOCK) {
            videoEnabled = false;
        }
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        synchronized (LOCK) {
            localVideoEnabled = enabled;
        }
        return 0;
    }

    public int enableDualStreamMode(boolean enabled) {
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        synchronized (LOCK) {
            dimensions = config.dimensions;
        }
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return 0;
    }

    public int startPreview() {
        return 0;
    }

    public int stopPreview() {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public int setRemoteVideoStreamType(int uid, int streamType) {
        return 0;
    }

    /**
     * Reports a change to the others in the channel when this user is a broadcaster.
     */
    public int muteLocalAudioStream(boolean muted) {
        synchronized (LOCK) {
            if (audioMuted != muted) {
                audioMuted = muted;
                if (channel != null && isBroadcaster()) {
                    final int myUid = uid;
                    reportToOthers(h -> h.onUserMuteAudio(myUid, muted));
                }
            }
        }
        return 0;
    }

    /**
     * Reports a change to the others in the channel when this user is a broadcaster.
     */
    public int muteLocalVideoStream(boolean muted) {
        synchronized (LOCK) {
            if (videoMuted != muted) {
                videoMuted = muted;
                if (channel != null && isBroadcaster()) {
                    final int myUid = uid;
                    reportToOthers(h -> h.onUserMuteVideo(myUid, muted));
                }
            }
        }
        return 0;
    }

    /**
     * Joins the named channel as uid (0: a random uid is given). This engine gets
     * onJoinChannelSuccess, then onUserJoined for each broadcaster already there; those engines get
     * onUserJoined for this one when it is a broadcaster.
     *
     * @return 0, or -17 when this engine is already in a channel
     */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        synchronized (LOCK) {
            if (channel != null) {
                return -ERR_JOIN_CHANNEL_REJECTED;
            }
            channel = channelName;
            uid = optionalUid != 0 ? optionalUid : 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
            joinedAt = SystemClock.elapsedRealtime();
            final int myUid = uid;
            Log.d(TAG, "joinChannel: " + channelName + " uid " + myUid);
            post(this, h -> h.onJoinChannelSuccess(channelName, myUid, 0));
            List<RtcEngine> members = CHANNELS.get(channelName);
            if (members == null) {
                members = new ArrayList<>();
                CHANNELS.put(channelName, members);
            }
            for (RtcEngine other : members) {
                if (other.isBroadcaster()) {
                    reportPresence(other, this);
                }
                if (isBroadcaster()) {
                    reportPresence(this, other);
                }
            }
            members.add(this);
        }
        return 0;
    }

    /**
     * Leaves the channel: this engine gets onLeaveChannel, the others onUserOffline (USER_OFFLINE_QUIT)
     * when it was a broadcaster. Nothing happens outside a channel.
     */
    public int leaveChannel() {
        synchronized (LOCK) {
            if (channel == null) {
                return 0;
            }
            Log.d(TAG, "leaveChannel: " + channel + " uid " + uid);
            final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
            stats.users = CHANNELS.get(channel).size();
            removeFromChannel(Constants.USER_OFFLINE_QUIT);
            post(this, h -> h.onLeaveChannel(stats));
        }
        return 0;
    }

    private void removeFromChannel(int reason) {
        if (isBroadcaster()) {
            final int myUid = uid;
            reportToOthers(h -> h.onUserOffline(myUid, reason));
        }
        List<RtcEngine> members = CHANNELS.get(channel);
        members.remove(this);
        if (members.isEmpty()) {
            CHANNELS.remove(channel);
        }
        channel = null;
    }

    private boolean isBroadcaster() {
        return channelProfile != Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
                || clientRole == Constants.CLIENT_ROLE_BROADCASTER;
    }

    private List<RtcEngine> others() {
        List<RtcEngine> others = new ArrayList<>(CHANNELS.get(channel));
        others.remove(this);
        return others;
    }

    private void reportToOthers(Event event) {
        for (RtcEngine other : others()) {
            post(other, event);
        }
    }

    /**
     * Tells {@code to} that broadcaster {@code user} is in the channel: onUserJoined, its mutes, and
     * onFirstRemoteVideoDecoded when it sends video.
     */
    private static void reportPresence(RtcEngine user, RtcEngine to) {
        final int userUid = user.uid;
        final int elapsed = (int) (SystemClock.elapsedRealtime() - to.joinedAt);
        post(to, h -> h.onUserJoined(userUid, elapsed));
        if (user.audioMuted) {
            post(to, h -> h.onUserMuteAudio(userUid, true));
        }
        if (user.videoMuted) {
            post(to, h -> h.onUserMuteVideo(userUid, true));
        }
        if (user.videoEnabled && user.localVideoEnabled && !user.videoMuted) {
            final int width = user.dimensions.width;
            final int height = user.dimensions.height;
            post(to, h -> h.onFirstRemoteVideoDecoded(userUid, width, height, elapsed));
        }
    }

    private static void post(RtcEngine to, Event event) {
        to.mainHandler.post(() -> event.fire(to.handler));
    }
}
