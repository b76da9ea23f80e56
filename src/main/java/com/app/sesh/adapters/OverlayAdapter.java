/*
 * Supplies the three pages of a pager over the video call screen: page 0 a group status page, page
 * 1 the call controls and page 2 the chat. Each page gets the FirebaseGroup in its arguments under
 * "firebase_group" and the host fragment, cast to VideoConversationFragmentNew, as its listener.
 * The controls page is remembered so the host can forward button changes through this adapter.
 * Every forwarding method does nothing while that page has not been created yet.
 */
package com.app.sesh.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.app.sesh.fragment.ChatControlsFragment;
import com.app.sesh.fragment.ChatFragment;
import com.app.sesh.fragment.GroupChatStatusFragment;
import com.app.sesh.newvideoconf.VideoConversationFragmentNew;
import com.app.sesh.utils.FirebaseGroup;

public class OverlayAdapter extends FragmentStatePagerAdapter {
    Fragment fragment;
    Boolean listner = false;

    private final static String TAG = "OverlayAdapter1";

    private FirebaseGroup firebaseGroup;

    /**
     * Set when page 1 is created or restored; it stays null until then, which is why each
     * forwarding method checks it.
     */
    private ChatControlsFragment chatControlsFragment;

    /**
     * _context must be a VideoConversationFragmentNew, or the casts in getItem and instantiateItem
     * throw ClassCastException.
     */
    public OverlayAdapter(FragmentManager manager, Fragment _context, FirebaseGroup firebaseGroup) {
        super(manager);
        this.listner = this.listner;
        fragment = _context;
        this.firebaseGroup = firebaseGroup;


    }

    /**
     * Builds a new page with fresh arguments; the pager calls this only when it has no fragment
     * for the position, so listeners set here alone would be lost on restore.
     */
    @Override
    public Fragment getItem(int position) {
        GroupChatStatusFragment groupChatStatusFragment;
        ChatFragment chatFragment;
        Log.e(TAG, "getItem: " + position);
        Bundle bundle;
        switch (position) {
            case 0:
                bundle = new Bundle();
                bundle.putSerializable("firebase_group", firebaseGroup);

                groupChatStatusFragment = GroupChatStatusFragment.newInstance();
                groupChatStatusFragment.setGroupStatusListner((VideoConversationFragmentNew) fragment);

                groupChatStatusFragment.setArguments(bundle);
                return groupChatStatusFragment;
            case 1:
                bundle = new Bundle();
                bundle.putSerializable("firebase_group", firebaseGroup);

                chatControlsFragment = ChatControlsFragment.newInstance();
                chatControlsFragment.setToggleListner((VideoConversationFragmentNew) fragment);
                chatControlsFragment.setMainChatListner((VideoConversationFragmentNew) fragment);

                chatControlsFragment.setArguments(bundle);

                return chatControlsFragment;
            case 2:

                bundle = new Bundle();
                bundle.putSerializable("firebase_group", firebaseGroup);

                chatFragment = ChatFragment.newInstance();
                chatFragment.setChatListner((VideoConversationFragmentNew) fragment);
                chatFragment.setDeleteChatListner((VideoConversationFragmentNew) fragment);
                chatFragment.setArguments(bundle);
                return chatFragment;
            // Positions outside 0 to 2 get a status page like position 0; with getCount fixed at 3
            // the pager asks only for 0 to 2.
            default:
                bundle = new Bundle();
                bundle.putSerializable("firebase_group", firebaseGroup);

                groupChatStatusFragment = GroupChatStatusFragment.newInstance();
                groupChatStatusFragment.setGroupStatusListner((VideoConversationFragmentNew) fragment);
                groupChatStatusFragment.setArguments(bundle);
                return groupChatStatusFragment;
        }
    }

    /**
     * Like the other forwarding methods, this reaches the controls page only once it exists and
     * otherwise drops the call.
     */
    public void enableJoinButton(int key) {
        if (chatControlsFragment != null)
            chatControlsFragment.enableJoinButton(key);
    }

    public void disableCallClose() {
        if (chatControlsFragment != null)
            chatControlsFragment.disableCrossButton();

    }

    public void disableJoinButton(int key) {
        if (chatControlsFragment != null)
            chatControlsFragment.disableJoinButton(key);

    }

    public void disableAllButton(int key) {
        if (chatControlsFragment != null)
            chatControlsFragment.disableAllButton(key);

    }

    public void performJoinCLick() {
        if (chatControlsFragment != null)
            chatControlsFragment.performJoinClick();

    }


    /**
     * After a configuration change or process restore the pager can return fragments rebuilt from
     * saved state without calling getItem; listeners are not part of that state, so they are set
     * again here and the controls reference is refreshed.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        VideoConversationFragmentNew listener = (VideoConversationFragmentNew) fragment;
        if (item instanceof GroupChatStatusFragment) {
            ((GroupChatStatusFragment) item).setGroupStatusListner(listener);
        } else if (item instanceof ChatControlsFragment) {
            chatControlsFragment = (ChatControlsFragment) item;
            chatControlsFragment.setToggleListner(listener);
            chatControlsFragment.setMainChatListner(listener);
        } else if (item instanceof ChatFragment) {
            ((ChatFragment) item).setChatListner(listener);
            ((ChatFragment) item).setDeleteChatListner(listener);
        }
        return item;
    }

    /**
     * Fixed at three pages, matching the cases handled in getItem.
     */
    @Override
    public int getCount() {
        return 3;
    }


    public void resetview() {
        if (chatControlsFragment != null)
            chatControlsFragment.reset();

    }

    public void setEnableCrossButton() {
        if (chatControlsFragment != null)
            chatControlsFragment.setEnableCrossButton();
    }

    public void updateHangupButton(){
        if(chatControlsFragment != null){
            chatControlsFragment.updateHangUpButton();
        }
    }
}
