package com.app.sesh.newvideoconf;

import android.util.Log;

import com.app.sesh.Interface.ChatListner;
import com.app.sesh.Interface.ChatoverlayInterface;
import com.app.sesh.Interface.DeleteChatListner;
import com.app.sesh.Interface.GroupSatusListner;
import com.app.sesh.Interface.MainChatListner;

/**
 * The group video call fragment. OverlayAdapter hands it to the overlay pages (0 status,
 * 1 controls, 2 chat), whose clicks come back here and go to the base's call logic or move the
 * overlay pager. onClickJoin is BaseConversationFragmentNew's.
 */
public class VideoConversationFragmentNew extends BaseConversationFragmentNew implements
        ChatoverlayInterface, GroupSatusListner, MainChatListner, ChatListner, DeleteChatListner {
    private static final String TAG = "VideoConversationFragmentNew";

    /**
     * The hang-up button: a broadcaster with others in the call becomes a watcher, anyone else
     * leaves (closeCall).
     */
    @Override
    public void onClickClose() {
        closeCall();
    }

    @Override
    public void setCurrentUserFlag() {
        Log.e(TAG, "setCurrentUserFlag: ");
    }

    @Override
    public void onClickToggleCamera() {
        ((CallActivityNew) getActivity()).switchCamera();
    }

    /**
     * The controls page has already paused or resumed the local video through the activity; its
     * flag is passed on as the video-enabled state.
     */
    @Override
    public void onClickPauseVideo(boolean paused) {
        conversationFragmentCallbackListener.onSetVideoEnabled(paused);
    }

    @Override
    public void onClickPauseAudio(boolean paused) {
        agoraCallBackListner.setLocalAudio(paused);
    }

    @Override
    public void onClickToggleMic(boolean muted) {
        agoraCallBackListner.setLocalAudio(muted);
    }

    /**
     * Back from the status page to the given overlay page.
     */
    @Override
    public void moveBackGroup(int my_curretnt) {
        overlayPager.setCurrentItem(my_curretnt);
    }

    /**
     * From the controls page to the status (0) or chat (2) page.
     */
    @Override
    public void moveToPrticipant(int index) {
        overlayPager.setCurrentItem(index);
    }

    /**
     * Back from the chat page to the given overlay page.
     */
    @Override
    public void moveBack(int my_currentindex) {
        overlayPager.setCurrentItem(my_currentindex);
    }

    /**
     * Id of each chat message shown; messages are not stored, so there is nothing to delete.
     */
    @Override
    public void id(String id) {
        Log.e(TAG, "id: " + id);
    }
}
