/*
 * Runs a group video safety sesh screen. It reads a group id from the intent and watches that
 * group's record in the Firebase database. On the first snapshot it picks the role (the group's
 * creator broadcasts, everyone else listens) and starts the chat login. After login, conference
 * setup joins the group chat channel, writes the history start, configures the video engine worker
 * for the role, posts an ongoing-call notification and adds the conversation fragment. Later
 * snapshots recount online members, or close the call once this user is no longer a member.
 * Several counters and the current user are static, shared with the message listener.
 */
package com.app.sesh.newvideoconf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.app.sesh.Agora.AGApplication;
import com.app.sesh.Agora.AGChatApplication;
import com.app.sesh.Agora.AGEventHandler;
import com.app.sesh.Agora.AgoraCallBackListner;
import com.app.sesh.Agora.AgoraMessage;
import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.Agora.ConstantApp;
import com.app.sesh.Agora.EngineConfig;
import com.app.sesh.Agora.MyEngineEventHandler;
import com.app.sesh.Agora.WorkerThread;
import com.app.sesh.Interface.ConversationFragmentCallbackListener;
import com.app.sesh.Interface.SafetySeshConversationFragmentCallbackListenerNew;
import com.app.sesh.R;
import com.app.sesh.activity.BaseActivity;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.fcm.MyFirebaseMessagingService;
import com.app.sesh.fragment.HomeFragment;
import com.app.sesh.utils.BusProvider;
import com.app.sesh.utils.CloudFunctionHelper;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.Constant;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.DateTimeUtils;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.FirebaseUserUtils;
import com.app.sesh.utils.FragmentExecuotr;
import com.app.sesh.utils.GroupHistoryUtils;
import com.app.sesh.utils.LoginUtils;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.NetworkConnectionChecker;
import com.app.sesh.utils.NotificationHelper;
import com.app.sesh.utils.OngoingCallActionReceiver;
import com.app.sesh.utils.StaticValues;
import com.app.sesh.utils.utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.otto.Produce;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Receives callbacks from the conversation fragment, the network checker and the video engine's
 * event handler; the static fields below are shared by every instance, so a new instance
 * overwrites them.
 */
public class SafetySeshCallActivityNew extends com.app.sesh.activity.BaseActivity implements SafetySeshConversationFragmentCallbackListenerNew, ConversationFragmentCallbackListener, NetworkConnectionChecker.OnConnectivityChangedListener, AgoraCallBackListner, AGEventHandler {
    static final String TAG = "SafetySeshCallActivityNew";
    /** The handler in place before the first call screen replaced it. */
    private static Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Number of members whose isOnline is "1" or "2", recomputed on each group snapshot and posted
     * on the bus.
     */
    public static Integer onlineCount = 0;
    /**
     * Chat messages received in this sesh; reset in onCreate, counted up by the channel listener
     * and written into the history end record.
     */
    public static int messagesCount = 0;
    /**
     * Set in onCreate so the static changeStatus can read the group path string resource;
     * changeStatus therefore needs an instance to have been created first.
     */
    static Activity activity = null;
    /**
     * Loaded from stored user data in onCreate; static so the channel listener and getCurrentUser
     * can reach it.
     */
    static AgoraUser currentUser;
    /**
     * Holds the video engine worker thread; worker(), event(), config() and rtcEngine() all go
     * through it.
     */
    private AGApplication agApplication = new AGApplication(this);

