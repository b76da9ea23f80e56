/*
 * Lazily creates and caches one shared RTM client, built from the app id held in the string
 * resources. Callers first pass a Context through the(), which stores it in a static field and
 * returns the single instance. The first getmAgoraAPI() call then builds the client from that
 * stored context. If creation fails, the error is logged and rethrown unchecked.
 */
package com.app.sesh.Agora;

import android.content.Context;
import android.util.Log;

import com.app.sesh.R;

import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;

public class AGChatApplication {
    private final String TAG = AGApplication.class.getSimpleName();
    private RtmClient m_agoraAPI;
    /**
     * Overwritten on every the() call, so the client is built with whichever context was stored
     * when getmAgoraAPI() first runs.
     */
    public static Context mContext;
    private static AGChatApplication mInstance;

    public AGChatApplication() {
        this.mInstance = this;
    }

    /**
     * The context is replaced even when the instance already exists.
     */
    public static AGChatApplication the(Context cx) {
        mContext = cx;
        if (mInstance == null) {
            mInstance = new AGChatApplication();
        }

        return mInstance;
    }


    /**
     * Only the first call creates the client; later calls return the cached one.
     */
    public RtmClient getmAgoraAPI() {
        if (m_agoraAPI == null) {
            setupAgoraEngine();
        }
        return m_agoraAPI;
    }



    private void setupAgoraEngine() {
        String appId = mContext.getString(R.string.agora_app_id);
        try {
            m_agoraAPI = RtmClient.createInstance(mContext, appId, new RtmClientListener() {
                @Override
                public void onConnectionStateChanged(int state, int reason) {

                }

                @Override
                public void onMessageReceived(RtmMessage rtmMessage, String s) {

                }

                @Override
                public void onTokenExpired() {

                }


            });
        } catch (Exception e) {
            Log.e(TAG,Log.getStackTraceString(e));

            // The assignment above never ran, so m_agoraAPI stays null and the next getmAgoraAPI()
            // call tries creation again.
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }

    }

}
