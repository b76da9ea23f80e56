/*
 * Mutable holder for channel, uid, video dimensions and client role.
 */
package com.app.sesh.Agora;

import io.agora.rtc.video.VideoEncoderConfiguration;

public class EngineConfig {
    public String mChannel;
    public int mUid;
    public VideoEncoderConfiguration.VideoDimensions mVideoDimension;

    public int mClientRole;

    /**
     * Clears only the channel and leaves uid, dimensions and role as they were.
     */
    public void reset() {
        mChannel = null;
    }

    /**
     * Package-private, so only this package can create it.
     */
    EngineConfig() {
    }
}
