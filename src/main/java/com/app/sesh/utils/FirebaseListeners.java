package com.app.sesh.utils;

import android.content.Context;
import android.util.Log;

import com.app.sesh.Core.CoreApp;
import com.app.sesh.adapters.NewGroupAdapter;
import com.app.sesh.callbacks.HomeUpdateCallback;
import com.app.sesh.fragment.HomeFragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The Realtime Database paths the app uses, and the listener that feeds the home screen its groups.
 *
 * Paths (the same literals the rest of the code writes by hand):
 * appusers/<qbid> the app user (groups/<gid> holds the user's entry per group), users/<number> the
 * user by phone number, appgroups/<gid> the groups (Constant.GROUP_PATH), history/<gid>,
 * groupsession/ and pokesession/ (Constant), safetylocation/ (Constant), notifications/<number>,
 * invited/<number> (unregistered people invited to groups) and .info/connected.
 *
 * The home listener (setUpUserListener) watches the current user's group entries at
 * appusers/<qbid>/groups and, for each group listed there, the group itself at appgroups/<gid>.
 * What it finds goes to HomeFragment, on the main thread:
 * - a group's data, as a FirebaseGroup: posted on the bus while the home screen is visible
 *   (HomeFragment.onGroupReceived), otherwise handed to the HomeUpdateCallback that HomeFragment
 *   registered, as the bus does not reach a stopped fragment;
 * - the id of a group that no longer exists (or whose node lacks its groupQbid), or that Home's
 *   list holds and the user's entries no longer name, as a String on the bus
 *   (HomeFragment.removeOrphanGroup and removeGroupEvent); while the home screen is not visible
 *   the group also leaves HomeFragment.mGroupList here, which Home shows when it resumes;
 * - NO_GROUP_MESSAGE on the bus when the user has no group (HomeFragment.onNoGroupEvent).
 * Otto hands a String to every String subscriber, so each String post reaches all three of them.
 */
public class FirebaseListeners {

    private static final String TAG = "FirebaseListeners";

    /**
     * Posted when the user's group entries are empty. It is also used as a child key by
     * HomeFragment.removeOrphanGroup, so it holds no character Firebase refuses in a key.
     */
    private static final String NO_GROUP_MESSAGE = "No group found";

    /**
     * Set by HomeFragment between onResume and onPause.
     */
    public static boolean isHomeFragVisible = false;

    /**
     * True while the home listener is set up.
     */
    public static boolean addedListener = false;

    private static HomeUpdateCallback homeUpdateCallback;
    private static DatabaseReference userGroupsReference;
    private static ValueEventListener userGroupsListener;
    /** Listener on appgroups/<gid> for each group id in the user's entries. */
    private static final Map<String, ValueEventListener> groupListeners = new HashMap<>();
    /** Whether NO_GROUP_MESSAGE went out for the present empty state, so it goes out once. */
    private static boolean noGroupPosted = false;

    /**
     * Registers the callback that receives group updates while the home screen is not visible.
     */
    public FirebaseListeners(HomeUpdateCallback callback) {
        homeUpdateCallback = callback;
    }

    /**
     * Starts (or starts again) the home listener for the current user, after removing one set up
     * before. Each group's present data is delivered again once the listeners are added.
     */
    public static void setUpUserListener(Context context) {
        removeUserEventListener(context);
        noGroupPosted = false;
        userGroupsReference = getUserGroupRefPath(context);
        userGroupsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                onUserGroupsChanged(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "user groups listener cancelled: " + databaseError);
            }
        };
        userGroupsReference.addValueEventListener(userGroupsListener);
        addedListener = true;
        Log.e(TAG, "setUpUserListener: listening at " + userGroupsReference);
    }

    /**
     * Removes the home listener and every group listener it added (used at logout).
     */
    public static void removeUserEventListener(Context context) {
        if (userGroupsReference != null && userGroupsListener != null) {
            userGroupsReference.removeEventListener(userGroupsListener);
        }
        userGroupsReference = null;
        userGroupsListener = null;
        for (Map.Entry<String, ValueEventListener> entry : groupListeners.entrySet()) {
            getGroupPath().child(entry.getKey()).removeEventListener(entry.getValue());
        }
        groupListeners.clear();
        addedListener = false;
    }

    /**
     * Follows the set of group ids in the user's entries: a new id gets a group listener, an id
     * that is gone loses its listener, and the home list's groups that are gone are posted so that
     * it drops them. Changes inside an entry (badge, date) are left to the list's own listeners.
     */
    private static void onUserGroupsChanged(DataSnapshot dataSnapshot) {
        Set<String> groupIds = new HashSet<>();
        for (DataSnapshot child : dataSnapshot.getChildren()) {
            groupIds.add(child.getKey());
        }

        Iterator<Map.Entry<String, ValueEventListener>> iterator = groupListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ValueEventListener> entry = iterator.next();
            if (!groupIds.contains(entry.getKey())) {
                getGroupPath().child(entry.getKey()).removeEventListener(entry.getValue());
                iterator.remove();
                Log.e(TAG, "group left the user's entries: " + entry.getKey());
            }
        }

        // Home is off the bus while another screen replaces it, and its static list outlives its
        // view: each group the list still holds that the entries no longer name (its placeholder
        // tiles aside) is posted on every change, so a removal Home missed reaches it once it
        // listens again.
        for (FirebaseGroup group : HomeFragment.mGroupList.toArray(new FirebaseGroup[0])) {
            if (!groupIds.contains(group.getGroupQbid()) && !group.equals(NewGroupAdapter.getDummyVideoGroup())
                    && !group.equals(NewGroupAdapter.getDummySafetySeshGroup())) {
                postGroupGone(group.getGroupQbid());
            }
        }

        for (String groupId : groupIds) {
            if (!groupListeners.containsKey(groupId)) {
                ValueEventListener listener = groupListener(groupId);
                groupListeners.put(groupId, listener);
                getGroupPath().child(groupId).addValueEventListener(listener);
            }
        }

        if (groupIds.isEmpty()) {
            if (!noGroupPosted) {
                noGroupPosted = true;
                Log.e(TAG, "user has no group");
                BusProvider.getInstance().post(NO_GROUP_MESSAGE);
            }
        } else {
            noGroupPosted = false;
        }
    }

    /**
     * Posts the id of a group that is gone. The bus does not reach a stopped Home, and a Home that
     * resumes does not listen again, so while Home is not visible the group leaves its list here.
     */
    private static void postGroupGone(String groupId) {
        FirebaseGroup group = HomeFragment.getGroup(groupId);
        if (!isHomeFragVisible && group != null) {
            HomeFragment.mGroupList.remove(group);
        }
        BusProvider.getInstance().post(groupId);
    }

    private static ValueEventListener groupListener(final String groupId) {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.hasChild("groupQbid")) {
                    // The user's entry names a group that does not exist, or a node that writes
                    // to a deleted group left behind.
                    Log.e(TAG, "orphan group: " + groupId);
                    postGroupGone(groupId);
                    return;
                }
                FirebaseGroup group = dataSnapshot.getValue(FirebaseGroup.class);
                if (isHomeFragVisible || homeUpdateCallback == null) {
                    BusProvider.getInstance().post(group);
                } else {
                    homeUpdateCallback.updateHomeWhileAppInBackground(group);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "group listener cancelled: " + groupId + " " + databaseError);
            }
        };
    }

    /**
     * Writes the start of a sesh into the group's history for today under the session id, the node
     * that the call screen completes with endTime when the sesh closes.
     */
    public static void updateHistorySeshStarted(String groupId, String sessionId) {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("startTime", DateTimeUtils.getTimeStampInUTC());
            map.put("type", "2");
            map.put("timestamp", GroupHistoryUtils.getTimeStamp());
            getHistoryPath(groupId)
                    .child(DateTimeUtils.getGroupHistoryDate())
                    .child(sessionId).updateChildren(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** appusers/<qbid> */
    public static DatabaseReference getUserPath(String qbid) {
        return FirebaseDatabase.getInstance().getReference("appusers/" + qbid);
    }

    /** users/<number> */
    public static DatabaseReference getRawUserPath(String number) {
        return FirebaseDatabase.getInstance().getReference("users/" + number);
    }

    /** appusers/<current user's id> */
    public static DatabaseReference getCurrentAppUserNode() {
        return getUserPath(CommonUtil.getCurrentUser(CoreApp.getInstance()).getId());
    }

    /** users/<current user's number> */
    public static DatabaseReference getCurrentUserNode() {
        return getRawUserPath(CommonUtil.getCurrentUser(CoreApp.getInstance()).getPhone());
    }

    /** appgroups/ */
    public static DatabaseReference getGroupPath() {
        return FirebaseDatabase.getInstance().getReference(Constant.GROUP_PATH);
    }

    /** appgroups/<gid>/members: the group's members, keyed by qbid. */
    public static DatabaseReference getGroupPath(String groupId) {
        return FirebaseDatabase.getInstance().getReference(Constant.GROUP_PATH + groupId + "/members");
    }

    /** appgroups/<gid>/members of the given group. */
    public static DatabaseReference getGroupMembers(FirebaseGroup group) {
        return getGroupPath(group.getGroupQbid());
    }

    /** history/<gid>/, kept synced. */
    public static DatabaseReference getHistoryPath(String groupId) {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("history/" + groupId + "/");
        reference.keepSynced(true);
        return reference;
    }

    /** invited: unregistered numbers, each with the groups it was invited to. */
    public static DatabaseReference getInvitedPath() {
        return FirebaseDatabase.getInstance().getReference("invited");
    }

    /** notifications/<number> */
    public static DatabaseReference getNotificationData(String number) {
        return FirebaseDatabase.getInstance().getReference("notifications/" + number);
    }

    /** groupsession/ */
    public static DatabaseReference getGroupSessionPath() {
        return FirebaseDatabase.getInstance().getReference(Constant.GROUP_SESSION);
    }

    /** pokesession/ */
    public static DatabaseReference getPokeSessionPath() {
        return FirebaseDatabase.getInstance().getReference(Constant.POKE_SESSION);
    }

    /** safetylocation/ */
    public static DatabaseReference getSafetySeshGroupLastLocationPath() {
        return FirebaseDatabase.getInstance().getReference(Constant.SAFETY_GROUP_LOCATION_PATH);
    }

    /** .info/connected */
    public static DatabaseReference getDatabaseConnectionInfo() {
        return FirebaseDatabase.getInstance().getReference(".info/connected");
    }

    /** users/<number>: the user who did something, as notifications name them (doneBy). */
    public static DatabaseReference getUsersData(String number) {
        return getRawUserPath(number);
    }

    /** appusers/<qbid>/groups */
    public static DatabaseReference getUsersGroupPath(String qbid) {
        return getUserPath(qbid).child("groups");
    }

    /** appusers/<current user's id>/groups, kept synced. */
    public static DatabaseReference getUserGroupRefPath(Context context) {
        DatabaseReference reference = getUsersGroupPath(CommonUtil.getCurrentUser(context).getId());
        reference.keepSynced(true);
        return reference;
    }
}
