/*
 * Stand-in for io.agora.rtc.video.VideoCanvas of the Agora RTC SDK 3.x: the view a user's video
 * would be drawn in. The stand-in engine draws nothing.
 */
package io.agora.rtc.video;

import android.view.View;

/**
 * A render view bound to a user id (0 for the local user) and a render mode.
 */
public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;
    public static final int RENDER_MODE_FIT = 2;

    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view) {
        this(view, RENDER_MODE_HIDDEN, 0);
    }

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
