package com.app.sesh.Interface;

/**
 * callbacks for handling necessary connection events
 */

public interface OnCallEventsController {
    /**
     * True when the headset should be used for audio.
     */
    void onUseHeadSet(boolean useHeadSet);
}
