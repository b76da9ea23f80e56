/*
 * Runs one live group video call. onCreate reads the group id from the "dialog_id" extra and
 * listens to that group's Firebase node. The first snapshot stores the group, checks permissions
 * and logs into Agora chat; startConference then marks the session joined, and oncreate joins the
 * RTM chat channel, configures the RTC engine in audience or broadcaster role, shows an ongoing
 * notification, adds the conversation fragment and arms Firebase presence writes. Engine and chat
 * callbacks are forwarded to the fragment or posted on the Otto bus. Every exit runs through
 * closeSession, which tears all of this down; StaticValues and the static fields carry role, user
 * and counters shared with other screens.
 */
package com.app.sesh.newvideoconf;

import android.app.Activity;
import android.app.KeyguardManager;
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
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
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
import com.app.sesh.Interface.ConversationFragmentCallbackListenerNew;
import com.app.sesh.Interface.OnCallEventsController;
import com.app.sesh.R;
import com.app.sesh.Service.CallStopServiceOnTaskRemove;
import com.app.sesh.SeshApp;
import com.app.sesh.activity.BaseActivity;
import com.app.sesh.activity.GroupInforActivity;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.fcm.FireBaseLoging;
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
import io.agora.rtm.RtmChannelAttribute;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements the fragment-facing controller interfaces plus the RTC engine, RTM login and network
 * callbacks, so the fragment, the engine worker and the connectivity checker all call back into
 * this one activity.
 */
