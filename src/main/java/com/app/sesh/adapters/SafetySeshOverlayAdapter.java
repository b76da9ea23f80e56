/*
 * Supplies the three pages of the safety-session overlay pager: group status at 0, chat controls
 * at 1 and chat at 2. Every page gets the group under the "firebase_group" argument. Each page
 * uses the host fragment, which must be a SafetySeshVideoConversationFragmentNew, as its listener.
 * instantiateItem wires those listeners again on whatever page object the pager returns and keeps
 * the controls page in fragment2. That lets enableJoinButton, disableJoinButton and
 * setEnableCrossButton reach it; before page 1 exists those calls do nothing.
 */
package com.app.sesh.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.app.sesh.fragment.ChatFragment;
import com.app.sesh.fragment.GroupChatStatusFragment;
import com.app.sesh.fragment.SafetySeshChatControlsFragment;
import com.app.sesh.newvideoconf.SafetySeshVideoConversationFragmentNew;
import com.app.sesh.utils.FirebaseGroup;

public class SafetySeshOverlayAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "SafetyOverlayAdapter";
    /**
     * Cast to SafetySeshVideoConversationFragmentNew wherever a listener is set, so a host of any
     * other type fails with ClassCastException.
     */
    Fragment fragment;
    /**
     * Updated both in getItem and in instantiateItem so it points at the controls page the pager
     * is actually showing.
     */
    private SafetySeshChatControlsFragment fragment2;
    private FirebaseGroup firebaseGroup;


    public SafetySeshOverlayAdapter(FragmentManager fm, Fragment fragment, FirebaseGroup firebaseGroup) {
        super(fm);
        this.fragment = fragment;
        this.firebaseGroup = firebaseGroup;
    }

    @Override
    public Fragment getItem(int position) {
        Log.e(TAG, "pos: " + position);
        switch (position) {

            case 0:
                Bundle bundle = new Bundle();
                bundle.putSerializable("firebase_group", firebaseGroup);
                GroupChatStatusFragment groupChatStatusFragment = GroupChatStatusFragment.newInstance();
                groupChatStatusFragment.setGroupStatusListner(((SafetySeshVideoConversationFragmentNew) fragment));
                groupChatStatusFragment.setArguments(bundle);
                return groupChatStatusFragment;

            case 1:
                Bundle bundle2 = new Bundle();
                bundle2.putSerializable("firebase_group", firebaseGroup);
                fragment2 = SafetySeshChatControlsFragment.newInstance();
                fragment2.setToggleListner(((SafetySeshVideoConversationFragmentNew) fragment));
                fragment2.setMainChatListner(((SafetySeshVideoConversationFragmentNew) fragment));
                fragment2.setArguments(bundle2);
                return fragment2;

            case 2:
                Bundle bundle3 = new Bundle();
                bundle3.putSerializable("firebase_group", firebaseGroup);
                ChatFragment chatFragment = ChatFragment.newInstance();
                chatFragment.setChatListner(((SafetySeshVideoConversationFragmentNew) fragment));
                chatFragment.setDeleteChatListner(((SafetySeshVideoConversationFragmentNew) fragment));
                chatFragment.setArguments(bundle3);
                return chatFragment;
            // Not reached while getCount returns 3; any other position falls back to a status page
            // like position 0.
            default:
                Bundle bundle4 = new Bundle();
                bundle4.putSerializable("firebase_group", firebaseGroup);
                GroupChatStatusFragment groupChatStatusFragment2 = GroupChatStatusFragment.newInstance();
                groupChatStatusFragment2.setGroupStatusListner(((SafetySeshVideoConversationFragmentNew) fragment));
                groupChatStatusFragment2.setArguments(bundle4);
                return groupChatStatusFragment2;
        }

    }

    /**
     * Forwards the peer id to the controls page, if one has been created.
     */
    public void enableJoinButton(int peer_id) {
        if (fragment2 != null) {
            fragment2.enableJoinButton(peer_id);
        }

    }

    public void disableJoinButton(int id) {
        if (fragment2 != null) {
            fragment2.disableJoinButton(id);
        }
    }

    public void setEnableCrossButton() {
        if (fragment2 != null) {
            fragment2.setEnableCrossButton();
        }

    }

    /**
     * The state pager can hand back a fragment it already holds, for example one restored after
     * recreation, without calling getItem, so the setter-based listeners are attached again here.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        SafetySeshVideoConversationFragmentNew listener = (SafetySeshVideoConversationFragmentNew) fragment;
        if (item instanceof GroupChatStatusFragment) {
            ((GroupChatStatusFragment) item).setGroupStatusListner(listener);
        } else if (item instanceof SafetySeshChatControlsFragment) {
            // Replaces any instance kept by getItem with the one the pager really uses.
            fragment2 = (SafetySeshChatControlsFragment) item;
            fragment2.setToggleListner(listener);
            fragment2.setMainChatListner(listener);
        } else if (item instanceof ChatFragment) {
            ((ChatFragment) item).setChatListner(listener);
            ((ChatFragment) item).setDeleteChatListner(listener);
        }
        return item;
    }

    @Override
    public int getCount() {
        // Fixed at three pages, matching cases 0 to 2 in getItem.
        return 3;
    }
}
