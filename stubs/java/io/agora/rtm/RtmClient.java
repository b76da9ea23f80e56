/*
 * Replacement for io.agora.rtm.RtmClient of the Agora RTM SDK 1.x (not served): clients in this
 * process log in with a user id and meet in channels by id; a channel message reaches the other
 * members. Every call does its work, and every callback runs, on one background delivery thread, so
 * callbacks arrive off the caller's thread and in the order the calls were made.
 */
package io.agora.rtm;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One user's connection to the messaging service.
 */
public class RtmClient {
    private static final String TAG = "RtmClient";
    /** Codes given to onConnectionStateChanged, as RtmStatusCode numbers them. */
    private static final int CONNECTION_STATE_DISCONNECTED = 1;
    private static final int CONNECTION_STATE_CONNECTED = 3;
    private static final int CONNECTION_CHANGE_REASON_LOGIN_SUCCESS = 2;
    private static final int CONNECTION_CHANGE_REASON_LOGOUT = 6;

    /** Runs every call and callback of every client, one at a time. */
    static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "rtm-delivery");
        thread.setDaemon(true);
        return thread;
    });
    /** Channel id to its members: user id to the RtmChannel that joined. Used on DELIVERY only. */
    static final Map<String, Map<String, RtmChannel>> CHANNELS = new HashMap<>();

    private final RtmClientListener listener;
    /** The logged-in user, null when logged out. Used on DELIVERY only. */
    String userId;

    private RtmClient(RtmClientListener listener) {
        this.listener = listener;
    }

    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener) throws Exception {
        return new RtmClient(listener);
    }

    /**
     * Logs in as userId; the token is not checked. Always succeeds.
     */
    public void login(String token, String userId, ResultCallback<Void> callback) {
        DELIVERY.execute(() -> {
            Log.d(TAG, "login: " + userId);
            this.userId = userId;
            listener.onConnectionStateChanged(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGE_REASON_LOGIN_SUCCESS);
            succeed(callback, null);
        });
    }

    /**
     * Logs out, which leaves every channel this client joined (the others get onMemberLeft).
     */
    public void logout(ResultCallback<Void> callback) {
        DELIVERY.execute(() -> {
            Log.d(TAG, "logout: " + userId);
            for (Map<String, RtmChannel> members : new HashMap<>(CHANNELS).values()) {
                RtmChannel channel = members.get(userId);
                if (channel != null && channel.client == this) {
                    channel.removeMember();
                }
            }
            userId = null;
            listener.onConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, CONNECTION_CHANGE_REASON_LOGOUT);
            succeed(callback, null);
        });
    }

    public RtmChannel createChannel(String channelId, RtmChannelListener channelListener) {
        return new RtmChannel(this, channelId, channelListener);
    }

    public RtmMessage createMessage() {
        return new RtmMessage();
    }

    /** Members of a channel in joining order, made when the first one joins. */
    static Map<String, RtmChannel> members(String channelId) {
        Map<String, RtmChannel> members = CHANNELS.get(channelId);
        if (members == null) {
            members = new LinkedHashMap<>();
            CHANNELS.put(channelId, members);
        }
        return members;
    }

    static <T> void succeed(ResultCallback<T> callback, T result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    static void fail(ResultCallback<?> callback, int errorCode, String description) {
        Log.e(TAG, "failure " + errorCode + ": " + description);
        if (callback != null) {
            callback.onFailure(new ErrorInfo(errorCode, description));
        }
    }
}
