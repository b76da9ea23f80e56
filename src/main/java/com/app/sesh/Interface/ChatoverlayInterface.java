/*
 * Callbacks that an overlay's buttons fire; the boolean ones carry the new paused or muted state.
 */
package com.app.sesh.Interface;

public interface ChatoverlayInterface {
    void onClickClose();

    void onClickJoin();

    void setCurrentUserFlag();

    void onClickToggleCamera();

    void onClickPauseVideo(boolean paused);

    void onClickPauseAudio(boolean paused);

    void onClickToggleMic(boolean muted);
}
