package com.app.sesh.newvideoconf;

import android.util.Log;

import com.app.sesh.Agora.AgoraTrackMap;
import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.Interface.ChatListner;
import com.app.sesh.Interface.ChatoverlayInterface;
import com.app.sesh.Interface.DeleteChatListner;
import com.app.sesh.Interface.GroupSatusListner;
import com.app.sesh.Interface.MainChatListner;

/**
 * The Safety Sesh call fragment. SafetySeshOverlayAdapter hands it to the overlay pages
 * (0 status, 1 controls, 2 chat), whose clicks come back here and go to the call or move the
 * overlay pager.
 */
public class SafetySeshVideoConversationFragmentNew extends SafetySeshBaseConversationFragmentNew implements
        ChatoverlayInterface, GroupSatusListner, MainChatListner, ChatListner, DeleteChatListner {
    private static final String TAG = "SafetySeshVideoConvFrag";

    /**
     * A remote user's video: registers its view under its uid and adds its tile.
     */
    @Override
    public void agoraRemote(AgoraUser user) {
        Log.e(TAG, "agoraRemote for opponent= " + user.getId());
        getAgoraVideoTrackMap().put(Integer.parseInt(user.getId()), new AgoraTrackMap(Integer.parseInt(user.getId()), user.getView()));
        setVideoViews(user);
    }

    /**
     * The hang-up button ends the Safety Sesh, as the close icon does.
     */
    @Override
    public void onClickClose() {
        agoraCallBackListner.closeCall(true);
    }

    /**
     * The Safety Sesh has no join button.
     */
    @Override
    public void onClickJoin() {
        Log.e(TAG, "onClickJoin: ");
    }

    @Override
    public void setCurrentUserFlag() {
        Log.e(TAG, "setCurrentUserFlag: ");
    }

    @Override
    public void onClickToggleCamera() {
        ((SafetySeshCallActivityNew) getActivity()).switchCamera();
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

    @Override
    public void moveBackGroup(int my_curretnt) {
        overlayPager.setCurrentItem(my_curretnt);
    }

    @Override
    public void moveToPrticipant(int index) {
        overlayPager.setCurrentItem(index);
    }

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