public class CallActivityNew extends BaseActivity implements OnCallEventsController,
        ConversationFragmentCallbackListenerNew, NetworkConnectionChecker.OnConnectivityChangedListener,
        AGEventHandler, AgoraCallBackListner {

    /**
     * Listeners of this type are added and removed through addCurrentCallStateCallback and
     * removeCurrentCallStateCallback and kept in currentCallStateCallbackList.
     */
    public interface CurrentCallStateCallback {
        void onCallStarted();
    }

    /**
     * Callback type taken by addOnChangeDynamicToggle and removeOnChangeDynamicToggle.
     */
    public interface OnChangeDynamicToggle {
        void enableDynamicToggle(boolean useDynamicToggle, boolean withSound);
    }

    final static String TAG = CallActivityNew.class.getSimpleName();

    /**
     * Request code for GroupInforActivity; onActivityResult matches it to decide whether leaving
     * the group must end the call.
     */
    private final static int LIVE_CALL_GROUP_MANAGEMENT = 625;
    /**
     * Static so that the static changeStatus and getCurrentUser can read it; onCreate loads it
     * from CommonUtil before anything else touches it.
     */
    static AgoraUser currentUser;
    public static boolean hideJoiningLoading = false;
    /**
     * Stays null until the first group snapshot arrives; mGroupListener treats null as "first
     * snapshot" and starts login only then.
     */
    FirebaseGroup firebaseGroup = null;
    TextView middleWaitingScreenText;
    private BaseConversationFragmentNew conversationFragment;
    private ArrayList<CurrentCallStateCallback> currentCallStateCallbackList = new ArrayList<>();

    /**
     * Owns the worker thread behind worker(), rtcEngine(), config() and event(); every engine call
     * in this class goes through it.
     */
    private AGApplication agApplication = new AGApplication(this);

    private NetworkConnectionChecker networkConnectionChecker;
    /**
     * Recomputed by updateGroupStatus and returned by the Otto producer, so a bus subscriber
     * registering later still gets the latest count.
     */
    public static Integer onlineCount = 0;
    /**
     * Set to true at the start of each group snapshot and cleared only when the current user's id
     * is found among the members.
     */
    boolean isIamRemoved = true;
    /**
     * Taken from the "from_notification" intent extra; when true, onCreate forces listener role
     * and startConference sends a join notification.
     */
    private boolean joinedFromNotification = false;

    public boolean isJoinedFromNotification() {
        return joinedFromNotification;
    }

    /**
     * Set at the start of closeSession; onDestroy checks it so a session that is already closed is
     * not closed twice.
     */
    public boolean isCallClosed = false;

    /**
     * Forwards to the fragment only members whose isMuted is "2" or "3"; any other value is
     * skipped, and any exception while walking the map (for example, a member with no isMuted) is
     * logged and ends the loop.
     */
    private void updateMuteAndUnmuteStatus(FirebaseGroup mFirebaseGroup) {
        try {
            Map<String, MyDataModel> map = mFirebaseGroup.getMembers();
            for (String key : map.keySet()) {
                MyDataModel model = map.get(key);
                Log.e(TAG, "updateMuteAndUnmuteStatus: "+model.toString() );
                if (model.getIsMuted().equals("2")) {
                    if (conversationFragment != null) {
                        conversationFragment.updateMuteStatus(String.valueOf(model.getQbid()), model.getIsMuted());
                    }
                } else if (model.getIsMuted().equals("3")) {
                    if (conversationFragment != null) {
                        conversationFragment.updateMuteStatus(String.valueOf(model.getQbid()), model.getIsMuted());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    /**
     * Marks this user "joined" under the group's session node when a session id exists. On a
     * successful write, a listener-role or notification join also sends a cloud group
     * notification. oncreate() runs right away in either case and does not wait for the write.
     */
    public void startConference(){
        Log.e(TAG,"startConference() group = " + firebaseGroup.toString());

        if (firebaseGroup.getSessionId() != null && !firebaseGroup.getSessionId().equals("")) {
            FirebaseListeners.getGroupSessionPath().child(firebaseGroup.getGroupQbid())
                    .child(firebaseGroup.getSessionId()).child(currentUser.getId()).setValue("joined").addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        if (StaticValues.asListenerRole || joinedFromNotification) {
                            // The notification text is built from the user name and group name,
                            // and the session, user and group ids go along with it.
                            CloudFunctionHelper.sendGroupNotificationThroughCloud("sesh", "joined", currentUser.getName() + " joined sesh On " + firebaseGroup.getGroupName() + " ! Join in", firebaseGroup.getSessionId(), currentUser.getName(), currentUser.getId(), firebaseGroup.getGroupQbid(), null);
                            FBEventLog.logevent(CallActivityNew.this, CustomEvent.sentCallJoinedRinger, null);
                        }
                        if (joinedFromNotification)
                            FBEventLog.logevent(CallActivityNew.this, CustomEvent.joinCallFromNotification, null);

                    }
                }
            });
        } else {
            Log.e(TAG, "startConference: session id not found for group " + firebaseGroup.getGroupQbid());
        }

        // Runs even when no session id was found, so the call still starts; only the joined marker
        // and notification are skipped.
        oncreate();
    }

    /**
     * The chat login must succeed before startConference, because oncreate creates the RTM channel
     * from the logged-in chat client.
     */
    private void loginAndStartConference(){

        Log.e(TAG, "loginAndStartConference: " );
        updateProgressMessage("Fueling up the Engine");


        LoginUtils.agoraLoginToChat(this, currentUser.getId(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {

                Log.i(TAG,"onLoginSuccess ");

                // The login callback is not guaranteed to be on the main thread, so progress text
                // and the fragment transaction inside startConference are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgressMessage("Engine started");
                        startConference();
                    }
                });

            }
            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.i(TAG,"onLoginFailed ");
                cancelProgressDialog();
                FireBaseLoging.getInstance(CallActivityNew.this).logEvent("join_group", FireBaseLoging.getErrorBundle("OnError login Homechatfragment line 1085, error code error string "));
                runOnUiThread(() -> {
                    Toast.makeText(CallActivityNew.this, "Login to chat failed, Check your internet and try again",
                            Toast.LENGTH_SHORT).show();
                    finish();
                });

            }
        });

    }

    /**
     * Same pattern as updateMuteAndUnmuteStatus, but for isPaused: only "2" and "3" reach the
     * fragment, and exceptions are logged and stop the loop.
     */
    private void updatePauseAndUnPauseStatus(FirebaseGroup mFirebaseGroup) {
        try {
            Map<String, MyDataModel> map = mFirebaseGroup.getMembers();
            for (String key : map.keySet()) {
                MyDataModel model = map.get(key);
                if (model.getIsPaused().equals("2")) {
                    if (conversationFragment != null) {
                        conversationFragment.updatePauseStatus(String.valueOf(model.getQbid()), model.getIsPaused());
                    }

                } else if (model.getIsPaused().equals("3")) {
                    if (conversationFragment != null) {
                        conversationFragment.updatePauseStatus(String.valueOf(model.getQbid()), model.getIsPaused());
                    }

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    /**
     * Changes only what the fragment shows for that user; the engine's audio state is left alone.
     */
    public void updateMuteStatusOnScreen(int qbid, String status) {

        if (conversationFragment != null) conversationFragment.updateMuteStatus(String.valueOf(qbid), status);
    }

    /**
     * REORDER_TO_FRONT brings an already running call screen forward instead of stacking a new
     * one. No "from_notification" extra is set, so a join from here starts as a normal join.
     */
    public static void start(Context context, String groupId) {
        Intent intent = new Intent(context, CallActivityNew.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("dialog_id", groupId);
        context.startActivity(intent);
    }

    /**
     * Builds two pending intents: the Hang up action broadcasts to OngoingCallActionReceiver with
     * action "Hang up" and extra action "close", and tapping the notification reopens this
     * activity with CLEAR_TOP and SINGLE_TOP, which routes to onNewIntent when the activity is on
     * top. The notification is ongoing and not auto-cancelled, so only hideNotification removes
     * it.
     */
    private void showCallOngoingNotification(String title) {

        Intent notificationIntent = new Intent(this, OngoingCallActionReceiver.class);
        notificationIntent.setAction("Hang up");
        notificationIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        notificationIntent.putExtra("action", "close");
        PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, 0);
        Intent intent = new Intent(this, CallActivityNew.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The same id is given to the builder and to the channel created below, so on API 26 and
        // later the notification is posted on that channel.
        String NOTIFICATION_CHANNEL_ID = "hang_id";

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.video_call)
                .setContentTitle(title)
                .setContentText("Ongoing video conference")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(false)
                .setOngoing(true)
                .setTicker("ongoing")
                .setContentIntent(pendingIntent)
                .addAction(R.mipmap.ongoing_call, getString(R.string.text_status_hang_up), pendingNotificationIntent);

        // Gets an instance of the NotificationManager service
        android.app.NotificationManager mNotifyMgr =
                (android.app.NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older versions skip creating one and
        // rely on the builder's priority.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotifyMgr.createNotificationChannel(mChannel);
        }
        // Builds the notification and issues it.
        mNotifyMgr.notify(101, mBuilder.build());
    }


    /**
     * Called from onDestroy and from the "close" receiver; because the unregister error is
     * swallowed, calling it twice does no harm.
     */
    private void hideNotification() {
        NotificationManagerCompat.from(this).cancel(101);
        unregisterBroadReceiver();
    }

    private String groupID = "";

    private ArrayList<String> tokens = new ArrayList<>();

    /**
     * super.onDestroy runs first, then the notification and receiver are cleared.
     */
    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy: ");
        super.onDestroy();

        hideNotification();

        // The timer exists only after onStop has run while the screen was visible, so only a
        // screen that went to the background at least once closes the call from here.
        if (disconnectTimmer != null) {
            Log.e(TAG, "onDestroy: timerrrrrr wajjjj geaaaaa jayyyyyyyyyyyyyyyy");
            disconnectTimmer.cancel();
            StaticValues.INSIDE_CALL = false;
            // A call closed on screen has stopped (and started this timer) on its way out.
            if (!isCallClosed)
                closeCall(true);
        }

    }

    /**
     * Listens for the "close" action; registered in oncreate right after the ongoing notification
     * is shown.
     */
    private void mRegisterReceiver() {
        try {
            IntentFilter iFilter = new IntentFilter("close");
            registerReceiver(mBroadcastReceiver, iFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterBroadReceiver() {
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a "close" broadcast, removes the notification (which also unregisters this receiver) and
     * then closes the call with status writes, so other members see this user go offline.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideNotification();
            closeCall(true);
            Log.e(TAG, "mBroadcastReceiver finish.");
        }
    };

    /**
     * Reads the uid that onJoinChannelSuccess stored in the engine config, so before the RTC join
     * it reflects whatever the config held earlier.
     */
    public Integer getCurrentUserId() {

        return worker().getEngineConfig().mUid;
    }

    /**
     * Static, but it reads a string resource through the static activity field, so onCreate must
     * have set activity first. It sets the member's isOnline to the given status, refreshes the
     * group's lastModified after that write succeeds, resets isPaused and isMuted to "3", stamps
     * the user's group date, and registers server-side onDisconnect writes. Callers pass the role
     * number from getUserRole while in the call, or "3" when leaving.
     */
    public static void changeStatus(String gid, String uid, String status, String rejoin) {

        Log.e("GroupDetails", "Called");


        String groupDetailUpdateSuccess = "appgroups/" + gid + "/members/" + uid;

        String firebaseAllGroupPathOfGroup = activity.getString(R.string.firebase_all_group_path) + "/" + gid;

        final DatabaseReference allgroupDataReference = FirebaseDatabase.getInstance().getReference(firebaseAllGroupPathOfGroup);
        // keepSynced keeps these nodes cached locally, so the writes and onDisconnect
        // registrations here work against fresh local data.
        allgroupDataReference.keepSynced(true);

        final DatabaseReference userGroupDetailsReference = FirebaseDatabase.getInstance().getReference(groupDetailUpdateSuccess);

        userGroupDetailsReference.keepSynced(true);



        userGroupDetailsReference.child("isOnline").setValue(status).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {



                    FirebaseListeners.getGroupPath().child(gid)
                            .child("lastModified")
                            .setValue(CommonUtil.getCurrentTime());
                }
            }
        });


        userGroupDetailsReference.child("isPaused").setValue("3");
        userGroupDetailsReference.child("isMuted").setValue("3");

        // Stored in seconds: a clock value of 5500 ms becomes 5. The date goes under currentUser's
        // groups node, not under the uid argument.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        FirebaseListeners.getUserPath(String.valueOf(currentUser.getId())).child("groups")
                .child(gid).child("date")
                .setValue(calendar.getTimeInMillis() / 1000);

        // Firebase performs this on the server when the client connection drops, so even a killed
        // app ends up with isOnline "3".
        userGroupDetailsReference.child("isOnline").onDisconnect().setValue("3");

        // onDisconnect stores values computed now, not at disconnect time, so lastModified is the
        // current time plus 1000 taken at registration.
        Map<String, Object> groupstatusupdate = new HashMap<>();
        groupstatusupdate.put("isOnline", "offline");
        groupstatusupdate.put("lastModified", CommonUtil.getCurrentTime()+1000);


        allgroupDataReference.onDisconnect().updateChildren(groupstatusupdate);

    }

    /**
     * Created once by startDisconnectTimer and reused; onResume cancels it and onDestroy uses its
     * presence as described there.
     */
    CountDownTimer disconnectTimmer;

    /**
     * Clears both role flags, so the next call starts as broadcaster unless a notification join
     * sets listener role again.
     */
    public static void setNoNeedToRejoin() {
        StaticValues.isNeedRejoin = false;
        StaticValues.asListenerRole = false;
    }

    /**
     * Otto producer for Integer events; updateGroupStatus also posts the same value directly.
     */
    @Produce
    public static Integer sendOnLineCountEvent() {
        return onlineCount;
    }

    /**
     * Non-null from oncreate until closeSession releases it; onBackPressed uses null to mean that
     * no call was ever started.
     */
    private RtmChannel rtmChannel;

    /**
     * Runs once the chat login has succeeded. Creates and joins the RTM channel named after the
     * group id, records start time and history date, configures the engine for the current role
     * and subscribes to its events, resets the self mute and pause flags, then shows the
     * notification, adds the fragment, starts the task-removal service and arms the presence
     * listener. A failed channel join is only logged.
     */
    void oncreate() {
        Log.e(TAG, "parseIntentExtras: " + groupID);
        GetUserImage();
        // messagesCount is static and shared across calls, so it is zeroed here before this call
        // starts counting.
        messagesCount = 0;
        Log.e(TAG,  "onCreate: "+agApplication.isWorkerThreadLive());


        rtmChannel = AGChatApplication.the(getApplicationContext()).getmAgoraAPI().createChannel(groupID, agoraCallbacks);

        rtmChannel.join(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                Log.e(TAG, "Successfully joins the channel!");
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, "join channel failure! errorCode = " + errorInfo.getErrorCode() );
            }
        });


        startedTime=DateTimeUtils.getTimeStampInUTC();
        historyDate = DateTimeUtils.getGroupHistoryDate();

        Log.e(TAG, "oncreate: engine config as listner " + StaticValues.asListenerRole);
        // Listener role maps to CLIENT_ROLE_AUDIENCE and anything else to CLIENT_ROLE_BROADCASTER;
        // getUserRole applies the same mapping.
        doEngineConfig( StaticValues.asListenerRole ? IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE : IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER);
        event().addEventHandler(this);
        // Cleared so the next onResume applies an unpaused, unmuted state to the engine instead of
        // keeping a previous call's flags.
        StaticValues.SELF_PAUSED = false;
        StaticValues.SELF_MUTED = false;

        activity = this;
        showCallOngoingNotification(firebaseGroup.getGroupName());
        try {
            mRegisterReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }


        startConversationFragment();

        // Started here and stopped in closeSession, so it runs only for the length of a call.
        startCallStopServiceOnTaskRemove();
        stopMusicIfPlaying();
        setFirebaseConnectionListener();

    }

    private void startCallStopServiceOnTaskRemove() {

        startService(new Intent(this, CallStopServiceOnTaskRemove.class));


    }


    private void stopCallStopServiceOnTaskRemove() {

        stopService(new Intent(this, CallStopServiceOnTaskRemove.class));

    }

    /**
     * Watches the node that FirebaseListeners.getDatabaseConnectionInfo returns. When it reports
     * true, the member status is written again with the current role and the event is logged; when
     * it reports false, the onDisconnect write of "3" is registered again on the member's isOnline
     * node.
     */
    ValueEventListener firebaseConnection = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            boolean connected = dataSnapshot.getValue(Boolean.class);
            if (connected) {
                if (firebaseGroup != null) {
                    changeStatus(firebaseGroup.getGroupQbid(), currentUser.getId(), String.valueOf(getUserRole()), null);
                    SeshApp.updateStatusDataInFirebaseNodeLogs(firebaseGroup.getGroupQbid(), String.valueOf(getUserRole()), StaticValues.asListenerRole + "", "Firebase connection established", CallActivityNew.this);

                }

            } else {

                onlineDatabaseReference.onDisconnect().setValue("3", (databaseError, databaseReference) -> {
                    Log.e("CallActivityDIscon", "Wajo disconnet wala complete hogea h");
                });


            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {

        }
    };


    /**
     * Does only the setup that needs no group data; the call itself starts from the first snapshot
     * of setListenerForThisGroup. A missing or empty group id toasts and finishes before any
     * listener, notification or engine work.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate: ");

        setContentView(R.layout.activity_call);
        StaticValues.INSIDE_CALL = true;

        isActivityVisibile = true;

        KeyguardManager km = (KeyguardManager) this.getSystemService(KEYGUARD_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From API 26 this asks the system to dismiss the lock screen, so a call opened from a
            // notification shows immediately.
            km.requestDismissKeyguard(this, null);
        }

        MyFirebaseMessagingService.isNotificationVisible = false;
        NotificationHelper.isOreoNotificationVisible = false;
        activity = this;
        currentUser = CommonUtil.getCurrentUser(getApplicationContext());
        // Reset here so that mGroupListener treats the next snapshot as the first one and runs
        // permission check and login.
        firebaseGroup = null;
        groupID = getIntent().getExtras().getString("dialog_id");
        Constant.CurrentLiveGroup = groupID;
        joinedFromNotification = getIntent().getExtras().getBoolean("from_notification", false);
        Log.e(TAG, "onCreate: joinedFromNotification " + joinedFromNotification);

        Log.e(TAG, "onCreate: group id = " + groupID);

        if (groupID == null || groupID.isEmpty()) {
            utils.showToast(this, "No group id found");
            finish();
            return;
        }

        // A join from a notification always starts in listener (audience) role and sets
        // isLastJoin.
        if (joinedFromNotification) {
            StaticValues.asListenerRole = true;
            StaticValues.isLastJoin = true;
        }

        // Clears the incoming notification for this group using the same digits-based id
        // getGroupNotificationID builds.
        cancelNotification(this, getGroupNotificationID(groupID));

        initWiFiManagerListener();
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        }

        // The progress dialog stays up through fetch, login and join; onJoinChannelSuccess
        // dismisses it, and so do the failure paths.
        showProgressDialog("Fetching group information");
        setListenerForThisGroup(groupID);



    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }



    /**
     * Always uses the third entry of ConstantApp.VIDEO_DIMENSIONS; only the role changes between
     * calls.
     */
    public void doEngineConfig(int role) {
        VideoEncoderConfiguration.VideoDimensions argbVideoDimensions =
                ConstantApp.VIDEO_DIMENSIONS[2];

         worker().configEngine(role,argbVideoDimensions);
    }



    /**
     * Also used as the isOnline value written to Firebase, so the stored status is the role number
     * while the user is in the call.
     */
    public int getUserRole() {
        Log.e(TAG, "getUserRole: asListenerRole =  "+StaticValues.asListenerRole);

        return StaticValues.asListenerRole ? IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE : IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER;
    }

    public void updateUserListerRole(boolean value) {
        StaticValues.asListenerRole = value;
    }


    /**
     * Registers before super.onStart; any bus registration error is printed and ignored.
     */
    @Override
    protected void onStart() {
        try {
            BusProvider.getInstance().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onStart();
    }

    public FirebaseGroup getFirebaseGroup() {
        return firebaseGroup;
    }

    /**
     * Adds rather than replaces, tagged with the fragment's simple class name; a null fragment is
     * ignored.
     */
    public void replaceFragment(Fragment fragment) {
        if (fragment != null) {
            fragment.getClass().getName();
            FragmentExecuotr.addFragment(getSupportFragmentManager(), R.id.fragment_container, fragment, fragment.getClass().getSimpleName());
        }
    }

    /**
     * Opens group info for result; returning with "killEveryThing" ends the call in
     * onActivityResult.
     */
    public void startGroupinfo() {

        Intent intent = new Intent(this, GroupInforActivity.class);
        Bundle bundle = new Bundle();

        bundle.putSerializable("firebaseGroup", firebaseGroup);
        bundle.putSerializable("isFromLiveCall", true);

        intent.putExtras(bundle);
        startActivityForResult(intent, LIVE_CALL_GROUP_MANAGEMENT);
    }

    /**
     * With no network and no group loaded yet, the fetch cannot finish, so the dialog is
     * dismissed. When the network returns and a group is loaded, the online status is written
     * again.
     */
    @Override
    public void connectivityChanged(boolean availableNow) {
        Log.e(TAG, "connectivityChanged: " + availableNow);
        if (!availableNow) {

            Log.e(TAG, "connectivityChanged: not available");

            if (firebaseGroup == null) {
                Log.e(TAG, "connectivityChanged: group is null");
                cancelProgressDialog();
            }

        } else {

            if (firebaseGroup != null) {
                changeStatus(firebaseGroup.getGroupQbid(), currentUser.getId(), String.valueOf(getUserRole()),
                        null);
            }
        }
    }

    /**
     * Built once here; onResume registers this activity as its listener and onPause removes it.
     */
    private void initWiFiManagerListener() {
        networkConnectionChecker = new NetworkConnectionChecker(getApplication());
    }


    /**
     * The argument goes straight to muteLocalAudioStream, so true stops sending local audio;
     * setLocalAudio passes its isMuted value through.
     */
    private void setAudioEnabled(boolean enabled) {

        worker().getRtcEngine().muteLocalAudioStream(enabled);
    }

    /**
     * true mutes the local stream and shows "2" for that uid, false unmutes and shows "3".
     */
    public void updateMuteStatus(int uid, boolean status) {

        worker().getRtcEngine().muteLocalAudioStream(status);

        if (conversationFragment != null)
            conversationFragment.updateMuteStatus(String.valueOf(uid), status ? "2"
                    : "3");


    }

    /**
     * Reapplies the user's own pause and mute flags. Pause goes first because un-pausing also
     * unmutes audio in updatePausedStatus; the mute call that follows puts SELF_MUTED back. Then
     * it cancels a pending background timer and attaches the group listener again, since onStop
     * removed it.
     */
    @Override
    protected void onResume() {
        Log.e(TAG, "onResume: ");
        super.onResume();
        isActivityVisibile = true;
        updatePausedStatus(getCurrentUserId(), StaticValues.SELF_PAUSED ? "2" : "3");


        updateMuteStatus(getCurrentUserId(), StaticValues.SELF_MUTED);
        networkConnectionChecker.registerListener(this);
        if (disconnectTimmer != null) {

            disconnectTimmer.cancel();
        }

        if (groupID != null && !groupID.isEmpty())
            setListenerForThisGroup(groupID);



    }


    /**
     * Leaving the screen always pauses local video ("2"); onResume restores it from SELF_PAUSED.
     */
    @Override
    protected void onPause() {
        Log.e(TAG, "onPause: ");
        super.onPause();

        networkConnectionChecker.unregisterListener(this);
        if (getCurrentUserId() != null)
            updatePausedStatus(getCurrentUserId(), "2");
    }

    /**
     * The group listener is dropped while the screen is hidden. The timer starts only while
     * isActivityVisibile is true, and startDisconnectTimer clears that flag, so it is started at
     * most once per visible period.
     */
    @Override
    protected void onStop() {
        super.onStop();
        removeGroupEventListener();

        if (isActivityVisibile) {
            startDisconnectTimer();
        }

        try {
            BusProvider.getInstance().unregister(this);
            hideKeyboard();

            Log.e(TAG, "onstop");



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fragment gets the loaded group under "firebase_group", so this must run after
     * firebaseGroup is set; oncreate runs it only after the first snapshot.
     */
    private void startConversationFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("firebase_group", firebaseGroup);
        conversationFragment = BaseConversationFragmentNew
                .newInstance(new VideoConversationFragmentNew());
        conversationFragment.setArguments(bundle);
        FragmentExecuotr.addFragment(getSupportFragmentManager(), R.id.fragment_container, conversationFragment,
                conversationFragment.getClass().getSimpleName());
    }

    /**
     * super is not called, so back never closes a running call here; it finishes only when no RTM
     * channel was created, as before login or when setup failed.
     */
    @Override
    public void onBackPressed() {
        Log.e(TAG, "onBackPressed: ");
        StaticValues.isNeedRejoin = false;
        if (rtmChannel == null)
            finish();
    }

    @Override
    public void addCurrentCallStateCallback(CurrentCallStateCallback currentCallStateCallback) {
        currentCallStateCallbackList.add(currentCallStateCallback);
    }

    @Override
    public void removeCurrentCallStateCallback(CurrentCallStateCallback currentCallStateCallback) {
        currentCallStateCallbackList.remove(currentCallStateCallback);
    }

    /**
     * needToClose true writes the leave to Firebase: lastModified, history, member badges, the
     * cached HomeFragment copy, a status log and changeStatus with "3". Every call then tears down
     * the call: role flags, RTC channel, RTM channel, preview, event handler, worker, service and
     * chat login, and finally the screen. false is used when the user is no longer in the group,
     * so no status is written for them.
     */
    private void closeSession(boolean needToClose, Boolean needToOpenHomeScreen) {
        Log.e(TAG, "closeSession: ");
        isCallClosed = true;
        if (needToClose) {
            // getFirebaseGroup() must be non-null here; every caller runs only after the group was
            // loaded.
            FirebaseListeners.getGroupPath().child(getFirebaseGroup().getGroupQbid())
                    .child("lastModified")
                    .setValue(CommonUtil.getCurrentTime());

            updateHistoryOnConnectionClosed(true);
            FirebaseUserUtils.updateTimeStampAndBadges(firebaseGroup.getMembers().values(), groupID, this);

            try {
                if (HomeFragment.mGroupList != null) {
                    if (HomeFragment.mGroupList.contains(firebaseGroup)) {
                        // Finds the cached group through contains and indexOf, so it depends on
                        // FirebaseGroup equality; any failure is printed and the rest of the close
                        // continues.
                        MyDataModel myDataModel = HomeFragment.mGroupList.get(HomeFragment.mGroupList.indexOf(firebaseGroup)).getMembers().get(currentUser.getId());
                        myDataModel.setIsOnline("offline");
                        myDataModel.setIsPaused("3");
                        myDataModel.setIsMuted("3");

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            SeshApp.updateStatusDataInFirebaseNodeLogs(groupID, "3", StaticValues.asListenerRole + "", "closeSession", getApplicationContext());
            changeStatus(groupID, String.valueOf(currentUser.getId()), "3", "offline");


        }

        Log.d(TAG, "Stop session");

        setNoNeedToRejoin();

        // Leaves the channel name that onJoinChannelSuccess stored in the engine config.
        worker().leaveChannel(worker().getEngineConfig().mChannel);

        if (rtmChannel != null) {
            rtmChannel.leave(null);
            rtmChannel.release();
            rtmChannel = null;
        }


        // Only a broadcaster had local preview running, so only that role stops it.
        if (worker().getEngineConfig().mClientRole == IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER) {
            worker().preview(false, null, 0);
        }

        // The handler is removed before the worker exits, so later engine events no longer reach
        // this finishing activity.
        event().removeEventHandler(this);

        worker().exit();



        stopCallStopServiceOnTaskRemove();

        LoginUtils.agoraChatLogout(getApplicationContext());

        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The home screen opens with NEW_TASK only when asked; the background timer passes false
        // so the app is not brought forward.
        if (needToOpenHomeScreen) {
            startActivity(intent);
        }
        finish();

        FirebaseListeners.getGroupPath().child(firebaseGroup.getGroupQbid())
                .child("lastModified")
                .setValue(CommonUtil.getCurrentTime());

        // Stops the connection listener, so it no longer writes status for this finished call.
        if (databaseReference != null)
            databaseReference.removeEventListener(firebaseConnection);


    }

    /**
     * Patches history/<group>/<historyDate>/<sessionId> with the end time, type "2", the message
     * count, a timestamp and this member. For user id "u1" the key "members/u1/u1" gets "u1";
     * slash paths in updateChildren write only those children and leave the other members
     * untouched. Errors are logged and reported to FirebaseCrash.
     */
    private void updateHistoryOnConnectionClosed(boolean updateHistory) {



        if (updateHistory) {

            try {
                Map<String, Object> update = new HashMap<>();
                Long endTime = 0L;
                if (updateHistory) {
                    endTime = DateTimeUtils.getTimeStampInUTC();
                }
                update.put("endTime", endTime);
                update.put("type", "2");
                update.put("messagesCount", messagesCount);
                update.put("timestamp", GroupHistoryUtils.getTimeStamp());

                update.put("members/" + currentUser.getId() + "/" + currentUser.getId(), String.valueOf(currentUser.getId()));

                // Falls back to today's history date when historyDate was never set, as when the
                // call closed before oncreate ran.
                FirebaseListeners.getHistoryPath(groupID).child(historyDate != null ? historyDate : DateTimeUtils.getGroupHistoryDate()).child(firebaseGroup.getSessionId()).updateChildren(update);


            } catch (Exception e) {
                Log.e(TAG, "updatehistory: " + e);
                FirebaseCrash.report(e);
            }
        }

    }

    /**
     * Reads the session id from HomeFragment's cached group list, not from the server; returns ""
     * when the group is not cached.
     */
    private String getSessionIdFromFB() {
        Log.d(TAG, "getSessionIdFromFB session id :");
        FirebaseGroup group = HomeFragment.getGroup(groupID);
        if (group != null) {
            return group.getSessionId();
        } else {
            return "";
        }
    }

    public static AgoraUser getCurrentUser() {
        return currentUser;
    }

    /**
     * "2" stops sending video and turns the camera off. Any other value unmutes audio as well,
     * turns video back on and shows both mute and pause as "3" in the fragment.
     */
    public void updatePausedStatus(int uid, String status) {
        if (status.equals("2")) {

            worker().getRtcEngine().muteLocalVideoStream(true);
            worker().getRtcEngine().enableLocalVideo(false);
            if (conversationFragment != null)
                conversationFragment.updatePauseStatus(String.valueOf(uid),
                        "2");
        } else {
            worker().getRtcEngine().muteLocalAudioStream(false);
            worker().getRtcEngine().muteLocalVideoStream(false);
            worker().getRtcEngine().enableLocalVideo(true);
            if (conversationFragment != null) {
                conversationFragment.updateMuteStatus(String.valueOf(uid),
                        "3");
                conversationFragment.updatePauseStatus(String.valueOf(uid),
                        "3");
            }
        }
    }

    /**
     * Counts members whose isOnline is "1" or "2"; for members with "1", "2" and "3" the count is
     * 2. The count is posted on the bus, and an exception stops the count and is logged.
     */
    private void updateGroupStatus(FirebaseGroup mFirebaseGroup) {
        try {

            onlineCount = 0;
            Map<String, MyDataModel> map = mFirebaseGroup.getMembers();
            for (String key : map.keySet()) {
                MyDataModel model = map.get(key);
                if (model.getIsOnline().equals("1") || model.getIsOnline().equals("2")) {


                    onlineCount++;
                }
            }

            Log.e(TAG, "onlineCount: " + onlineCount);
            BusProvider.getInstance().post(sendOnLineCountEvent());

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    /**
     * Forces the soft keyboard hidden for the window, then closes it for the focused view if there
     * is one; errors are printed and ignored.
     */
    public void hideKeyboard() {

        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                // Hide the keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService
                        (Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * false when no user has been loaded yet.
     */
    protected boolean isUserMe(String userId) {
        return currentUser != null && currentUser.getId().equals(userId);
    }

    /**
     * Kept so removeGroupEventListener can detach the listener from the same node.
     */
    DatabaseReference mGroupReference;

    /**
     * Fires for every change of the group node. A null value means the group is gone and closes
     * without status writes. The first value stores the group and, with permissions, starts login.
     * Every value refreshes firebaseGroup and closes without status writes if this user is no
     * longer a member. Exceptions and cancellation dismiss the dialog and go back, which only
     * finishes when no call was started.
     */
    ValueEventListener mGroupListener = new ValueEventListener() {
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {


                Log.e(TAG, "onDataChange: "+dataSnapshot.toString() );

                if (dataSnapshot.getValue() != null) {

                    isIamRemoved = true;

                    // Only the first snapshot gets here, thanks to onCreate resetting
                    // firebaseGroup; later snapshots skip login.
                    if(firebaseGroup == null){
                        firebaseGroup = dataSnapshot.getValue(FirebaseGroup.class);
                        updateProgressMessage("Group data fetched");
                        // When Permissions() returns false, the flow continues in
                        // onRequestPermissionsResult or onActivityResult, which call
                        // loginAndStartConference once access is granted.
                        if(Permissions()){
                            loginAndStartConference();
                        }
                    }

                    firebaseGroup = dataSnapshot.getValue(FirebaseGroup.class);
                    Log.e(TAG, "onGroupReceived: " + firebaseGroup.getGroupQbid());


                    FirebaseGroup group = dataSnapshot.getValue(FirebaseGroup.class);
                    Log.e(TAG, "mGroupListener onDataChange: " + group.toString());

                    // check whether the current user was removed from the group during the live call
                    for (String m : group.getMembers().keySet()) {
                        if (m.equals(currentUser.getId())) {
                            isIamRemoved = false;
                            break;
                        }
                    }


                    Log.e(TAG, "mGroupListener: group got deleted " + dataSnapshot.getKey() + isIamRemoved + " ");

                    if (isIamRemoved) {

                        closeCall(false);

                    }


                } else {
                    closeCall(false);
                }

            } catch (Exception e) {
                Log.e(TAG, "mGroupListener: " + e );
                cancelProgressDialog();
                onBackPressed();

            }

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e(TAG, "mGroupListener: onCancelled :" + databaseError);
            cancelProgressDialog();
            onBackPressed();

        }
    };

    /**
     * Removing before adding keeps a single registration, since both onCreate and onResume call
     * this.
     */
    private void setListenerForThisGroup(String groupId) {

        mGroupReference = FirebaseListeners.getGroupPath().child(groupId);
        mGroupReference.removeEventListener(mGroupListener);
        mGroupReference.addValueEventListener(mGroupListener);

    }

    private void removeGroupEventListener() {
        if (mGroupReference != null)
            if (mGroupListener != null)
                mGroupReference.removeEventListener(mGroupListener);

    }

    /**
     * Static so changeStatus can read resources; set in onCreate and again in oncreate.
     */
    static Activity activity = null;

    /**
     * The body is encoded to non-lossy ASCII and the whole message is serialized into the RTM
     * text. On success the count goes up and a local copy is rebuilt from that text, decoded,
     * given a fresh id and posted on the bus on the UI thread. Any exception, for example before
     * the RTM channel exists, is logged as a send failure.
     */
    public void sendMessage(String message, String type, String color) {


        try {
            AgoraMessage agoraMessage = new AgoraMessage();
            agoraMessage.setBody(BaseActivity.encodeToNonLossyAscii(message));
            agoraMessage.setColor(color);
            // imageUrl comes from GetUserImage's asynchronous read, so messages sent before that
            // read finishes carry no image.
            agoraMessage.setImageUrl(imageUrl);

            agoraMessage.setType(type);
            agoraMessage.setUsername(currentUser.getName());

            agoraMessage.setDateSent(System.currentTimeMillis());


            Log.e(TAG, "sendMessage: agora " + agoraMessage.toString());



            RtmMessage rtmMessage = AGChatApplication.the(getApplicationContext()).getmAgoraAPI().createMessage();
            rtmMessage.setText(utils.objToString(agoraMessage));

            rtmChannel.sendMessage(rtmMessage, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void responseInfo) {
                    Log.e("SMS_LOGS", "Sms Send");
                    FBEventLog.logevent(CallActivityNew.this, CustomEvent.messageSendSuccess, null);

                    messagesCount++;
                    AgoraMessage agoraMessage = utils.fromString(rtmMessage.getText());
                    agoraMessage.setBody(BaseActivity.decodeFromNonLossyAscii(agoraMessage.getBody()));
                    agoraMessage.setId(CommonUtil.createTransactionID());

                    runOnUiThread(() -> sendSingleMessegeEvent(agoraMessage));
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    Log.e("SMS_LOGS", "Sms Failed");
                    FBEventLog.logevent(CallActivityNew.this, CustomEvent.messageSendFailure, null);
                }
            });




            runOnUiThread(() -> hideKeyboard());
        } catch (Exception e) {
            Log.e("ChatFragment", e.toString());
            FBEventLog.logevent(this, CustomEvent.messageSendFailure, null);
        }


    }


    /**
     * A single read of appusers/<id>/image/ that stores the value in imageUrl for later messages;
     * cancellation is ignored.
     */
    public void GetUserImage() {

        String idUse = String.valueOf(currentUser.getId());

        Log.e("user id is", idUse);


        String path = "appusers/" + idUse + "/image/";
        final DatabaseReference mDatabaseReference = FirebaseDatabase.getInstance().getReference(path);
        mDatabaseReference.keepSynced(true);

        mDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshotone) {

                Log.e("Image_url of user",""+snapshotone.getValue());
                imageUrl =  (String) snapshotone.getValue();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }



    /**
     * Static and shared; counts both successful sends and received messages, and is written to
     * history as messagesCount.
     */
    public static int messagesCount=0;
    private String imageUrl;

    /**
     * Posts the message on the Otto bus; callers run this on the UI thread.
     */
    void sendSingleMessegeEvent(AgoraMessage message) {
        Log.e(TAG, "sendSingleMessegeEvent: " + message);
        BusProvider.getInstance().post(message);

    }

    /**
     * Only onMessageReceived acts; member count, attribute and join or leave events are ignored.
     */
    RtmChannelListener agoraCallbacks = new RtmChannelListener() {
        @Override
        public void onMemberCountUpdated(int memberCount) {

        }

        @Override
        public void onAttributesUpdated(List<RtmChannelAttribute> attributeList) {

        }

        // Parses the text back into an AgoraMessage, sets the owner from the sender's user id,
        // decodes the body, assigns a fresh id and posts it on the UI thread; every received
        // message raises messagesCount.
        @Override
        public void onMessageReceived(final RtmMessage message, final RtmChannelMember fromMember) {

            Log.e("SMS_LOGS", "onMessageChannelReceive: msg = "+message.getText()
                    +" uid = "+fromMember.getChannelId()
                    +" account = "+fromMember.getUserId()+
                    " userId "+currentUser.getId());
            Log.e("SMS_LOGS", "onMessageChannelReceive: decoding = "+BaseActivity.decodeFromNonLossyAscii(message.getText()));
            messagesCount ++;
            AgoraMessage agoraMessage = utils.fromString(message.getText());
            agoraMessage.setMessageOwner(fromMember.getUserId());
            agoraMessage.setBody(BaseActivity.decodeFromNonLossyAscii(agoraMessage.getBody()));
            agoraMessage.setId(CommonUtil.createTransactionID());
            runOnUiThread(() -> sendSingleMessegeEvent(agoraMessage));

        }

        @Override
        public void onMemberJoined(RtmChannelMember member) {

        }

        @Override
        public void onMemberLeft(RtmChannelMember member) {

        }
    };


    /**
     * Stores the assigned uid and channel in the engine config; getCurrentUserId and closeSession
     * read them from there. Then it ends the progress dialog and lets the fragment update its join
     * button and send its message.
     */
    @Override
    public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {

        worker().getEngineConfig().mUid = uid;
        worker().getEngineConfig().mChannel = channel;

        Log.e(TAG, "onJoinChannelSuccess: ");

        cancelProgressDialog();
        conversationFragment.enableDisableJoinButton();

        conversationFragment.sendMessage();

    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {


    }

    /**
     * Removes the departed uid from the fragment's adapter on the UI thread.
     */
    @Override
    public void onUserOffline(int uid, int reason) { // Notify app when the remote user is disconnected from the channel.
        Log.e(TAG, "onUserLeave: " + uid);

        runOnUiThread(() -> conversationFragment.cleanUpAdapter(uid));

    }

    /**
     * Builds a renderer view on the UI thread and binds the remote uid's video to it.
     * RENDER_MODE_HIDDEN fills the view and crops what does not fit. Both odd fields start at "3"
     * before the user is handed to the fragment.
     */
    @Override
    public void onUserJoined(final int uid, int elapsed) {
        Log.e(TAG, "onUserJoined: " + uid);
        runOnUiThread(() -> {
            SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
            surface.setZOrderOnTop(true);
            surface.setZOrderMediaOverlay(true);
            rtcEngine().setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            AgoraUser User = new AgoraUser(Integer.toString(uid), surface);
            User.setTwitterId("3");
            User.setWebsite("3");
            conversationFragment.agoraRemote(User);
        });
    }

    /**
     * muted shows as "2" and unmuted as "3", the same mapping as updateMuteStatus.
     */
    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
        Log.e(TAG, "onUserMuteAudio: uid " + uid);
        if (conversationFragment != null)
            runOnUiThread(() -> conversationFragment.updateMuteStatus(String.valueOf(uid),
                    muted ? "2" : "3"));
        else
            Log.e(TAG, "onUserMuteAudio: conversationFragment is null");


    }

    /**
     * A remote video mute shows as pause "2", otherwise "3".
     */
    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        Log.e(TAG, "onUserMuteVideo: uid " + uid + " muted " + muted);
        runOnUiThread(() -> {
            if (conversationFragment != null)
                conversationFragment.updatePauseStatus(String.valueOf(uid),
                        muted ? "2" : "3");
        });
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        Log.d("close", "onLeaveChannel: class");


    }

    @Override
    public void startJoin() {
        Log.d("agora", "onStartJoinConference: activity -  1802");

    }

    /**
     * Detaches the group listener first, so no further group snapshot can call closeCall while the
     * session is torn down. Always opens the home screen afterwards.
     */
    @Override
    public void closeCall(boolean needToClose) {
        removeGroupEventListener();
        Log.e(TAG, "closeCall: ");
        Log.e("close", "closeCall: " + needToClose);
        closeSession(needToClose, true);
    }

    @Override
    public void setLocalAudio(boolean isMuted) {
        setAudioEnabled(isMuted);
    }

    @Override
    public void onSetAudioEnabled(boolean isAudioEnable) {

    }

    @Override
    public void onSetVideoEnabled(boolean isVideoEnable) {

    }

    @Override
    public void onSwitchAudio() {

    }

    @Override
    public void onUseHeadSet(boolean use) {

    }

    /**
     * Changes only the engine's camera.
     */
    public void switchCamera(){
        worker().getRtcEngine().switchCamera();

    }

    /**
     * Each of these accessors reaches the worker thread owned by agApplication.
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
     * Closes without status writes only when the id matches the current group; firebaseGroup must
     * already be loaded.
     */
    public void removeGroupEvent(String groupId) {


        Log.e(TAG, "removeGroupEvent: callActivity");
        if (groupId.equals(firebaseGroup.getGroupQbid())) {

            closeCall(false);

        }

    }

    /**
     * The notification's CLEAR_TOP|SINGLE_TOP intent and start()'s REORDER_TO_FRONT can arrive
     * here; the new intent is only logged, and getIntent keeps the old extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent: ");
    }

    /**
     * Keeps at most the first five digits of the id: "ab12c345678" gives "12345678" and then
     * 12345, while "7x3" gives 73. The id needs at least one digit.
     */
    int getGroupNotificationID(String groupId) {
        String id = groupId.replaceAll("[^0-9]", "");
        if (id.length() > 5)
            return Integer.parseInt(id.substring(0, 5));
        else
            return Integer.parseInt(id);
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Handles only request code 404. If a denied permission can still show a rationale, app
     * settings open at once. Otherwise every denied permission is collected; none denied starts
     * login, and some denied either opens settings with a toast or asks again through
     * Permissions().
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "Permission callback called-------" + requestCode);
        switch (requestCode) {
            case 404:
            {
                ArrayList<String> arrayPermissions = new ArrayList<>();
                Boolean showSettings = false;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {

                    for (int x = 0; x < permissions.length; x++) {
                        if (grantResults[x] != PackageManager.PERMISSION_GRANTED) {
                            if (shouldShowRequestPermissionRationale(permissions[x])) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 404);
                                return;
                            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[x])) {
                                showSettings = true;
                            }
                            arrayPermissions.add("" + grantResults[x]);
                        }
                    }
                    if (arrayPermissions.size() == 0) {

                        loginAndStartConference();
                        Log.d(TAG, "sms & location services permission granted");
                    } else {
                        Log.d(TAG, "Some permissions are not granted ask again ");
                        if (showSettings) {
                            Toast.makeText(this, "Allow Camera and Microphone Permission to continue in Sesh", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 404);
                        } else {
                            Permissions();
                        }
                    }


                }
                return;
            }
        }
    }

    /**
     * Group info returning "killEveryThing" ends the call, as the existing comment says. Returning
     * from app settings (404) re-checks permissions on API 23 and later and starts login if they
     * are granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LIVE_CALL_GROUP_MANAGEMENT && data != null) {
            // The user has left the group: like a removed member, close without writing status.
            if (data.getBooleanExtra("killEveryThing", false))
                closeSession(false, true);
        }
        if (requestCode == 404) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Permissions()) { //permission granted
                    loginAndStartConference();
                }
            }
            Log.e(TAG, "Wajooo " + (resultCode == RESULT_OK ? "OK" : "NOT OK"));
        }
    }

    /**
     * Always writes the leave to Firebase; openHomeScreen decides only whether home opens
     * afterwards.
     */
    public void closeEveryThingOnLeaveGroup(Boolean openHomeScreen) {
        closeSession(true, openHomeScreen);
    }

    /**
     * Keeps both references in fields: closeSession removes firebaseConnection from the first, and
     * that listener re-arms the onDisconnect write on the second.
     */
    public void setFirebaseConnectionListener() {

        databaseReference = FirebaseListeners.getDatabaseConnectionInfo();
        databaseReference.addValueEventListener(firebaseConnection);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        onlineDatabaseReference = database.getReference("appgroups/" + groupID + "/members/"
                + getCurrentUser().getId() + "/isOnline");

        onlineDatabaseReference.onDisconnect().setValue("3", (error, ref) -> {
            Log.e("CallActivityDIscon", "Wajo disconnet wala complete hogea h");
        });

    }

    /**
     * Clears the visible flag, then (re)starts a one-minute timer that ticks each second. When it
     * finishes and the screen is still hidden, the call is closed with status writes and no home
     * screen. If the user returns after 20 seconds, onResume cancels it; after 60 seconds away the
     * call ends.
     */
    private void startDisconnectTimer() {
        Log.e("call", "starttttt");

        isActivityVisibile = false;
        if (disconnectTimmer == null)
            disconnectTimmer = new CountDownTimer(1000 * 60, 1000) {

                public void onTick(long millisUntilFinished) {
                    Log.e("call", "seconds remaining: " + millisUntilFinished / 1000);
                }

                public void onFinish() {
                    Log.e("call", "onfinishhhh");

                    if (firebaseGroup != null)
                        SeshApp.updateStatusDataInFirebaseNodeLogs(firebaseGroup.getGroupQbid(), String.valueOf(getUserRole()),
                                StaticValues.asListenerRole + "", "Background Dismiss Counter - " + "ActivityInBackground:" + isActivityVisibile, CallActivityNew.this);

                    // onResume sets the flag back to true, so a timer finishing after a return
                    // does nothing even if it was not cancelled.
                    if (!isActivityVisibile)
                        closeEveryThingOnLeaveGroup(false);

                }
            };

        disconnectTimmer.start();
    }


    DatabaseReference databaseReference;
    /**
     * Points at this member's isOnline node; set in setFirebaseConnectionListener and used there
     * and in firebaseConnection.
     */
    DatabaseReference onlineDatabaseReference;
    long startedTime;
    /** The history day node of the call's start, so an end after midnight lands beside it. */
    private String historyDate;

    /**
     * Reconfigures the engine with the role from the current flag, then has the fragment switch to
     * broadcast.
     */
    @Override
    public void onLeaveCurrentSession() {
        doEngineConfig(getUserRole());
        conversationFragment.changeToBroadCast();
    }

    private void stopMusicIfPlaying() {
    }

    /**
     * true from onCreate and onResume until startDisconnectTimer clears it; onStop reads it to
     * start the timer only once per background period.
     */
    Boolean isActivityVisibile = false;

    @Override
    public void addOnChangeDynamicToggle(OnChangeDynamicToggle onChangeDynamicToggle) {

    }

    @Override
    public void removeOnChangeDynamicToggle(OnChangeDynamicToggle onChangeDynamicToggle) {

    }

}
