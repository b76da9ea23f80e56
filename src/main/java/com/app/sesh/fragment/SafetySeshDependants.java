/*
 * Lists the admins of every broadcast group the signed-in user belongs to, and lets the user leave
 * one of those groups with a long press. onCreateView resets the shared state and calls
 * loadAllGroups, which reads the user's groups once and keeps the broadcast ones in
 * userGroupModels. loadGroupRelatedDetails then walks those groups one at a time, using the index
 * field. For each admin other than the user, it reads the admin's record into userDataModels and
 * shows the list once the walk ends. A confirmed long press runs leaveFromGroupOnFB, which removes
 * both sides of the membership, writes history, redraws the list, sends a push message and appends
 * a notification record.
 */
package com.app.sesh.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.Interface.OnDialogConfirm;
import com.app.sesh.R;
import com.app.sesh.adapters.SafetySeshDependantsAdapter;
import com.app.sesh.model.UserGroupModel;
import com.app.sesh.retrofit.RestClient;
import com.app.sesh.utils.AlertDialogUtils;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.FirebaseUserUtils;
import com.app.sesh.utils.GroupHistoryUtils;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.NotificationPojo;
import com.app.sesh.utils.UsersDataModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SafetySeshDependants extends BaseFragment {
    /**
     * Log tag used by the Log calls in the leave, remove and notification callbacks.
     */
    String TAG = "GroupInfo";
    int size = 0;
    /**
     * Looked up by user id in removeUsersFromFBGroup to get the removed member's phone number for
     * the history entry.
     */
    Map<String, MyDataModel> MemberDetailList = new HashMap<>();
    String groupId;
    String groupType;
    /**
     * Group whose members getGroupMembers and getUsersToken read.
     */
    FirebaseGroup group;
    /**
     * Set to the group now being loaded and read inside its admin callbacks. Groups load one at a
     * time and index moves on only after every admin lookup returns, so the value the callbacks
     * read matches their own group.
     */
    String groupQbid = null;
    ImageView ivAddParticipant;
    private RecyclerView recyclerGroupinfo;
    private SafetySeshDependantsAdapter safetySeshDependantsAdapter;
    /**
     * Device tokens that getUsersToken collects from every member except the one matching its
     * userId argument.
     */
    private ArrayList<String> tokens = new ArrayList<>();
    private String userName;
    /**
     * Set back to true before each leave notification and cleared by getUsersToken once every
     * token and the name are known.
     */
    private boolean needNotification = true;
    /**
     * Only assigned here, to an empty list, so the non-null check in confirmDialogLeave passes.
     */
    private List<MyDataModel> groupMembers = new ArrayList<>();
    private TextView tvNoData;
    /**
     * Broadcast groups of the current user, filled by loadAllGroups and walked in order by
     * loadGroupRelatedDetails.
     */
    private ArrayList<UserGroupModel> userGroupModels = new ArrayList<>();
    /**
     * Admin records shown in the list. The adapter is built on this list, and leaving removes an
     * entry by its list position.
     */
    private ArrayList<UsersDataModel> userDataModels = new ArrayList<>();

    /**
     * Passes the pressed admin and its position to the confirmation dialog. The position is later
     * used to remove that entry from userDataModels.
     */
    SafetySeshDependantsAdapter.OnItemLongClickListener itemLongClickListener = new SafetySeshDependantsAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(UsersDataModel aUser, int pos) {
            confirmDialogLeave("", "Are you sure you want to leave group ", "Yes", "No", aUser, pos);
        }
    };

    /**
     * Set when the groups load and again in the leave flow if still null. Its id, phone and full
     * name go into the removal, history and notification writes.
     */
    private AgoraUser currentUser;

    /**
     * Calendar.getTimeInMillis counts milliseconds since the epoch whatever the zone, so setting
     * GMT does not change the value. The result is stored as the notification timestamp in
     * milliseconds.
     */
    public static long getTimeStamp() {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return cal.getTimeInMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hands the layout resource to the BaseFragment overload of onCreate.
        super.onCreate(savedInstanceState, R.layout.safety_sesh_dependants);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets the walk before each load: isFirstTime lets loadGroupRelatedDetails run, and both
        // lists and the index start empty. Without this, a recreated view would append duplicates.
        // The Firebase reads answer asynchronously, after this method has returned.
        isFirstTime = true;
        userGroupModels.clear();
        userDataModels.clear();
        index = 0;
        loadAllGroups();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Called from bindControls. Sets the toolbar title and hides the empty-state text until the
     * loads decide what to show.
     */
    private void iniVariables() {
        getGroupDetails();
        textMainTitle.setText("Safety Sesh Dependants");
        tvNoData.setVisibility(View.GONE);
    }

    /**
     * Reads appusers/<userId>/image/ once and logs the value it finds.
     */
    public void GetUserImage(final String userId) {
        Log.e("user id is", userId);
        String path = "appusers/" + userId + "/image/";
        DatabaseReference getFirebaseDatabase = FirebaseDatabase.getInstance().getReference(path);
        // keepSynced keeps a local copy of this path in sync, so later reads can be served from
        // the cache.
        getFirebaseDatabase.keepSynced(true);
        getFirebaseDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e("Image_url of user", "" + dataSnapshot.getValue());
                String URL = (String) dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Reads the user's groups once, like the group and admin reads that follow: the list is
     * loaded once per view (isFirstTime), and leaving a group updates it in place.
     */
    public void loadAllGroups() {
        currentUser = CommonUtil.getCurrentUser(getContext());

        // A single-value read answers once, so later changes to the user's groups do not reload
        // the list while this view is shown.
        FirebaseListeners.getUsersGroupPath(currentUser.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    // The snapshot is a map from group key to that group's record for this user.
                    HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.getValue();
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        HashMap<String, Object> singleUser = (HashMap<String, Object>) entry.getValue();
                        UserGroupModel userGroupModel = new UserGroupModel();
                        // Because && binds tighter than ||, the record passes when either spelling
                        // of the key equals broadcast. Example: a record with only groupType =
                        // broadcast passes, and its type is taken from groupType. If GroupType =
                        // private and groupType = broadcast, it also passes, but GroupType wins
                        // below and the record is then filtered out.
                        if (singleUser.get("GroupType") != null && singleUser.get("GroupType").equals("broadcast") || singleUser.get("groupType") != null && singleUser.get("groupType").equals("broadcast")) {
                            if (singleUser.containsKey("GroupType")) {
                                userGroupModel.setGroupType(String.valueOf(singleUser.get("GroupType")));
                            } else if (singleUser.containsKey("groupType")) {
                                userGroupModel.setGroupType(String.valueOf(singleUser.get("groupType")));
                            }
                            // String.valueOf turns a missing key into the text "null" rather than
                            // a null reference.
                            userGroupModel.setBadge(String.valueOf(singleUser.get("badge")));
                            userGroupModel.setGqbid(String.valueOf(singleUser.get("gqbid")));
                            userGroupModel.setDate(String.valueOf(singleUser.get("date")));
                            userGroupModel.setGroupname(String.valueOf(singleUser.get("groupname")));
                        }

                        // Records that failed the broadcast test keep a null group type, so only
                        // broadcast groups reach the list.
                        if (userGroupModel.getGroupType() != null && userGroupModel.getGroupType().equals("broadcast"))
                            userGroupModels.add(userGroupModel);
                    }

                    // When the snapshot is non-null but holds no broadcast group, the empty state
                    // is shown.
                    if (userGroupModels != null && userGroupModels.size() > 0)
                        loadGroupRelatedDetails();
                    else {
                        // A snapshot with groups but none of them broadcast gets the same empty
                        // state as a user with no groups.
                        tvNoData.setVisibility(View.VISIBLE);
                        tvNoData.setText("No one has added you as a Safety Sesh contact yet.");
                        recyclerGroupinfo.setVisibility(View.GONE);
                    }
                } else {
                    tvNoData.setVisibility(View.VISIBLE);
                    tvNoData.setText("No one has added you as a Safety Sesh contact yet.");
                    recyclerGroupinfo.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled read only a log is written, and the view stays as it was.
                Log.e("Database", databaseError.toString());
            }
        });
    }

    /**
     * Position in userGroupModels of the group now being loaded; it advances once every admin
     * lookup of that group has returned.
     */
    private int index = 0;
    /**
     * Gates loadGroupRelatedDetails. It is set to false when the walk ends, so stray callbacks
     * after that fall to the empty-state branch.
     */
    private boolean isFirstTime = false;
    private boolean isResposeGotFromServer = true;

    // Walks the broadcast groups one at a time, collecting each group's admin; shows the list after the last one.
    public void loadGroupRelatedDetails() {
        // Loads the group at index while any remain, then recurses through the callbacks below.
        // Each step advances index by exactly one.
        if (isFirstTime && userGroupModels != null && userGroupModels.size() > 0 && index < userGroupModels.size()) {
            groupQbid = userGroupModels.get(index).getGqbid();
            FirebaseListeners.getGroupPath(groupQbid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.e(TAG, "onDataChange: " + dataSnapshot.toString());
                    if (dataSnapshot.getValue() != null) {
                        HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.getValue();
                        // A one-element array lets the inner callbacks decrement a shared count
                        // that a plain local variable could not be used for. Example: two admins
                        // set it to 2, and the second returning lookup brings it to 0 and moves
                        // on.
                        final int[] pending = {0};
                        for (Object value : map.values()) {
                            Object isAdmin = ((HashMap<String, Object>) value).get("isAdmin");
                            if (isAdmin != null && isAdmin.toString().equals("true"))
                                pending[0]++;
                        }
                        // A group without admins starts no lookups below, so the walk has to
                        // advance here or it would stop.
                        if (pending[0] == 0) {
                            index++;
                            loadGroupRelatedDetails();
                        }
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            HashMap<String, Object> singleUser = (HashMap<String, Object>) entry.getValue();

                            // Comparing toString lets both a Boolean true and the string "true"
                            // count as admin, the same test used when counting.
                            if (singleUser.get("isAdmin") != null && singleUser.get("isAdmin").toString().equals("true")) {
                                // One read per admin, keyed by the member's stored phone number.
                                // All of them are started before any returns.
                                FirebaseListeners.getRawUserPath(String.valueOf(singleUser.get("number"))).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.getValue() != null) {
                                            // user exists
                                            HashMap<String, Object> singleUser = (HashMap<String, Object>) dataSnapshot.getValue();
                                            UsersDataModel dataModel = new UsersDataModel();
                                            dataModel.setDevicetoken(String.valueOf(singleUser.get("devicetoken")));
                                            dataModel.setName(String.valueOf(singleUser.get("appname")));
                                            dataModel.setNumber(String.valueOf(singleUser.get("number")));
                                            dataModel.setImage(String.valueOf(singleUser.get("image")));
                                            // Integer.parseInt throws NumberFormatException when
                                            // qbid is missing, since it then reads as "null", or
                                            // when it is not numeric.
                                            dataModel.setQbid(Integer.parseInt(String.valueOf(singleUser.get("qbid"))));
                                            dataModel.setGroupQbid(groupQbid);
                                            // The user's own admin record is left out by comparing
                                            // phone numbers, so a group the user administers adds
                                            // no entry.
                                            if (!dataModel.getNumber().equals(CommonUtil.getCurrentUser(getContext()).getPhone()))
                                                userDataModels.add(dataModel);
                                        }
                                        // Index advances once every admin lookup of this group has
                                        // returned, whether or not the admin record exists.
                                        if (--pending[0] == 0) {
                                            index++;
                                            loadGroupRelatedDetails();
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        // A cancelled admin read shows the empty state. Its count
                                        // never reaches zero, so the walk stops at this group.
                                        tvNoData.setVisibility(View.VISIBLE);
                                        tvNoData.setText("No one has added you as a Safety Sesh contact yet.");
                                        recyclerGroupinfo.setVisibility(View.GONE);
                                        Log.e("Database", databaseError.toString());
                                    }
                                });
                            }
                        }

                    } else {
                        // A group with no data at its path is skipped, and the walk moves to the
                        // next one.
                        index++;
                        loadGroupRelatedDetails();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    tvNoData.setVisibility(View.VISIBLE);
                    tvNoData.setText("No one has added you as a Safety Sesh contact yet.");
                    recyclerGroupinfo.setVisibility(View.GONE);
                    Log.e("Database", databaseError.toString());
                }
            });
        } else if (isFirstTime && index >= userGroupModels.size() && userDataModels.size() > 0) {
            isFirstTime = false;
            // The adapter is built only here, once per load. The leave flow later updates this
            // same instance.
            safetySeshDependantsAdapter = new SafetySeshDependantsAdapter(getContext(), userDataModels, itemLongClickListener);
            recyclerGroupinfo.setAdapter(safetySeshDependantsAdapter);
            tvNoData.setVisibility(View.GONE);
            recyclerGroupinfo.setVisibility(View.VISIBLE);
        } else {
            // Reached when every admin was the user or no group had a readable admin. Also reached
            // when a callback arrives after the walk has ended.
            isFirstTime = false;
            tvNoData.setVisibility(View.VISIBLE);
            tvNoData.setText("No one has added you as a Safety Sesh contact yet.");
            recyclerGroupinfo.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps a live listener on one group but acts only on its first event, clearing isFirstTime at
     * once. Each admin's record is then read with its own live listener, and the list or empty
     * state is redrawn on each of those events from index and userDataModels.
     */
    private void selectContact(UserGroupModel userGroupModel) {
        groupQbid = userGroupModel.getGqbid();
        FirebaseListeners.getGroupPath(groupQbid)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (isFirstTime) {
                            isFirstTime = false;
                            isResposeGotFromServer = true;
                            if (dataSnapshot.getValue() != null) {
                                index++;
                                HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.getValue();
                                for (Map.Entry<String, Object> entry : map.entrySet()) {
                                    HashMap<String, Object> singleUser = (HashMap<String, Object>) entry.getValue();

                                    if (singleUser.get("getIsAdmin").toString().equals("true")) {
                                        FirebaseListeners.getRawUserPath(String.valueOf(singleUser.get("number"))).addValueEventListener(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.getValue() != null) {
                                                    // user exists
                                                    HashMap<String, Object> singleUser = (HashMap<String, Object>) dataSnapshot.getValue();
                                                    UsersDataModel dataModel = new UsersDataModel();
                                                    dataModel.setDevicetoken(String.valueOf(singleUser.get("devicetoken")));
                                                    dataModel.setName(String.valueOf(singleUser.get("appname")));
                                                    dataModel.setNumber(String.valueOf(singleUser.get("number")));
                                                    dataModel.setImage(String.valueOf(singleUser.get("image")));
                                                    dataModel.setQbid(Integer.parseInt(String.valueOf(singleUser.get("qbid"))));
                                                    dataModel.setGroupQbid(groupQbid);


                                                } else {
                                                    tvNoData.setVisibility(View.VISIBLE);
                                                    tvNoData.setText("No one has added you as a Safety Sesh contact yet.");
                                                    recyclerGroupinfo.setVisibility(View.GONE);
                                                }
                                                // The list is shown only when index has passed every
                                                // group and at least one admin is held. Otherwise
                                                // the empty state is shown.
                                                if (index >= userGroupModels.size() && userDataModels.size() > 0) {
                                                    safetySeshDependantsAdapter = new SafetySeshDependantsAdapter(getContext(), userDataModels, itemLongClickListener);
                                                    recyclerGroupinfo.setAdapter(safetySeshDependantsAdapter);
                                                    tvNoData.setVisibility(View.GONE);
                                                    recyclerGroupinfo.setVisibility(View.VISIBLE);
                                                } else {
                                                    tvNoData.setVisibility(View.VISIBLE);
                                                    tvNoData.setText("No one has added you as a Safety Sesh contact yet.");
                                                    recyclerGroupinfo.setVisibility(View.GONE);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                Log.e("Database", databaseError.toString());
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("Database", databaseError.toString());
                    }
                });
    }

    /**
     * Hands the group field to FirebaseListeners.getGroupMembers.
     */
    private void getGroupMembers() {
        FirebaseListeners.getGroupMembers(group);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Removes the user from the group's members first, then the group from the user's record; the
     * second step runs only if the first succeeds.
     */
    private void removeUsersFromFBGroup(final String groupQbId, final String userId,
                                        String doneBy, String doneById, String groupName) {
        // First removes the member from the group's members child. The user's own group entry is
        // removed only once this succeeds.
        FirebaseListeners.getGroupPath().child(groupQbId).child("members").child(userId).removeValue(
                new DatabaseReference.CompletionListener() {                                // Remove from Group
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        Log.e(TAG, "removeUsersFromFBGroup: databaseError:" + databaseError + " , databaseReference:" + databaseReference);
                        if (databaseError == null) {
                            FirebaseListeners.getUserPath(userId).child("groups").child(groupId).removeValue
                                    (new DatabaseReference.CompletionListener() {                   // Remove From User
                                        @Override
                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                            Log.e(TAG, "removeUsersFromFBGroup user : databaseError:" + databaseError + " , databaseReference:" + databaseReference);
                                            if (databaseError == null) {
                                                FirebaseUserUtils.updateTimeStampAndBadges(groupMembers, groupQbId, getContext());

                                                // The date is written in seconds, milliseconds
                                                // divided by 1000. Example: 1,700,000,000,500 ms is
                                                // stored as 1,700,000,000.
                                                final Calendar cal = Calendar.getInstance();
                                                cal.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                                                // Update Date for same group for current user
                                                FirebaseListeners.getUserPath(String.valueOf(currentUser.getId()))
                                                        .child("groups")
                                                        .child(groupQbId).child("date")
                                                        .setValue(cal.getTimeInMillis() / 1000);

                                                // The history entry gets a one-item list holding the
                                                // removed member's number, with the current user as
                                                // the actor.
                                                ArrayList<String> arr = new ArrayList<>();

                                                arr.add(MemberDetailList.get(userId).getNumber());

                                                FirebaseUserUtils.updateTimeStampAndBadges(groupMembers, groupId, getContext());

                                                GroupHistoryUtils.updateHistoryOnRemovedFromGroup("removed", groupQbId,
                                                        arr, currentUser.getPhone());
                                                // Every branch of both completion listeners closes
                                                // the progress dialog, so it never stays open after
                                                // a write ends.
                                                cancelProgressDialog();
                                            } else {
                                                Log.e(TAG, "removeUsersFromFBGroup user : databaseError:" + databaseError + " , databaseReference:" + databaseReference);
                                                cancelProgressDialog();
                                            }

                                        }
                                    });
                        } else {
                            cancelProgressDialog();
                        }
                    }
                }
        );
    }

    @Override
    protected void initView(View view) {
        initToolBar();
        // A vertical LinearLayoutManager is set before any adapter arrives, so the list can draw
        // once loadGroupRelatedDetails attaches one.
        recyclerGroupinfo = (RecyclerView) view.findViewById(R.id.recyclerSeshDependants);
        recyclerGroupinfo.setLayoutManager(new LinearLayoutManager(getActivity()));
        ivAddParticipant = view.findViewById(R.id.img_notification);
        tvNoData = view.findViewById(R.id.tv_no_data);
        // The toolbar's notification icon slot is reused to show the add-participant image.
        ivAddParticipant.setImageResource(R.drawable.ic_addparticipant);
        imgBack.setImageResource(R.drawable.back_icon);
    }

    @Override
    protected void bindControls() {
        iniVariables();
        // Clicks are routed to onClick, where the back-layout and back-image ids both call
        // onBackPressed.
        ivAddParticipant.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layback:
                getActivity().onBackPressed();
                break;
            case R.id.imgback:
                getActivity().onBackPressed();
                break;
        }

    }

    /**
     * Order: remove the group from the user's record, then remove the user from the group's
     * members, then update history, the list and the notifications. The list and notifications are
     * updated only if the member removal succeeds.
     */
    private void leaveFromGroupOnFB(final String groupQbId, final String userId, String doneBy,
                                    final UsersDataModel aUser, int pos) {

        // userId is the current user's id, passed from confirmDialogLeave. The group entry is
        // removed from the user's record first.
        FirebaseListeners.getUserPath(userId).child("groups").child(groupQbId).removeValue
                (new DatabaseReference.CompletionListener() {                   // Remove From User
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        Log.e(TAG, "leaveFromGroupOnFB,databaseError:" + databaseError + " databaseReference:" + databaseReference);
                        if (databaseError == null) {
                            FirebaseListeners.getGroupPath().child(groupQbId).child("members").child(userId).removeValue(
                                    new DatabaseReference.CompletionListener() {                                // Remove from Group
                                        @Override
                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                            Log.e(TAG, "leaveFromGroupOnFB,inner databaseError:" + databaseError + " databaseReference:" + databaseReference);
                                            // If the member removal fails, the dialog is closed
                                            // and the list is left unchanged.
                                            if (databaseError != null) {
                                                cancelProgressDialog();
                                                return;
                                            }
                                            // currentUser can still be null if the group load
                                            // never ran, so it is fetched again before its phone
                                            // is read.
                                            if (currentUser == null) {
                                                currentUser = CommonUtil.getCurrentUser(getContext());
                                            }
                                            ArrayList<String> numbers = new ArrayList<>();
                                            numbers.add(currentUser.getPhone());
                                            GroupHistoryUtils.updateHistoryOnLeftFromGroup("left the group",
                                                    groupQbId, numbers, currentUser.getPhone());
                                            // Removes by the position captured at long-press time,
                                            // then redraws the same list through the adapter built
                                            // in loadGroupRelatedDetails.
                                            userDataModels.remove(pos);
                                            if (userDataModels != null && userDataModels.size() > 0) {
                                                tvNoData.setVisibility(View.GONE);
                                                recyclerGroupinfo.setVisibility(View.VISIBLE);
                                                safetySeshDependantsAdapter.updateAdapter(userDataModels);
                                            } else {
                                                tvNoData.setVisibility(View.VISIBLE);
                                                tvNoData.setText("No one has added you as a Safety Sesh contact yet.");
                                                recyclerGroupinfo.setVisibility(View.GONE);
                                            }
                                            cancelProgressDialog();
                                            // Resets the flag before the push to the admin's
                                            // device token and the notification record under the
                                            // admin's phone number, with type 1.
                                            needNotification = true;
                                            triggerNotification(aUser.getDevicetoken(), groupQbId);
                                            updateNotificationData(aUser.getNumber(), currentUser.getPhone(), null, " is no longer your emergency contact ", "1");
                                        }
                                    }
                            );
                        } else {
                            cancelProgressDialog();
                        }
                    }
                });
    }


    /**
     * Returns notifications/<topic> and keeps it synced locally. Topics here are phone numbers.
     */
    public DatabaseReference getFeedBackPath(String topic) {
        String path = "notifications/" + topic;
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(path);
        databaseReference.keepSynced(true);
        return databaseReference;
    }

    /**
     * push() creates a child with a generated unique key, so each call appends a record instead of
     * overwriting one. groupName is left out when null, and the completion only logs.
     */
    public void updateNotificationData(String topic, String doneBy, String groupName, String message, String messageType) {
        Map<String, Object> sendData = new HashMap<>();
        sendData.put("doneBy", doneBy);
        if (groupName != null)
            sendData.put("groupName", groupName);
        sendData.put("message", message);
        sendData.put("timestamp", getTimeStamp());
        sendData.put("type", messageType);
        getFeedBackPath(topic).push().setValue(sendData, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Log.e(TAG, "onComplete: dadabaseError: " + databaseError + " , databaseReference: " + databaseReference);
            }
        });

    }


    /**
     * On confirmation, leaves the pressed admin's group, taking the group id from the admin record
     * and the user id from currentUser. Declining does nothing.
     */
    private void confirmDialogLeave(String mesgTitle, String msg, String PleftText, String NeRighText,
                                    final UsersDataModel aUser, final int pos) {
        AlertDialogUtils.alertConfirm(getActivity(), mesgTitle, msg, PleftText, NeRighText, new OnDialogConfirm() {
            @Override
            public void onConfirmed(boolean isOk) {
                if (isOk && groupMembers != null) {
                    leaveFromGroupOnFB(aUser.getGroupQbid(), String.valueOf(currentUser.getId()), null, aUser, pos);
                }
            }
        });
    }

    /**
     * Attaches a live listener to each member of group. The member whose qbid equals userId
     * supplies userName, and every other member adds a token. needNotification is cleared once the
     * token count is one less than the member count and the name is known. Example: four members
     * clear it after three tokens.
     */
    private void getUsersToken(final int userId) {
        final Map<String, MyDataModel> users = group.getMembers();
        tokens.clear();
        for (String uid : users.keySet()) {
            FirebaseListeners.getUserPath(uid).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        UsersDataModel dataModel = dataSnapshot.getValue(UsersDataModel.class);
                        if (dataModel != null) {
                            if (dataModel.getQbid() == (userId))
                                userName = dataModel.getName();
                            else {
                                tokens.add(dataModel.getDevicetoken());
                            }
                            if (tokens.size() == users.size() - 1 && userName != null) {
                                if (needNotification) needNotification = false;
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Sends "<full name> has left the group." to one device token through the REST notification
     * service, tagged with the group id and GroupChat.
     */
    private void triggerNotification(String deviceToken, String groupId) {
        RestClient.getNotificationServices()
                .sendPushMesage(NotificationPojo.getNotificationDataGroup(deviceToken,
                        currentUser.getFullName() + " has left the group.",
                        groupId, "GroupChat"))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // A null body, unreadable text or malformed JSON throws into the catch
                        // below, which closes the progress dialog.
                        try {
                            String jsonString = response.body().string();
                            if (!TextUtils.isEmpty(jsonString)) {
                                JSONObject obj = new JSONObject(jsonString);
                                int ret = obj.optInt("success");
                            }
                        } catch (Exception e) {
                            cancelProgressDialog();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A transport failure is only logged.
                        Log.e(TAG, "Exit User Notification Failure: " + call.toString());
                    }
                });
    }

    private void getGroupDetails() {
    }


}