    /**
     * The group id goes in under "dialog_id", which onCreate needs to continue; single-top reuses
     * an instance already on top instead of stacking another.
     */
    public static void start(Context context, String groupId) {
        Intent intent = new Intent(context, SafetySeshCallActivityNew.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("dialog_id", groupId);
        context.startActivity(intent);
    }

    private SafetySeshBaseConversationFragmentNew conversationFragment;
    private NetworkConnectionChecker networkConnectionChecker;
    private String groupID;
    /**
     * Set from the "from_notification" extra; when true the user starts as a listener until the
     * first snapshot sets the role.
     */
    private boolean joinedFromNotification = false;
    private String imageUrl;
    private String historyDate;
    /**
     * Set by setListenerForThisGroup; onStart and onStop add and remove mGroupListener on it.
     */
    DatabaseReference mGroupReference;
    /**
     * Latest group snapshot. It stays null until the first snapshot arrives, and that null check
     * is what triggers the one-time role choice and login.
     */
    FirebaseGroup firebaseGroup;
    /**
     * Fires with the current group value when added, and again on each change while registered.
     */
    ValueEventListener mGroupListener = new ValueEventListener() {
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {
                if (dataSnapshot.getValue() != null) {
                    // Stays true unless this user's id is found among the member keys.
                    Boolean canClose = true;
                    if (firebaseGroup == null) {
                        firebaseGroup = dataSnapshot.getValue(FirebaseGroup.class);
                        Log.e(TAG, "onDataChange: createdby = " + firebaseGroup.getCreatedBy() + " my id = " + currentUser.getId());
                        // The creator broadcasts and anyone else listens; this overrides the
                        // listener flag set for a notification join, so a creator who joins from a
                        // notification still broadcasts.
                        if (firebaseGroup.getCreatedBy().equals(currentUser.getId())) {
                            StaticValues.asListenerRole = false;
                        } else {
                            StaticValues.asListenerRole = true;
                        }
                        Log.e(TAG, "onDataChange: asListenerRole " + StaticValues.asListenerRole);
                        updateProgressMessage("Group data fetched");
                        // Runs only for the first snapshot. Re-adding the listener in onStart does
                        // not log in again, because firebaseGroup is no longer null.
                        loginAndStartConference();
                    }
                    // Every snapshot replaces the cached group, the first one included.
                    firebaseGroup = dataSnapshot.getValue(FirebaseGroup.class);
                    Log.e(TAG, "onGroupReceived: " + firebaseGroup.getGroupQbid());
                    FirebaseGroup group = dataSnapshot.getValue(FirebaseGroup.class);
                    Log.e(TAG, "mSafetyGroupListener onDataChange: " + group.toString());
                    // The member map is keyed by user id; if it lacks this user, canClose stays
                    // true, and a null map throws into the catch below.
                    for (String key : group.getMembers().keySet()) {
                        if (key.equals(currentUser.getId())) {
                            canClose = false;
                        }
                    }
                    // closeCall(false) is the removed-user path: it skips status and history
                    // writes and announces the removal in chat.
                    if (canClose) {
                        removeGroupEventListener();
                        closeCall(false);
                    } else {
                        Log.e(TAG, "updating statuses: " + firebaseGroup.getGroupQbid());
                        updateGroupStatus(firebaseGroup);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "mGroupListener: " + e);
                cancelProgressDialog();
                utils.showToast(getApplicationContext(), "Error while parsing group");
                // Finishes only while the chat channel does not exist, that is, before the
                // conference has started; a running call stays open after a parse error.
                if (rtmChannel == null) finish();
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            Log.e(TAG, "mGroupListener: onCancelled :" + error);
            cancelProgressDialog();
            utils.showToast(getApplicationContext(), "Error while fetching");
            if (rtmChannel == null) finish();
        }
    };
    /**
     * Registered in onResume for the "close" action. Any such broadcast stops group updates,
     * removes the ongoing notification and ends the sesh as a normal end.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "mBroadcastReceiver finish.");
            removeGroupEventListener();
            hideNotification();
            closeCall(true);
        }
    };
    /**
     * Group chat channel. It is null until oncreate creates it and again after closeSession
     * releases it; error handlers treat null as "conference not running".
     */
    private RtmChannel rtmChannel;
    /**
     * Given to the channel when it is created; it relays incoming messages back to this activity.
     */
    RtmChannelListener agoraCallbacks = new SafetySeshRtmChannelListener(this);

    /**
     * Reached from the first group snapshot and from a full permission grant. Its callback runs
     * startConference on the UI thread on success, or sends the user home on failure.
     */
    private void loginAndStartConference() {
        Log.e(TAG, "loginAndStartConference: ");
        updateProgressMessage("Fueling up the Engine");
        LoginUtils.agoraLoginToChat(this, currentUser.getId(), new LoginResultCallback(this));
    }

    /**
     * Needs firebaseGroup loaded. When the group has a non-empty session id, it marks this user
     * "joined" under that session, and a listener's successful write logs an analytics event. The
     * conference is set up whether or not there is a session id.
     */
    public void startConference() {
        Log.e(TAG, "startConference() group = " + firebaseGroup.toString());
        if (firebaseGroup.getSessionId() != null && !firebaseGroup.getSessionId().equals("")) {
            FirebaseListeners.getGroupSessionPath()
                    .child(firebaseGroup.getGroupQbid())
                    .child(firebaseGroup.getSessionId())
                    .child(currentUser.getId())
                    .setValue("joined")
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                if (StaticValues.asListenerRole) {
                                    FBEventLog.logevent(SafetySeshCallActivityNew.this, CustomEvent.sentSafetyJoinedRinger, null);
                                }
                            }
                        }
                    });
        } else {
            Log.e(TAG, "startConference: session id not found for group " + firebaseGroup.getGroupQbid());
        }
        // Runs at once, without waiting for the "joined" write to complete.
        oncreate();
    }

    /**
     * Posts the ongoing-call notification. Its hang-up action broadcasts to
     * OngoingCallActionReceiver with action "close", and tapping it brings this screen back to the
     * top.
     */
    private void showCallOngoingNotification(String sessionMessage) {
        Intent intent = new Intent(this, OngoingCallActionReceiver.class);
        intent.setAction("Hang up");
        intent.putExtra(android.app.Notification.EXTRA_NOTIFICATION_ID, 0);
        intent.putExtra("action", "close");

        // Request code 0 with no flags, so if a matching pending broadcast already exists it is
        // returned unchanged.
        PendingIntent pendingCancel = PendingIntent.getBroadcast(this, 0, intent, 0);

        Intent conferenceScreenIntent = new Intent(this, SafetySeshCallActivityNew.class);
        conferenceScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent with this
        // intent's.
        PendingIntent pendingClick = PendingIntent.getActivity(this, 0, conferenceScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Channel id "hang_id" is given here and again below; on API 26 and later the notification
        // only shows once that channel exists.
        final NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "hang_id")
                .setSmallIcon(R.mipmap.video_call)
                .setContentTitle(sessionMessage)
                .setContentText("Ongoing video conference")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(pendingClick)
                .addAction(R.drawable.ic_phone_hangup, getString(R.string.text_status_hang_up),
                        pendingCancel);
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channel on every post is allowed; creating a channel that already exists
        // does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "hang_id";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            notification.setChannelId(CHANNEL_ID);
            nm.createNotificationChannel(channel);
        }
        // Fixed id 101, so a new post replaces the old one and hideNotification can cancel it.
        nm.notify(101, notification.build());
    }

    private void hideNotification() {
        NotificationManagerCompat.from(this).cancel(101);
    }

    @Override
    protected void onDestroy() {
        // Also covers a destroy that closeSession never reached. The event handler is removed only
        // while the worker thread is alive, because event() goes through the worker.
        super.onDestroy();
        hideNotification();
        unregisterBroadReceiver();
        if (databaseReference != null) {
            databaseReference.removeEventListener(firebaseConnection);
        }
        if (agApplication.isWorkerThreadLive()) {
            event().removeEventHandler(this);
        }
    }

    /**
     * Called from every onResume; a registration failure is logged and swallowed so onResume
     * carries on.
     */
    private void mRegisterReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("close");
        try {
            registerReceiver(mBroadcastReceiver, iFilter);
        } catch (Exception e) {
            Log.e(TAG, "SESH Register Error in mRegisterReceiver");
            e.printStackTrace();
        }
    }

    /**
     * Also hides the call notification. Unregistering a receiver that is not registered throws
     * IllegalArgumentException, which is swallowed here, so closeSession and onDestroy can both
     * call this.
     */
    private void unregisterBroadReceiver() {
        try {
            hideNotification();
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the user lazily if the static field is empty, then parses the string id as an int; a
     * non-numeric id throws NumberFormatException.
     */
    public Integer getCurrentUserId() {
        if (currentUser == null) {
            currentUser = CommonUtil.getCurrentUser(getApplicationContext());
        }
        return Integer.parseInt(currentUser.getId());
    }

    /**
     * Marks this user online ("1") in the group and sets the flag that this user started a sesh.
     * It then records the sesh start in history, logs an analytics event and asks the cloud
     * function to notify the group that the sesh started.
     */
    public void changeStatusOfFirebaseData() {
        changeStatus(firebaseGroup.getGroupQbid(), String.valueOf(currentUser.getId()), "1", "online");
        StaticValues.iStartedSafetySesh = true;
        FirebaseListeners.updateHistorySeshStarted(firebaseGroup.getGroupQbid(), firebaseGroup.getSessionId());
        FBEventLog.logevent(this, CustomEvent.sentSafetyStartedRinger, null);
        CloudFunctionHelper.sendGroupNotificationThroughCloud(
                "safety",
                "started",
                currentUser.getName() + " started a Safety Sesh. Watch over them! ",
                firebaseGroup.getSessionId(),
                currentUser.getName(),
                currentUser.getId(),
                firebaseGroup.getGroupQbid(),
                null
        );
    }

    /**
     * Writes this member's presence. It needs activity set (for the path resource) and currentUser
     * loaded. Pause and mute are reset to "3", the user's group date is set in epoch seconds, and
     * isOnline is written. Disconnect handlers are also registered: if the client drops, the
     * member's isOnline becomes "3" and the group's isOnline becomes "offline".
     */
    public static void changeStatus(String group_id, String myId, String isOnline, String status) {
        Log.e("GroupDetails", "Called");
        // Member data goes under the literal "appgroups" path, while the group node comes from the
        // path in the string resource.
        String path2 = "appgroups/" + group_id + "/members/" + myId;
        String groupPath = activity.getString(R.string.firebase_all_group_path).toString() + "/" + group_id;
        DatabaseReference groupRef = FirebaseDatabase.getInstance().getReference(groupPath);
        groupRef.keepSynced(true);

        DatabaseReference membersRef = FirebaseDatabase.getInstance().getReference(path2);
        membersRef.keepSynced(true);
        membersRef.child("isPaused").setValue("3");
        membersRef.child("isMuted").setValue("3");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        // Dividing the millisecond clock by 1000 stores whole seconds, e.g. 1234567 ms is stored
        // as 1234.
        FirebaseListeners.getUserPath(String.valueOf(currentUser.getId())).child("groups").child(group_id).child("date").setValue(calendar.getTimeInMillis() / 1000);
        // onDisconnect writes run on the database server when this client's connection drops, so
        // they apply even if the app is killed; each reconnect callback registers them again.
        membersRef.child("isOnline").onDisconnect().setValue("3");
        Map<String, Object> map = new HashMap<>();
        map.put("isOnline", "offline");
        // Listeners never change lastModified, either on disconnect here or after the isOnline
        // write below.
        if (!StaticValues.asListenerRole) {
            map.put("lastModified", CommonUtil.getCurrentTime() + 1000);
        }
        groupRef.onDisconnect().updateChildren(map);
        membersRef.child("isOnline").setValue(isOnline).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!StaticValues.asListenerRole) {
                    if (task.isSuccessful()) {
                        FirebaseListeners.getGroupPath().child(group_id).child("lastModified").setValue(CommonUtil.getCurrentTime());
                    }
                }
            }
        });

    }

    /**
     * Marks this as the Otto producer for the online count; updateGroupStatus also posts the value
     * directly.
     */
    @Produce
    public static Integer sendOnLineCountEvent() {
        return onlineCount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate: safety");
        // Sets static state first (activity, current user) and clears firebaseGroup so the first
        // snapshot logs in. Everything after "Fetching group information" waits for the group
        // listener's first snapshot.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        MyFirebaseMessagingService.isNotificationVisible = false;
        NotificationHelper.isOreoNotificationVisible = false;
        try {
            NotificationManager androidOreoManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes a pending safety sesh notification posted under Constant.safetySeshGroupID;
            // any failure is ignored.
            androidOreoManager.cancel(Constant.safetySeshGroupID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity = this;
        firebaseGroup = null;
        currentUser = CommonUtil.getCurrentUser(getApplicationContext());
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(ContextCompat.getColor(SafetySeshCallActivityNew.this, R.color.black));
        // A launch without extras ends here. An example is the notification tap intent from
        // showCallOngoingNotification, which starts a new instance when none is on top.
        if (getIntent().getExtras() == null) {
            hideNotification();
            finish();
            return;
        }
        // A notification join starts as a listener; the first snapshot later sets the role from
        // the creator id.
        joinedFromNotification = getIntent().getExtras().getBoolean("from_notification", false);
        if (joinedFromNotification) {
            StaticValues.asListenerRole = true;
            FBEventLog.logevent(this, CustomEvent.watchSafetyFromNotification, null);
        }
        messagesCount = 0;
        groupID = getIntent().getStringExtra("dialog_id");
        // A missing or empty id shows a toast and finishes without registering any listener.
        if (groupID != null && !groupID.isEmpty()) {
            showProgressDialog("Fetching group information");
            setListenerForThisGroup(groupID);
            initWiFiManagerListener();
            // Replaces the process-wide handler, so uncaught exceptions on any thread are logged
            // and then passed on to the previous handler.
            if (previousHandler == null) {
                previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            }
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e(TAG, "uncaughtException: ", ex);
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, ex);
                    }
                }
            });
        } else {
            utils.showToast(getApplicationContext(), "Group id is null");
            finish();
        }
    }

    /**
     * Conference setup, run from startConference once login succeeded and firebaseGroup is loaded.
     * The engine is configured with the role from the first snapshot, and this activity is added
     * to the worker's event handler right after. The notification title reads the creator's member
     * entry.
     */
    void oncreate() {
        Log.e(TAG, "parseIntentExtras: " + groupID);
        GetUserImage();
        Log.e(TAG, "onCreate: " + agApplication.isWorkerThreadLive());
        // The channel name is the group id, so the whole group shares one chat channel; the join
        // result is only logged.
        rtmChannel = AGChatApplication.the(getApplicationContext()).getmAgoraAPI().createChannel(groupID, agoraCallbacks);
        rtmChannel.join(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                Log.e(TAG, "Successfully joins the channel!");
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, "join channel failure! errorCode = " + errorInfo.getErrorCode());
            }
        });
        // Also stores historyDate, so the end record later lands in the same day node.
        updateHistorySeshStarted();
        //seh init engine
        doEngineConfig(StaticValues.asListenerRole ? IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE : IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER);
        event().addEventHandler(this);
        // Local pause and mute flags start cleared for each new conference.
        StaticValues.SELF_PAUSED = false;
        StaticValues.SELF_MUTED = false;
        // The title is the creator's display name from the member map followed by "' Safety Sesh";
        // a creator missing from the map throws here.
        showCallOngoingNotification(firebaseGroup.getMembers().get(firebaseGroup.getCreatedBy()).getName() + "' Safety Sesh");
        startConversationFragment();
        // Watches the database connection, so presence is written again whenever it reconnects.
        setFirebaseConnectionListener();
    }

    public void doEngineConfig(int clientRole) {
        // Uses the third entry of ConstantApp.VIDEO_DIMENSIONS for either role.
        VideoEncoderConfiguration.VideoDimensions dimension = ConstantApp.VIDEO_DIMENSIONS[2];

        worker().configEngine(clientRole, dimension);
    }

    /**
     * Same mapping as in oncreate. Reconnect handlers write this int as isOnline: broadcaster is 1
     * and audience is 2, and updateGroupStatus counts both values as online.
     */
    public int getUserRole() {
        return StaticValues.asListenerRole ? IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE : IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER;
    }

    @Override
    protected void onStart() {
        // Adds the listener again after onStop removed it. Any earlier registration, such as the
        // one from onCreate, is removed first so the listener is registered only once.
        removeGroupEventListener();
        setListenerForThisGroup(groupID);
        super.onStart();
    }

    public FirebaseGroup getFirebaseGroup() {
        return firebaseGroup;
    }

    /**
     * Back stack entries are named by the fragment's class name. commitAllowingStateLoss lets the
     * change run after state is saved, but the change is lost if the activity is later restored.
     */
    public void replaceFragment(Fragment fragment) {
        if (fragment != null) {
            String backStateName = fragment.getClass().getName();
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            ft.replace(R.id.frag_container, fragment);
            ft.addToBackStack(backStateName);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * On reconnect, writes presence again with the role number as isOnline; before the first
     * snapshot there is no group and nothing is written.
     */
    @Override
    public void connectivityChanged(boolean connected) {
        if (connected) {
            if (firebaseGroup != null) {
                changeStatus(firebaseGroup.getGroupQbid(), currentUser.getId(), String.valueOf(getUserRole()), null);
            }
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Empty, so the back button cannot leave the call; leaving goes through closeCall.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Created in onCreate before the first onResume, which registers it; onPause unregisters it.
     */
    private void initWiFiManagerListener() {
        networkConnectionChecker = new NetworkConnectionChecker(getApplication());
    }

    @Override
    public void onSwitchAudio() {
    }


    @Override
    public void onStartJoinConference() {
    }

    @Override
    public void onLeaveCurrentSession() {

    }

    @Override
    public void onSetAudioEnabled(boolean isEnable) {
        setAudioEnabled(isEnable);
    }

    /**
     * The flag goes straight to muteLocalAudioStream, so true mutes; onResume passes SELF_MUTED.
     */
    private void setAudioEnabled(boolean isEnable) {
        worker().getRtcEngine().muteLocalAudioStream(isEnable);
    }

    @Override
    public void onSetVideoEnabled(boolean isEnable) {

    }


    @Override
    protected void onResume() {
        // Re-registers the close receiver and the network listener on each resume. A self-paused
        // user stays paused. Otherwise local video is turned back on after onPause turned it off,
        // and the on-screen pause and mute marks are restored from the static flags.
        super.onResume();
        mRegisterReceiver();
        if (StaticValues.SELF_PAUSED) {
            updatePausedStatus(getCurrentUserId(), "2");
        } else {
            worker().getRtcEngine().muteLocalVideoStream(false);
            worker().getRtcEngine().enableLocalVideo(true);
            if (conversationFragment != null) {
                conversationFragment.updatePauseStatus(String.valueOf(getCurrentUserId()), "3");
            }
            setAudioEnabled(StaticValues.SELF_MUTED);
            updateMuteStatusOnScreen(getCurrentUserId(), StaticValues.SELF_MUTED ? "2" : "3");
        }
        networkConnectionChecker.registerListener(this);
    }

    @Override
    protected void onPause() {
        // Turns local video off while the screen is hidden and marks this user paused ("2") on
        // screen; onResume undoes this unless the user paused themselves.
        super.onPause();
        networkConnectionChecker.unregisterListener(this);
        if (getCurrentUserId() != null) {
            updatePausedStatus(getCurrentUserId(), "2");
        }
    }

    @Override
    protected void onStop() {
        // Group updates stop while hidden and onStart adds them back, so a removal from the group
        // is only acted on while the screen is started.
        removeGroupEventListener();
        Log.e(TAG, "onstop");
        super.onStop();
    }

    @Override
    public void closeCall(boolean sessionEnded) {
        Log.e("close", "closeCall: ");
        closeSession(sessionEnded);
    }

    /**
     * Set by setFirebaseConnectionListener and null until the conference starts, hence the null
     * checks in closeSession and onDestroy.
     */
    DatabaseReference databaseReference;
    /**
     * Same presence rewrite as connectivityChanged, triggered by the database's own connection
     * flag turning true.
     */
    ValueEventListener firebaseConnection = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue(Boolean.class)) {
                if (firebaseGroup != null) {
                    changeStatus(firebaseGroup.getGroupQbid(), currentUser.getId(), String.valueOf(getUserRole()), null);
                }
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    /**
     * Wraps a video fragment in the base conversation fragment and passes the group as an
     * argument. The field is set before the fragment is added; engine callbacks below use it and
     * need it non-null.
     */
    private void startConversationFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("firebase_group", firebaseGroup);
        conversationFragment = SafetySeshBaseConversationFragmentNew.newInstance(
                new SafetySeshVideoConversationFragmentNew());
        conversationFragment.setArguments(bundle);

        FragmentExecuotr.addFragment(
                getSupportFragmentManager(),
                R.id.fragment_container,
                conversationFragment,
                conversationFragment.getClass().getSimpleName());
    }

    /**
     * Ends in this order. First it announces in chat and writes status while the chat channel is
     * still open. Then it leaves the video and chat channels. A broadcaster then stops the preview
     * and may send a "missed" notification. Last, it tears down the engine, logs out and goes
     * home.
     */
    private void closeSession(Boolean sessionEnded) {
        Log.e(TAG, "Stop session");
        if (sessionEnded) {
            // A broadcaster's normal end writes the end to history, updates the members'
            // timestamps and badges, and announces "Sesh ended" with type "10". It also marks this
            // user offline, unpaused and unmuted in the home screen's cached group list.
            if (!StaticValues.asListenerRole) {
                FBEventLog.logevent(this, CustomEvent.endSafety, null);
                updateHistoryOnConnectionClosed(true);
                FirebaseUserUtils.updateTimeStampAndBadges(firebaseGroup.getMembers().values(), groupID, SafetySeshCallActivityNew.this);
                Log.e(TAG, "Sesh ended");
                sendMessage("Sesh ended", "10", "#555");
                try {
                    if (HomeFragment.mGroupList != null) {
                        // contains and indexOf rely on FirebaseGroup's equals; any error here is
                        // swallowed so closing continues.
                        if (HomeFragment.mGroupList.contains(firebaseGroup)) {
                            MyDataModel myDataModel = HomeFragment.mGroupList.get(HomeFragment.mGroupList.indexOf(firebaseGroup)).getMembers().get(currentUser.getId());
                            myDataModel.setIsOnline("offline");
                            myDataModel.setIsPaused("3");
                            myDataModel.setIsMuted("3");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (getUserRole() == IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE) {
                    FBEventLog.logevent(this, CustomEvent.leaveSafetyCall, null);
                    // Listeners announce leaving with type "2" and a grey colour.
                    sendMessage("left", "2", "#BFBFBF");
                }
            }
            // Writes "3" as isOnline for both broadcaster and listener.
            changeStatus(
                    firebaseGroup.getGroupQbid(),
                    String.valueOf(currentUser.getId()),
                    "3",
                    "offline"

            );
        } else {
            // A removed user writes no status or history; only the removal message goes out.
            Log.e(TAG, "closeSession: User Removed not updating anything");
            sendMessage(" has been removed", "4", "#BFBFBF");
        }
        unregisterBroadReceiver();

        // Leaves the video channel recorded in onJoinChannelSuccess.
        worker().leaveChannel(worker().getEngineConfig().mChannel);
        if (rtmChannel != null) {
            // Leave, release and null, so the rtmChannel null checks treat the conference as over.
            rtmChannel.leave(null);
            rtmChannel.release();
            rtmChannel = null;
        }
        if (worker().getEngineConfig().mClientRole == IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER) {
            worker().preview(false, null, 0);
            // A "missed" notification goes to the group only if the fragment's waiting layout is
            // not visible when the broadcaster closes.
            if (conversationFragment.getWaitingLayoutVisiblity() != View.VISIBLE) {
                CloudFunctionHelper.sendGroupNotificationThroughCloud(
                        "safety",
                        "missed",
                        "You missed a safety sesh from " + currentUser.getName(),
                        firebaseGroup.getSessionId(),
                        currentUser.getName(),
                        currentUser.getId(),
                        firebaseGroup.getGroupQbid(),
                        null
                );
                FBEventLog.logevent(SafetySeshCallActivityNew.this, CustomEvent.sentSafetyMissedRinger, null);
            }
        }
        // The handler is removed while the worker still exists, then the worker exits.
        event().removeEventHandler(this);
        worker().exit();
        LoginUtils.agoraChatLogout(getApplicationContext());
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        if (databaseReference != null) {
            databaseReference.removeEventListener(firebaseConnection);
        }
    }


    /**
     * Writes the sesh end into the history day node the start was written to, under the session
     * id. If updateEndTime is false, endTime is 0.
     */
    private void updateHistoryOnConnectionClosed(boolean updateEndTime) {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("endTime", updateEndTime ? DateTimeUtils.getTimeStampInUTC() : 0);
            map.put("type", "2");
            map.put("messagesCount", messagesCount);
            map.put("timestamp", GroupHistoryUtils.getTimeStamp());
            // The key is the nested path members/<id>/<id> with the id as value, so updateChildren
            // sets only that leaf and keeps other members' entries.
            map.put("members/" + currentUser.getId() +
                    "/" + currentUser.getId(), String.valueOf(currentUser.getId()));
            FirebaseListeners.getHistoryPath(groupID)
                    .child(historyDate != null ? historyDate : DateTimeUtils.getGroupHistoryDate())
                    .child(getSessionIdFromFB()).updateChildren(map);
        } catch (Exception e) {
            // Errors are sent to crash reporting instead of stopping the close.
            Log.e(TAG, "updatehistory: " + e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * History ref for a group under a literal path; keepSynced keeps that data cached locally.
     */
    public DatabaseReference getHistoryPath(String groupId) {
        String path = "history/" + groupId + "/";

        DatabaseReference mref = FirebaseDatabase.getInstance().getReference(path);
        mref.keepSynced(true);
        return mref;
    }

    /**
     * The start record uses the same day node and session id that updateHistoryOnConnectionClosed
     * later writes endTime into.
     */
    private void updateHistorySeshStarted() {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("startTime", DateTimeUtils.getTimeStampInUTC());
            map.put("type", "2");
            map.put("timestamp", GroupHistoryUtils.getTimeStamp());
            historyDate = DateTimeUtils.getGroupHistoryDate();
            getHistoryPath(firebaseGroup.getGroupQbid())
                    .child(historyDate)
                    .child(getSessionIdFromFB()).updateChildren(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getSessionIdFromFB() {
        Log.d(TAG, "getSessionIdFromFB session id :");
        // May be null or empty, as startConference checks before using it.
        return firebaseGroup.getSessionId();
    }

    public static AgoraUser getCurrentUser() {
        return currentUser;
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    /**
     * Status "2" means paused: local video is muted and the camera disabled. Any other value
     * resumes and shows "3", matching the "3" written to isPaused in changeStatus.
     */
    public void updatePausedStatus(int pauserId, String status) {
        if (status.equals("2")) {
            worker().getRtcEngine().muteLocalVideoStream(true);
            worker().getRtcEngine().enableLocalVideo(false);
            if (conversationFragment != null) {
                conversationFragment.updatePauseStatus(String.valueOf(pauserId), "2");
            }
        } else {
            worker().getRtcEngine().muteLocalVideoStream(false);
            worker().getRtcEngine().enableLocalVideo(true);
            if (conversationFragment != null) {
                conversationFragment.updatePauseStatus(String.valueOf(pauserId), "3");
            }
        }
    }

    public void updateMuteStatusOnScreen(int pauserId, String status) {
        if (conversationFragment != null) {
            conversationFragment.updateMuteStatus(String.valueOf(pauserId), status);
        }
    }

    private void updateGroupStatus(FirebaseGroup group) {
        // Counts members whose isOnline is "1" or "2"; e.g. members with "1", "2" and "3" give a
        // count of 2, which is posted on the bus. A member with a null isOnline throws into the
        // catch, and no count is posted.
        try {
            onlineCount = 0;
            Iterator it = group.getMembers().keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                MyDataModel model = group.getMembers().get(key);
                if (model.getIsOnline().equals("1")) {
                    onlineCount++;
                    isUserMe(String.valueOf(model.getQbid()));
                } else if (model.getIsOnline().equals("2")) {
                    onlineCount++;
                    isUserMe(String.valueOf(model.getQbid()));
                }
            }

            Log.e(TAG, "onlineCount: " + onlineCount);
            BusProvider.getInstance().post(sendOnLineCountEvent());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }

    }

    public void hideKeyboard() {
        try {
            // Sets the soft input mode and, if a view has focus, hides the keyboard for its
            // window; sendMessage runs this after each send.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares string ids; false when no user is loaded.
     */
    protected boolean isUserMe(String id) {
        return currentUser != null && currentUser.getId().equals(id);
    }

    /**
     * Firebase delivers the current value as soon as the listener is added, which in onCreate
     * starts the role choice and login.
     */
    private void setListenerForThisGroup(String groupId) {
        mGroupReference = FirebaseListeners.getGroupPath().child(groupId);
        mGroupReference.addValueEventListener(mGroupListener);
        mGroupReference.keepSynced(true);
    }

    private void removeGroupEventListener() {
        // mGroupReference is null until the first setListenerForThisGroup, for example if onStart
        // runs before it.
        if (mGroupReference != null && mGroupListener != null) {
            mGroupReference.removeEventListener(mGroupListener);
        }
    }

    /**
     * Builds an app message from the user's full name, the image url, and the given type and
     * colour. The body is encoded to non-lossy ASCII, which the receiving listener decodes. It
     * needs rtmChannel; when the channel is null the exception is caught and logged as a send
     * failure.
     */
    public void sendMessage(String messageBody, String type, String color) {
        try {
            Log.e(TAG, "sendMessage: ");
            AgoraMessage messageSend = new AgoraMessage();
            messageSend.setBody(BaseActivity.encodeToNonLossyAscii(messageBody));
            messageSend.setColor(color);
            messageSend.setImageUrl(imageUrl);
            messageSend.setType(type);
            messageSend.setUsername(currentUser.getFullName());
            messageSend.setDateSent(System.currentTimeMillis());
            RtmMessage message = AGChatApplication.the(getApplicationContext()).getmAgoraAPI().createMessage();
            message.setText(utils.objToString(messageSend));
            rtmChannel.sendMessage(message, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void responseInfo) {
                    Log.e("SMS", "Sms Send");
                    FBEventLog.logevent(SafetySeshCallActivityNew.this, CustomEvent.messageSendSuccess, null);
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    Log.e("SMS", "Sms Failed");
                    FBEventLog.logevent(SafetySeshCallActivityNew.this, CustomEvent.messageSendFailure, null);
                }
            });
            // runOnUiThread lets callers on any thread use this.
            runOnUiThread(this::hideKeyboard);
        } catch (Exception e) {
            Log.e("ChatFragment", e.toString());
            FBEventLog.logevent(SafetySeshCallActivityNew.this, CustomEvent.messageSendFailure, null);
        }
    }

    /**
     * Reads the user's image url once and keeps it for later messages; messages sent before the
     * read returns carry a null image url.
     */
    public void GetUserImage() {
        String user_id = String.valueOf(currentUser.getId());
        Log.e("user id is", user_id);
        String path1 = "appusers/" + user_id + "/image/";
        DatabaseReference image = FirebaseDatabase.getInstance().getReference(path1);
        image.keepSynced(true);

        image.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e("Image_url of user", "" + dataSnapshot.getValue());
                imageUrl = (String) dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Posts received chat messages to the Otto bus; the channel listener calls this on the UI
     * thread.
     */
    void sendSingleMessegeEvent(AgoraMessage msgModel) {
        Log.e(TAG, "sendSingleMessegeEvent: " + msgModel);
        BusProvider.getInstance().post(msgModel);
    }

    /**
     * Records the uid and channel the engine joined, so closeSession can leave that channel; it
     * also ends the progress dialog.
     */
    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        cancelProgressDialog();
        worker().getEngineConfig().mUid = uid;
        worker().getEngineConfig().mChannel = channel;
        Log.e(TAG, "onJoinChannelSuccess: ");
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        Log.e(TAG, "onUserOffline: ");
        // Engine callbacks switch to the UI thread before touching the fragment.
        runOnUiThread(() -> conversationFragment.cleanUpAdapter(uid));
    }

    /**
     * For each remote uid, creates a render view and binds it to that uid in hidden (cropping)
     * mode. The view is handed to the fragment as a user whose id is the uid.
     */
    @Override
    public void onUserJoined(int uid, int elapsed) {
        runOnUiThread(() -> {

            SurfaceView surfaceV = RtcEngine.CreateRendererView(getApplicationContext());
            // These flags draw the remote view above other surfaces.
            surfaceV.setZOrderOnTop(true);
            surfaceV.setZOrderMediaOverlay(true);
            rtcEngine().setupRemoteVideo(new VideoCanvas(surfaceV, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            AgoraUser user = new AgoraUser(Integer.toString(uid), surfaceV);
            conversationFragment.agoraRemote(user);
        });
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
        if (conversationFragment != null) {
            // Muted maps to "2" and unmuted to "3", the same codes as updatePausedStatus.
            runOnUiThread(() -> conversationFragment.updateMuteStatus(String.valueOf(uid), muted ? "2" : "3"));
        }
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        if (conversationFragment != null) {
            runOnUiThread(() -> conversationFragment.updatePauseStatus(String.valueOf(uid), muted ? "2" : "3"));
        }
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        Log.d("close", "onLeaveChannel: class");
    }

    @Override
    public void startJoin() {
        Log.d("agora", "onStartJoinConference: activity -  1802");
    }

    @Override
    public void setLocalAudio(boolean muted) {
        worker().getRtcEngine().muteLocalAudioStream(muted);
    }

    public void switchCamera() {
        worker().getRtcEngine().switchCamera();
    }

    /**
     * These accessors all go through agApplication's worker thread and need it to exist.
     */
    protected RtcEngine rtcEngine() {
        return agApplication.getWorkerThread().getRtcEngine();
    }

    protected final WorkerThread worker() {
        return agApplication.getWorkerThread();
    }

    protected final EngineConfig config() {
        return agApplication.getWorkerThread().getEngineConfig();
    }

    protected final MyEngineEventHandler event() {
        return agApplication.getWorkerThread().eventHandler();
    }

    /**
     * Admin means creator of the group; needs firebaseGroup loaded.
     */
    public boolean isAdmin() {
        return getFirebaseGroup().getCreatedBy().equals(currentUser.getId());
    }

    /**
     * Handles request code 404. If the user can no longer be asked, a denied permission opens the
     * app settings screen. Otherwise it asks again, and only when all are granted does login start.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "Permission callback called-------" + requestCode);
        switch (requestCode) {
            case 404:
                ArrayList<String> mPendingPermissions = new ArrayList<String>();
                // An empty result, as when the request is cancelled, does nothing.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            // shouldShowRequestPermissionRationale is false here when the user
                            // chose not to be asked again, so the settings screen is the only way
                            // left.
                            if (!shouldShowRequestPermissionRationale(permissions[i])) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 404);
                                return;
                            } else {
                                mPendingPermissions.add(grantResults[i] + "");
                            }
                        }


                    }
                    if (mPendingPermissions.size() == 0) {
                        loginAndStartConference();
                        Log.d(TAG, "sms & location services permission granted");
                    } else {
                        Log.d(TAG, "Some permissions are not granted ask again ");
                        Permissions();
                    }
                }
                break;
        }
    }

    public void setFirebaseConnectionListener() {
        // Adds the listener each time oncreate runs; closeSession and onDestroy remove it.
        databaseReference = FirebaseListeners.getDatabaseConnectionInfo();
        databaseReference.addValueEventListener(firebaseConnection);
    }
}
