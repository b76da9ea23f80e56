/*
 * Holds one process-wide RtcEngine, created lazily with double-checked locking on a volatile
 * field. If creation throws, the stack trace is printed and null is returned, so callers must
 * check the result. A later call then retries. The context, app id and handler from the first
 * successful call are kept for good.
 */
package com.app.sesh.Agora;

import android.content.Context;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

public class AgoraEngine {

    private static volatile RtcEngine engine;

    /**
     * No code here constructs this class; the guard throws if an instance is forced after the
     * engine exists.
     */
    private AgoraEngine(){
        if(engine != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static RtcEngine getInstance(Context c,String appId, IRtcEngineEventHandler mRtcEventHandler){
        if (engine == null) {
            synchronized (AgoraEngine.class) {
                if (engine == null) {
                    try {
                        engine = RtcEngine.create(c, appId, mRtcEventHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                        engine = null;
                    }
                }
            }
        }
        return engine;
    }
}
