package com.app.sesh.Agora;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

import com.app.sesh.R;
import com.app.sesh.utils.CommonUtil;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Runs the video engine of one call screen. It creates the RtcEngine (live broadcasting profile,
 * video on) with the app id string resource and the engine event handler, keeps the session
 * settings in an EngineConfig, and wraps the engine steps the screens need: role and encoder
 * setup, join, leave, local preview and exit.
 * <p>
 * The uid starts as the signed-in user's id. The engine steps run directly on the caller's
 * thread. The thread itself only marks the worker's life: it is started by AGApplication and ends
 * when exit() is called.
 */
public class WorkerThread extends Thread {

    private static final String TAG = "WorkerThread";

    private final Context mContext;
    private final EngineConfig mEngineConfig;
    private final MyEngineEventHandler mEngineEventHandler;
    private RtcEngine mRtcEngine;
    private boolean mExited;

    public WorkerThread(Context context) {
        super(TAG);
        // The worker's life must not keep the process alive on its own.
        setDaemon(true);
        mContext = context.getApplicationContext();
        mEngineConfig = new EngineConfig();
        // The call screens join with config().mUid and use it as the user's id in the group
        // (members/<mUid> in Firebase, the local tile, the remote tiles of the others), so the
        // Agora uid is the signed-in user's numeric id.
        mEngineConfig.mUid = Integer.parseInt(CommonUtil.getCurrentUser(mContext).getId());
        mEngineEventHandler = new MyEngineEventHandler();
        ensureRtcEngineReady();
    }

    @Override
    public void run() {
        Log.e(TAG, "run: worker started");
        synchronized (this) {
            while (!mExited) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        Log.e(TAG, "run: worker finished");
    }

    /**
     * Creates the engine once. Failing to create it is fatal for the call, so it is turned into an
     * unchecked exception instead of leaving a null engine behind.
     */
    private void ensureRtcEngineReady() {
        if (mRtcEngine == null) {
            String appId = mContext.getString(R.string.agora_app_id);
            try {
                mRtcEngine = RtcEngine.create(mContext, appId, mEngineEventHandler.mRtcEventHandler);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
            }
            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            mRtcEngine.enableVideo();
        }
    }

    public RtcEngine getRtcEngine() {
        return mRtcEngine;
    }

    public EngineConfig getEngineConfig() {
        return mEngineConfig;
    }

    public MyEngineEventHandler eventHandler() {
        return mEngineEventHandler;
    }

    /**
     * Sets the client role (broadcaster or audience) and the video size on the engine and records
     * both in the EngineConfig.
     */
    public void configEngine(int clientRole, VideoEncoderConfiguration.VideoDimensions videoDimension) {
        Log.e(TAG, "configEngine: role " + clientRole);
        mEngineConfig.mClientRole = clientRole;
        mEngineConfig.mVideoDimension = videoDimension;

        mRtcEngine.setClientRole(clientRole);
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(videoDimension,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
    }

    /**
     * Joins the channel as uid, without a token; the uid the engine gives is reported through
     * onJoinChannelSuccess. Returns the engine's result (0 when the join was started).
     */
    public int joinChannel(String channel, int uid) {
        int result = mRtcEngine.joinChannel(null, channel, "", uid);
        mEngineConfig.mChannel = channel;
        Log.e(TAG, "joinChannel: " + channel + " " + uid + " result " + result);
        return result;
    }

    /**
     * Leaves the current channel and clears the channel in the EngineConfig; uid, role and video
     * size keep their values.
     */
    public void leaveChannel(String channel) {
        Log.e(TAG, "leaveChannel: " + channel);
        mRtcEngine.leaveChannel();
        mEngineConfig.reset();
    }

    /**
     * Starts the local preview in the given view, or stops it (the view may then be null).
     */
    public void preview(boolean start, SurfaceView view, int uid) {
        if (start) {
            mRtcEngine.setupLocalVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            mRtcEngine.startPreview();
        } else {
            mRtcEngine.stopPreview();
        }
    }

    /**
     * Destroys the engine and ends the thread. The engine reference is kept, so calls made after
     * exit (the screen's own pause handling) reach the destroyed engine instead of a null.
     */
    public void exit() {
        Log.e(TAG, "exit: ");
        RtcEngine.destroy();
        synchronized (this) {
            mExited = true;
            notifyAll();
        }
    }
}
