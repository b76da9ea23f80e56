package com.app.sesh.utils;

import android.content.Context;

/**
 * The one session manager of the process. BroadcastFragment only keeps a reference to it; nothing
 * else is asked of it.
 */
public class WebRtcSessionManager {

    private static WebRtcSessionManager instance;

    private WebRtcSessionManager() {
    }

    /**
     * Made on first use. The context is not kept, as nothing here needs it.
     */
    public static synchronized WebRtcSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcSessionManager();
        }
        return instance;
    }
}
