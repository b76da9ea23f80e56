/*
 * Shows one safety group's screen: its activity history, a button for the creator to start a call
 * session, and a leave option for other members. initView reads the group from the fragment
 * arguments. bindControls picks the admin, builds the history adapter, and for the creator starts
 * a session at once if permissions allow. onResume attaches a group listener and a history
 * listener, and onStop removes them. The group listener closes the screen once the current user is
 * no longer in the group. Leaving is an ordered chain of Firebase writes that ends in a history
 * entry and a notification to the admin.
 */
package com.app.sesh.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.Interface.OnDialogConfirm;
import com.app.sesh.R;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.adapters.HistoryAdapter;
import com.app.sesh.model.HistoryData;
import com.app.sesh.model.History_pojo;
import com.app.sesh.newvideoconf.SafetySeshCallActivityNew;
import com.app.sesh.utils.AlertDialogUtils;
import com.app.sesh.utils.BusProvider;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.FirebaseUserUtils;
import com.app.sesh.utils.GroupHistoryUtils;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.StaticValues;
import com.app.sesh.utils.utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Fields hold the group being shown, the Firebase references it is read from, and the two value
 * listeners that are attached in onResume and detached in onStop and when the screen closes.
 */
public class SafetySeshGroupDetailFragment extends BaseFragment {

    private static final String TAG = "SafetyDetailFrag";

    LinearLayout llStartSesh;
    RecyclerView historyrecycler;
    HistoryAdapter historyAdapter;
    DatabaseReference historyRef;
    FirebaseGroup firebaseGroup;
    /**
     * Set by setGroupAdmin to the admin's name followed by "'s Safety Sesh", the same text put in
     * the toolbar title.
     */
    String groupName;
    /**
     * Once updateBadge runs this stays true, so the badge is reset only on the first resume of
     * this fragment instance.
     */
    boolean updateBadgeDone;
    String start;
    ArrayList<History_pojo> historylist = new ArrayList<>();
    private AgoraUser currentUser;
    /**
     * The first member found with the admin flag. Its number is the recipient of the notification
     * sent when the current user leaves.
     */
    private MyDataModel admin;
    DatabaseReference mGroupReference;
    /**
     * Request code for the system location settings screen. onActivityResult reacts only to this
     * code and checks GPS again when it comes back.
     */
    private final int GPS_RESULT_CODE = 1212;
    /**
     * All three must be granted before startConference is reached through the permission path.
     */
    String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO};
    String dialogID;
    /**
     * Used both for the runtime permission request and for opening the app settings screen.
     * onActivityResult does nothing for it, so returning from settings does not start a session.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 404;
    int type = 1;
    /**
     * The adapter gets this exact list, so the history listener clears and refills it in place
     * instead of replacing it.
     */
    private ArrayList<HistoryData> historyDataList = new ArrayList<>();
    /**
     * Member values copied from the group map. They are refreshed by the group listener and passed
     * to the badge update after leaving.
     */
    private List<MyDataModel> groupMembers = new ArrayList<>();
    private LocationManager locationManager;

    /**
     * Called by the group listener with the snapshot key, which is the group id because the
     * reference is the group path's child for that id. Listeners are detached before going back so
     * no further callbacks reach this fragment after it closes.
     */
    public void removeGroupEvent(String qbId) {
        Log.e(TAG, "removeGroupEvent: " + qbId);
        if (qbId.equalsIgnoreCase(firebaseGroup.getGroupQbid())) {
            // The event belongs to the group shown here
            removeGroupEventListener();
            getActivity().onBackPressed();
        }
    }

    /**
     * The layout goes to BaseFragment's two-argument onCreate instead of the one-argument override
     * calling super directly, hence the lint suppression.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0, R.layout.fragment_safety_group_detail);
    }

    @Override
    protected void initView(View v) {
        // Loaded first because the id and phone of this user are compared against group data in
        // nearly every later step.
        currentUser = CommonUtil.getCurrentUser(getContext());
        llStartSesh = v.findViewById(R.id.ll_start_sesh);
        historyrecycler = v.findViewById(R.id.recycler_history);
        Log.d(TAG, "dialogueId dialogueId3" + dialogID);
        // The group arrives as a serializable argument. If it is missing, the screen shows a toast
        // and goes back, and the return skips the layout manager and location manager setup.
        firebaseGroup = (FirebaseGroup) getArguments().getSerializable("firebase_group");
        if (firebaseGroup == null) {
            utils.showToast(getActivity(),"Firebase group is null");
            getActivity().onBackPressed();
            return;
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        historyrecycler.setLayoutManager(layoutManager);
        // Only isGpsEnable reads this.
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    protected void bindControls() {
        initToolBar();
        historylist.clear();
        imgBack.setImageResource(R.drawable.back_icon);
        imgNotification.setVisibility(View.VISIBLE);
        imgNotification.setBackgroundResource(R.drawable.ic_dots);
        // Both the dots icon and the start button are routed to this fragment's onClick.
        imgNotification.setOnClickListener(this);
        llStartSesh.setOnClickListener(this);
        groupMembers = new ArrayList<>(firebaseGroup.getMembers().values());
        // Runs before the adapter is built so the title is set. It may go back immediately if no
        // member is an admin.
        setGroupAdmin();
        // The same history reference is handed to the adapter and later gets the history listener.
        historyRef = FirebaseListeners.getHistoryPath(firebaseGroup.getGroupQbid());
        // Only the group creator sees the start button, and the adapter gets true for that flag.
        // For the creator, opening the screen tries to start a session right away through
        // loadVideoScreen.
        if (firebaseGroup.getCreatedBy().equalsIgnoreCase(currentUser.getId())) {
            llStartSesh.setVisibility(View.VISIBLE);
            FBEventLog.logevent(getActivity(), CustomEvent.startSafetyFromMainScreen, null);
            historyAdapter = new HistoryAdapter(getContext(), historyDataList, historyRef, true, true,
                    firebaseGroup.getCreatedBy());
            loadVideoScreen();
        } else {
            historyAdapter = new HistoryAdapter(getContext(), historyDataList, historyRef, true, false,
                    firebaseGroup.getCreatedBy());
            llStartSesh.setVisibility(View.GONE);
        }
        // The group node reference the group listener is attached to in onResume.
        mGroupReference = FirebaseListeners.getGroupPath().child(firebaseGroup.getGroupQbid());
        historyrecycler.setAdapter(historyAdapter);
        // Emptied here and filled by the history listener once it is attached in onResume.
        historyDataList.clear();
    }

    /**
     * When Permissions returns false it has already requested the missing ones, and the flow
     * continues in onRequestPermissionsResult instead.
     */
    public void loadVideoScreen() {
        if (Permissions()) {
            showProgressDialog("Fueling up the servers");
            startConference();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If GPS is still off after the settings screen, the prompt is shown again. This repeats
        // until GPS is on or the user taps No.
        if (requestCode == GPS_RESULT_CODE) {
            if (isGpsEnable()) {
                startConference();
            } else {
                turnOnGpsRequest();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving after the fragment is detached would find no activity, so they are
        // dropped.
        if (!isAdded()) {
            return;
        }
        try {
            // Brief fade to 0.8 opacity as press feedback on the tapped view.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.8F);
            v.startAnimation(alphaAnimation);
            switch (v.getId()) {
                case R.id.img_notification:
                    // The creator gets the group info screen, and every other member gets the
                    // leave confirmation.
                    if (firebaseGroup.getCreatedBy().equals(currentUser.getId())) {
                        Fragment fragment = SafetySeshGroupInfo.getInstance(firebaseGroup, false);
                        ((HomeActivity) getActivity()).addFragment2(fragment);
                    } else {
                        int[] location = new int[2];
                        imgNotification.getLocationOnScreen(location);
                        Point p = new Point();
                        // The point is the icon's on-screen position moved 250 px left and 120 px
                        // down.
                        p.x = location[0] - 250;
                        p.y = location[1] + 120;
                        showPopupWindow(p);
                    }
                    break;
                case R.id.imgback:
                case R.id.layback:
                    Log.e(TAG, "backpress");
                    // The listener is cleared so a second tap during the animation cannot trigger
                    // another back press.
                    v.setOnClickListener(null);
                    v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                    getActivity().onBackPressed();
                    break;
                case R.id.ll_start_sesh:
                    FBEventLog.logevent(getActivity(), CustomEvent.startSafetyFromDetailScreen, null);
                    // Shared static flags are reset so the session starts as a fresh, non-listener
                    // join.
                    StaticValues.asListenerRole = false;
                    StaticValues.isNeedRejoin = false;
                    StaticValues.asListenerRole = false;
                    if (Permissions()) {
                        showProgressDialog("Fueling up the servers");
                        startConference();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showPopupWindow(Point p) {
        try {
            confirmDialogLeave("Leave Group", "Are you sure you want to leave this Safety group?",
                    "Yes", "No");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a true result from the confirmation callback leads to leaving the group.
     */
    private void confirmDialogLeave(String title, String msg, String positiveBtn, String negativeBtn) {

        AlertDialogUtils.alertConfirm(getActivity(), title, msg, positiveBtn, negativeBtn, new OnDialogConfirm() {
            @Override
            public void onConfirmed(boolean push) {
                if (push) {
                    leaveCurrentGroup();
                }
            }
        });
    }

    private void leaveCurrentGroup() {
        // The dialog stays up across the chained Firebase calls in leaveFromGroupOnFB, which
        // cancel it on each outcome.
        showProgressDialog("Leaving group");
        leaveFromGroupOnFB();
    }

    /**
     * Points at notifications/<recipientUserId>. keepSynced keeps that node cached and synced
     * locally.
     */
    public DatabaseReference getNotificationPath(String recipientUserId) {
        DatabaseReference myConnectionsRef = FirebaseDatabase.getInstance().getReference("notifications/" + recipientUserId);
        myConnectionsRef.keepSynced(true);
        return myConnectionsRef;
    }

    /**
     * getTimeInMillis is epoch milliseconds whatever the calendar's time zone, so setting GMT does
     * not change the returned value.
     */
    public static long getTimeStamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return calendar.getTimeInMillis();
    }

    /**
     * Pushes a new child with a generated key under the recipient's notification node. groupName
     * is left out of the map when null, and the write result is only logged.
     */
    public void updateNotificationData(String recipientUserId, String senderMobileNo, String groupName, String message, String actionType) {
        Map<String, Object> notificationMap = new HashMap<>();
        notificationMap.put("doneBy", senderMobileNo);
        if (groupName != null)
            notificationMap.put("groupName", groupName);
        notificationMap.put("message", message);
        notificationMap.put("timestamp", getTimeStamp());
        notificationMap.put("type", actionType);
        // A still-visible progress dialog is closed before the write starts.
        if (progressDialog.isShowing())
            cancelProgressDialog();
        getNotificationPath(recipientUserId).push().setValue(notificationMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Log.e(TAG, "onComplete: databaseError: " + databaseError + " , databaseReference: " + databaseReference);
            }
        });
    }

    /**
     * Two removals run in a fixed order: first the group from the user's groups node, then the
     * user from the group's members node. The second starts only if the first succeeds. Each
     * failure shows its own toast. Removing the member also changes the watched group node, so the
     * group listener then finds the user missing and closes the screen.
     */
    private void leaveFromGroupOnFB() {

        FirebaseListeners.getUserPath(currentUser.getId()).child("groups").child(firebaseGroup.getGroupQbid()).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Log.e(TAG, "leaveFromGroupOnFB,databaseError:" + databaseError + " databaseReference:" + databaseReference);
                if (databaseError == null) {
                    updateProgressMessage("group removed form your node .. ");
                    FirebaseListeners.getGroupPath().child(firebaseGroup.getGroupQbid()).child("members").child(currentUser.getId()).removeValue(new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError error, DatabaseReference reference) {
                            cancelProgressDialog();
                            if (error == null) {
                                FBEventLog.logevent(getContext(), CustomEvent.leaveSafetyGroup, null);
                                updateProgressMessage("you removed form group node .. ");
                                Log.e(TAG, "leaveFromGroupOnFB,inner databaseError: " + error + " databaseReference: " + reference);
                                // Side effects run only after both removals succeed: badges for
                                // the members, a "left the group" history entry, and a type "4"
                                // notification to the admin.
                                FirebaseUserUtils.updateTimeStampAndBadges(groupMembers, firebaseGroup.getGroupQbid(), getContext());
                                ArrayList<String> userIds = new ArrayList<>();
                                userIds.add(currentUser.getPhone());
                                GroupHistoryUtils.updateHistoryOnLeftFromGroup("left the group", firebaseGroup.getGroupQbid(), userIds, currentUser.getPhone());
                                // The admin's number serves as the recipient id in the
                                // notifications path.
                                updateNotificationData(admin.getNumber(),
                                        currentUser.getPhone(), null, " left your safety sesh", "4");//Type 4
                                cancelProgressDialog();
                            } else {
                                utils.showToast(getContext(), "Error while removing you from group node");
                            }
                        }
                    });
                } else {
                    utils.showToast(getContext(), "Error while removing group from your node");
                    cancelProgressDialog();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on the event bus only between onStart and onStop.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Listeners are detached whenever the fragment stops and reattached in onResume.
        removeGroupEventListener();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!updateBadgeDone) {
            updateBadge(String.valueOf(currentUser.getId()), firebaseGroup.getGroupQbid());
        }
        // Removing before adding keeps a repeated resume from attaching the same listener twice.
        removeGroupEventListener();
        setListenerForThisGroup();
    }

    /**
     * Walks the member map until the first admin is found, then sets admin and the title and
     * stops. Members seen before it set "Loading.. ", which the admin's title then overwrites. The
     * order follows the map's iteration order.
     */
    private void setGroupAdmin() {
        for (String key : firebaseGroup.getMembers().keySet()) {
            MyDataModel obj = firebaseGroup.getMembers().get(key);
            if (obj.getIsAdmin()) {
                admin = obj;
                groupName = admin.getName() + "'s Safety Sesh";
                textMainTitle.setText(admin.getName() + "'s Safety Sesh");
                break;
            } else {
                textMainTitle.setText("Loading.. ");
            }
        }
        // With no admin, the screen cannot name the group, so it shows a toast and goes back. The
        // try catches the case where the activity is already gone.
        if (admin == null) {
            try {
                Log.e(TAG, "setGroupAdmin: no admin found of this group " + firebaseGroup.getGroupQbid());
                utils.showToast(getActivity(),"no admin found of this group");
                getActivity().onBackPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a session id from the current time, for example "session:1234", and a map from each
     * member id to its state. For members A (the current user), B and C, the map is {A: joined, B:
     * not-joined, C: not-joined}. The group's sessionId is written first. Only after that succeeds
     * is the map merged under the session path's group child, keyed by the session id. The call
     * activity starts only when both writes succeed.
     */
    public void startConference() {
        StaticValues.asListenerRole = false;
        String sessionId = "session:" + System.currentTimeMillis();
        Map<String, String> sessionMap = new HashMap<>();
        for (String group : firebaseGroup.getMembers().keySet()) {
            MyDataModel firebaseMember = firebaseGroup.getMembers().get(group);
            // Member ids are compared to the current user's id as strings, ignoring case.
            if (!String.valueOf(firebaseMember.getQbid()).equalsIgnoreCase(currentUser.getId())) {
                sessionMap.put(String.valueOf(firebaseMember.getQbid()), "not-joined");
            } else {
                sessionMap.put(String.valueOf(firebaseMember.getQbid()), "joined");
            }
        }
        Map<String,Object> currentSessionMap = new HashMap<>();
        currentSessionMap.put(sessionId,sessionMap);
        FirebaseListeners.getGroupPath().child(firebaseGroup.getGroupQbid()).child("sessionId").setValue(sessionId).
                addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task1) {
                        if (task1.isSuccessful()) {
                            // updateChildren merges, so sessions stored earlier under the same
                            // group are kept next to the new one.
                            FirebaseListeners.getGroupSessionPath().child(firebaseGroup.getGroupQbid()).updateChildren(currentSessionMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task2) {
                                    // The progress dialog is cancelled on every outcome of both
                                    // writes.
                                    cancelProgressDialog();
                                    if (!task2.isSuccessful()) {
                                        utils.showToast(getContext(),"joined status not updated in session for some user");
                                        Log.e(TAG, "onComplete: joined status not updated in session for some user", task2.getException());
                                    } else {
                                        SafetySeshCallActivityNew.start(getActivity(), firebaseGroup.getGroupQbid());
                                    }
                                }
                            });

                        } else {
                            cancelProgressDialog();
                            utils.showToast(getActivity(),"Unable to update session");
                        }
                    }
                });
    }

    private boolean isGpsEnable() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Posted to the UI thread. The dialog cannot be dismissed by back or outside taps. Yes opens
     * location settings for a result that comes back to onActivityResult with GPS_RESULT_CODE.
     */
    public void turnOnGpsRequest() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Turn On Gps").setCancelable(false).setPositiveButton("Yes", (di, i) -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, GPS_RESULT_CODE);
                }).setNegativeButton("No", (di, i) -> di.cancel());
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public boolean Permissions() {

        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(getActivity(), p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putStringArray("permission", listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]));
            FBEventLog.logevent(getContext(), CustomEvent.askingPermission, bundle);
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(TAG, "Permission callback called-------" + requestCode);
        boolean allgood = false;
        // Logs a granted yes or no event for each requested permission by checking its current
        // state rather than grantResults.
        for (String permission : permissions) {
            Log.e(TAG, "Permissions: " + permission);
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                Bundle bundle = new Bundle();
                bundle.putString("granted", "no");
                FBEventLog.logevent(getContext(), CustomEvent.getPermissionEvent(permission), bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("granted", "yes");
                FBEventLog.logevent(getContext(), CustomEvent.getPermissionEvent(permission), bundle);

            }
        }

        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // An empty result array means the request did not complete, so the user is sent to
                // the app settings screen.
                if (grantResults.length > 0) {
                    Log.d(TAG, "length" + permissions.length);
                    for (int i = 0; i < permissions.length; i++) {
                        Log.d(TAG, "lengthch" + permissions[i] + " " + grantResults[i]);
                        // A result of 0 is PERMISSION_GRANTED. allgood ends true only if every
                        // result is granted, because the loop breaks at the first denial. For
                        // example, [0, -1] gives false and opens app settings.
                        if (grantResults[i] == 0) {
                            allgood = true;
                        } else {
                            allgood = false;
                            break;
                        }
                    }
                    if (allgood) {
                        showProgressDialog("Firing up the engines");
                        // With every permission granted, the session starts directly from here.
                        startConference();
                    } else {
                        Log.d(TAG, "Some permissions are not granted ask again ");
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        startActivityForResult(intent, REQUEST_ID_MULTIPLE_PERMISSIONS);
                    }
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                    startActivityForResult(intent, REQUEST_ID_MULTIPLE_PERMISSIONS);
                    Log.d(TAG, "Some permissions are not granted ask again ");
                }
            }
        }
    }


    /**
     * Sets this group's badge to 0 under the user's groups node and marks that as done.
     */
    private void updateBadge(String id, String qbid) {
        FirebaseListeners.getUserPath(String.valueOf(id)).child("groups").child(qbid).child("badge").setValue(0);
        updateBadgeDone = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds the history list from the group's history node. The node has one child per key that
     * is stored as the entry's date, and each of those holds the entries. Each entry gets its
     * date-time from its timestamp, plus its own key and parent key. An entry that fails to parse
     * is logged and skipped. The list is then sorted oldest first, redrawn and scrolled to the
     * newest entry.
     */
    ValueEventListener mValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {
                // Cleared in place because the adapter holds this list instance.
                historyDataList.clear();
                try {
                    Log.e(TAG, "history: " + dataSnapshot);
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        String key = postSnapshot.getKey();
                        for (DataSnapshot childSnapshot : postSnapshot.getChildren()) {
                            Log.e(TAG, "childSnapshot: " + childSnapshot);
                            if (childSnapshot.getValue() != null) {
                                try {
                                    HistoryData historyData = childSnapshot.getValue(HistoryData.class);
                                    historyData.setDateTime(new Date(historyData.getTimestamp()));
                                    historyData.setKey(childSnapshot.getKey());
                                    historyData.setNode(key);
                                    if (historyData != null) {
                                        // Entries of type "2" are kept only when both start and
                                        // end times are nonzero. All other types are kept as they
                                        // are.
                                        if (historyData.getType().equals("2")) {
                                            if (historyData.getStartTime() != 0 && historyData.getEndTime() != 0) {
                                                historyDataList.add(historyData);
                                            }
                                        } else {
                                            historyDataList.add(historyData);
                                        }
                                        // Set after adding, which still updates the listed entry
                                        // because the list holds the same object.
                                        historyData.setDate(key);
                                    }
                                } catch (Exception E) {
                                    Log.e(TAG, "Exception: " + E);
                                }
                            }
                        }
                    }
                    for (HistoryData historyData : historyDataList) {
                        Log.e(TAG, "date :" + historyData.getDate());
                        Log.e(TAG, "messages: " + historyData.getMessage());
                        Log.e(TAG, "Type: " + historyData.getType());
                        Log.e(TAG, "Messagecount :" + String.valueOf(historyData.getMessagesCount()));
                        Log.e(TAG, "startTime: " + String.valueOf(historyData.getStartTime()));
                        Log.e(TAG, "endTime: " + String.valueOf(historyData.getEndTime()));
                    }
                    // Ascending by date-time. A comparison that throws counts as equal.
                    Collections.sort(historyDataList, new Comparator<HistoryData>() {
                        @Override
                        public int compare(final HistoryData object1, final HistoryData object2) {
                            try {
                                return object1.getDateTime().compareTo(object2.getDateTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "compare Exception: " + e);
                            }
                            return 0;
                        }
                    });
                    historyAdapter.notifyDataSetChanged();
                    // The newest entry sits at the end after the sort, so this shows the latest
                    // history.
                    historyrecycler.scrollToPosition(historyDataList.size() - 1);
                } catch (Exception e) {
                    Log.e(TAG, "getHistory: " + e);
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            Log.e(TAG, "DatabaseError : " + error);

        }
    };

    /**
     * Creates the references if bindControls did not, then attaches the group and history
     * listeners. Callers detach first to avoid double attachment.
     */
    private void setListenerForThisGroup() {
        if (mGroupReference == null) {
            mGroupReference = FirebaseListeners.getGroupPath().child(firebaseGroup.getGroupQbid());
        }
        mGroupReference.addValueEventListener(mGroupListener);
        if (historyRef == null)
            historyRef = FirebaseListeners.getHistoryPath(firebaseGroup.getGroupQbid());
        historyRef.addValueEventListener(mValueEventListener);
    }


    /**
     * Null checks let this run when nothing is attached, as happens from onStop, onResume and
     * removeGroupEvent.
     */
    private void removeGroupEventListener() {
        Log.e(TAG, "removeGroupEventListener:mGroupListener ");
        try {
            if (mGroupReference != null && mGroupListener != null) {
                mGroupReference.removeEventListener(mGroupListener);
            }
            if (historyRef != null && mValueEventListener != null) {
                historyRef.removeEventListener(mValueEventListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces firebaseGroup with the latest group data so later steps such as startConference use
     * the current members. If the node is gone, or the current user's id is no longer a member
     * key, removeGroupEvent is called with the snapshot key, the group id, and the screen closes.
     */
    ValueEventListener mGroupListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {
                Log.e(TAG, "mGroupListener: " + dataSnapshot.toString());
                if (dataSnapshot.getValue() != null) {
                    firebaseGroup = dataSnapshot.getValue(FirebaseGroup.class);
                    Log.e(TAG, "mGroupListener onDataChange: " + firebaseGroup.toString());
                    groupMembers = new ArrayList<>(firebaseGroup.getMembers().values());
                    // check if user still in list
                    boolean meInGroup = false;
                    for (String key : firebaseGroup.getMembers().keySet()) {
                        String qbId = key;
                        if (qbId.equals(currentUser.getId())) {
                            meInGroup = true;
                        }
                    }
                    Log.e(TAG, "mGroupListener: group got deleted" + dataSnapshot.getKey());
                    if (!meInGroup) {
                        removeGroupEvent(dataSnapshot.getKey());
                    }
                } else {
                    removeGroupEvent(dataSnapshot.getKey());
                }
            } catch (Exception e) {
                Log.e(TAG, "mGroupListener: " + e);
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            Log.e(TAG, "mGroupListener: onCancelled :" + error);
        }
    };

}
