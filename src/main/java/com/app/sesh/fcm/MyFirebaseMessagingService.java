/*
 * Receives Firebase Cloud Messaging pushes and turns them into call ringers, call notifications
 * and plain info notifications, and keeps the device token registered. onMessageReceived handles
 * every message: after checking the stored is_verified flag, it sends data messages with a call
 * key to either openRingerActivity or createSeshNotification. It checks signup messages against
 * the local contacts database, and routes other notification payloads by body text and data keys
 * to sendNotification, sendNotificationCall or sendNotificationGroup. Below Android O,
 * createSeshNotification re-posts the ringing notification from a main-thread Handler, steered by
 * static flags that openRingerActivity also sets. Per-group notifications use an ID taken from the
 * group id's digits, so a ringer and its notification for one group replace each other, while
 * onNewToken stores the token locally and writes it to the user's Firebase nodes.
 */
package com.app.sesh.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.app.sesh.Core.CoreApp;
import com.app.sesh.R;
import com.app.sesh.SeshApp;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.activity.SafetySeshCall;
import com.app.sesh.newvideoconf.CallActivityNew;
import com.app.sesh.newvideoconf.SafetySeshCallActivityNew;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.Constant;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.DeclineCallAction;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.JoinCallAction;
import com.app.sesh.utils.NotificationHelper;
import com.app.sesh.utils.utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Static fields here hold ringing state that outlives a single message: the pre-Oreo re-post loop,
 * later messages and other service instances all read and change them.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    Intent intent = null;
    PendingIntent pendingIntent;
    Bitmap bitmap;
    int badge_count = 0;
    int inbox_count = 0;
    int assign_count = 0;
    /**
     * Channel id for the pre-Oreo call builder and for the call channel built in createChannel;
     * before Oreo the builder's channel id has no effect on how the notification alerts.
     */
    String seshCallId = "Sesh";
    /**
     * Channel id for call-update notifications, created when missing by
     * createShortVibrationNotification and createChannel.
     */
    String seshCallUpdateId = "Sesh update";
    /**
     * Channel used for the contact-signup notification posted from onMessageReceived.
     */
    String seshJoined = NotificationHelper.SESH_SIGNUP_NOTIFICATION_ID;
    private static final String TAG = "MyFirebaseMessagingServ";
    private NotificationManager notifManager;
    private ContactsDBHelper mydb;
    /**
     * Static so the re-post Runnable in createSeshNotification rebuilds from whatever builder the
     * latest call stored, not the one present when it was scheduled; a joined update therefore
     * changes what a running loop re-posts.
     */
    static NotificationCompat.Builder builder;
    private SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    /**
     * Group keys chosen from body text in onMessageReceived; sendNotification uses only
     * GROUP_KEY_POKE, to add expanded text, while sendNotificationCall and sendNotificationGroup
     * pass the key to setGroup.
     */
    static final String GROUP_KEY_POKE = "group_poked";
    static final String GROUP_KEY_JOIN = "group_join";
    static final String GROUP_KEY_LIVE = "group_live";
    static final String GROUP_KEY_INFO = "group_info";
    static final String GROUP_KEY_START = "group_started";
    private String message = "", type = "", from_id = "", to_id = "", group_id = "", qbG_id = "";
    /**
     * Vibration arrays follow the platform's delay, on, off layout in milliseconds: the long
     * pattern is no delay, 1 second on, 1 second off, and the short one is no delay, 1 second on.
     */
    private long[] longVibrationPatteren = {0, 1000, 1000};
    private long[] shortVibrationPatteren = {0, 1000};
    private long[] noVibration = {-1};
    /**
     * ID of the call the pre-Oreo re-post loop may keep refreshing; -1 until a started or joined
     * call is posted below Oreo.
     */
    private int seshCallNotificationID = -1;
    /**
     * When true, the re-post loop cancels the ringing notification instead of showing it again;
     * set by non-ringing statuses and by openRingerActivity, cleared by started or joined calls.
     */
    private static boolean isBelowOreoMissNotification = false;
    /**
     * Cleared at the start of each createSeshNotification and set true only for started or joined
     * calls below Oreo; the re-post loop stops on the first run that finds it false.
     */
    public static Boolean isNotificationVisible = false;

    Notification notification;
    Notification safetySeshnotification;
    private boolean IsappOpen;
    /**
     * Re-post counter for the pre-Oreo loop: -1 until the first started or missed call, reset to 0
     * for those, and the loop keeps going only while it is between 0 and 12.
     */
    private static int count = -1;
    private static int SAFETY_SESH_COUNT = -1;
    /**
     * Created once on the main looper and kept static, so Runnables scheduled from any service
     * instance run on the main thread through one Handler.
     */
    static Handler handler;
    static Handler safetySeshHandler;
    /**
     * Stops a second re-post loop from being scheduled while one is live; the loop sets it true
     * while refreshing and false when it ends.
     */
    static Boolean isBelowOreoThreadRunning = false;

    /**
     * Checks whether userId appears in a comma-separated list, trimming both sides before
     * comparing. For example, userId 34 against the list "12, 34" splits into "12" and " 34", the
     * trimmed second entry matches, and the result is true. An empty list splits into a single
     * empty entry and so matches no non-empty id.
     */
    boolean isFullScreen(String userId, String fullRingerList) {
        String fullRingerTemp[] = fullRingerList.split(",");
        Log.e(TAG, "isFullScreen: " + userId + " " + fullRingerList);
        for (int i = 0; i < fullRingerTemp.length; i++) {
            Log.e(TAG, "isFullScreen: " + userId + " " + fullRingerTemp[i]);
            if (fullRingerTemp[i].trim().equals(userId.trim())) {
                Log.e(TAG, "isFullScreen: yes");
                return true;
            }
        }
        return false;
    }



    /**
     * Drops every message unless the shared preferences hold is_verified as true. Data messages
     * carrying a call or signup key are handled and return early; anything else falls through to
     * the notification-payload branch, which also runs for messages with no data at all.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        SeshApp.updateNotificationInFirebaseNodeLogs("onMessageReceived", "called", getApplicationContext());
        Log.e(TAG, "onMessageReceived: called");
        sharedPref = CommonUtil.getSharedPref(getApplicationContext());
        if (sharedPref.getBoolean("is_verified", false)) {
            Log.e(TAG, "onMessageReceived: notification= " + remoteMessage.getData());
            Log.e(TAG, "From: " + remoteMessage.getFrom());
            // An empty data map skips straight to the notification-payload check below.
            if (remoteMessage.getData().size() > 0) {
                SeshApp.updateNotificationInFirebaseNodeLogs("Message Data Body:",
                        remoteMessage.getData().toString(), getApplicationContext());

                Log.e(TAG, "Message data payload: " + remoteMessage.getData());
                // A call value of sesh means a group call, and any other value is handled as a
                // safety call. Both branches read call_status directly, so a call message without
                // it throws NullPointerException.
                if (remoteMessage.getData().containsKey("call")) {
                    if (remoteMessage.getData().get("call").equals("sesh")) {
                        // A push for the group whose call is already open in CallActivityNew is
                        // ignored, so the user isn't rung for a call they are already in.
                        if (utils.isActivityRunning(getApplicationContext(), CallActivityNew.class.getName()) && remoteMessage.getData().get("group_id").equals(Constant.CurrentLiveGroup)) {
                            Log.e(TAG, "onMessageReceived: live group notification");
                            return;
                        }
                        // Both started and poke ring the user; every other status updates or
                        // replaces the existing ringer.
                        if (remoteMessage.getData().get("call_status").equals("started") ||
                                remoteMessage.getData().get("call_status").equals("poke")) {
                            FBEventLog.logevent(getApplicationContext(), CustomEvent.receiveCallStartedRinger, null);
                            // fullRingerTo lists the user ids that get the full ringer screen. A
                            // listed current user gets the ringer; anyone else gets an ongoing
                            // notification, with full-screen behaviour requested only when the
                            // list holds ids rather than the literal no data.
                            if (remoteMessage.getData().get("fullRingerTo") != null) {
                                if (isFullScreen(CommonUtil.getCurrentUser(getApplicationContext()).getId(), remoteMessage.getData().get("fullRingerTo"))) {
                                    openRingerActivity(remoteMessage.getData().get("group_id"),
                                            remoteMessage.getData().get("call_status"),
                                            remoteMessage.getData().get("body"),
                                            remoteMessage.getData().get("full_screen_text"),
                                            remoteMessage.getData().get("image"), false);
                                } else {
                                    createSeshNotification(remoteMessage.getData().get("body"), remoteMessage.getData().get("group_id"),
                                            remoteMessage.getData().get("call_status"),
                                            true,
                                            false,
                                            !remoteMessage.getData().get("fullRingerTo").equals("no data"));

                                }
                            } else {
                                // Without fullRingerTo nobody gets the full ringer screen, only
                                // the ongoing notification.
                                createSeshNotification(remoteMessage.getData().get("body"), remoteMessage.getData().get("group_id"),
                                        remoteMessage.getData().get("call_status"),
                                        true,
                                        false, false);
                            }

                        } else {
                            // Any status other than joined is logged here as a missed ringer.
                            if (remoteMessage.getData().get("call_status").equals("joined")) {
                                FBEventLog.logevent(getApplicationContext(), CustomEvent.receiveCallJoinedRinger, null);
                            } else {
                                FBEventLog.logevent(getApplicationContext(), CustomEvent.receiveCallMissedRinger, null);
                            }
                            // An open ringer screen is updated in place with the new status and no
                            // image; otherwise a non-ongoing notification replaces the ringing one
                            // under the same group ID.
                            if (utils.isActivityRunning(getApplicationContext(), SafetySeshCall.class.getName())) {
                                openRingerActivity(remoteMessage.getData().get("group_id"),
                                        remoteMessage.getData().get("call_status"),
                                        remoteMessage.getData().get("body"),
                                        remoteMessage.getData().get("full_screen_text"),
                                        "", false);
                            } else {
                                createSeshNotification(remoteMessage.getData().get("body"), remoteMessage.getData().get("group_id"),
                                        remoteMessage.getData().get("call_status"),
                                        false,
                                        false, false);

                            }
                        }
                    } else { // safety sesh call
                        switch (remoteMessage.getData().get("call_status")) {
                            case "started":
                                FBEventLog.logevent(getApplicationContext(), CustomEvent.receiveSafetyStartedRinger, null);

                                // While the user is in either call screen, only a notification is
                                // posted rather than opening the ringer over the call.
                                if (utils.isActivityRunning(getApplicationContext(), CallActivityNew.class.getName()) ||
                                        utils.isActivityRunning(getApplicationContext(), SafetySeshCallActivityNew.class.getName())) {

                                    createSeshNotification(remoteMessage.getData().get("body"), remoteMessage.getData().get("group_id"),
                                            remoteMessage.getData().get("call_status"),
                                            false,
                                            true, false);
                                } else {
                                    // Otherwise the safety ringer opens with safety set, which
                                    // labels its button Watch and uses body as the notification
                                    // text.
                                    openRingerActivity(remoteMessage.getData().get("group_id"),
                                            remoteMessage.getData().get("call_status"),
                                            remoteMessage.getData().get("body"),
                                            "", remoteMessage.getData().get("image"),
                                            true);
                                }
                                break;
                            case "missed":
                            case "joined":
                                // The shared heads-up flag is cleared before the ended safety
                                // call's ringer or notification is updated.
                                Constant.showSafetyHeadsUP = false;

                                if (remoteMessage.getData().get("call_status").equals("joined")) {
                                    FBEventLog.logevent(getApplicationContext(), CustomEvent.receiveSafetyJoinedRinger, null);
                                } else {
                                    FBEventLog.logevent(getApplicationContext(), CustomEvent.receiveSafetyMissedRinger, null);
                                }
                                if (utils.isActivityRunning(getApplicationContext(), SafetySeshCall.class.getName())) {
                                    // An open ringer screen receives the joined or missed status
                                    // for the safety call; otherwise the notification under the
                                    // same group ID is replaced.
                                    openRingerActivity(remoteMessage.getData().get("group_id"),
                                            remoteMessage.getData().get("call_status"),
                                            remoteMessage.getData().get("body"),
                                            "", "", true);

                                } else {
                                    createSeshNotification(remoteMessage.getData().get("body"), remoteMessage.getData().get("group_id"),
                                            remoteMessage.getData().get("call_status"),
                                            false,
                                            true, false);
                                }
                                break;
                            default:
                                Log.e(TAG, "onMessageReceived: invaild call state");
                                break;
                        }
                    }
                    // Call messages never reach the signup or notification-payload branches.
                    return;
                }

                // signup carries a phone number, and a notification is shown only when findRecord
                // reports that number in the local contacts database.
                if (remoteMessage.getData().containsKey("signup")) {
                    try {
                        String number = (String) remoteMessage.getData().get("signup");
                        Log.e(TAG, "onMessageReceived: user signed up = " + number);
                        ContactsDBHelper dbHelper = new ContactsDBHelper(MyFirebaseMessagingService.this);
                        if (dbHelper.findRecord(number)) {

                            if (notifManager == null) {
                                notifManager = (NotificationManager) getSystemService
                                        (Context.NOTIFICATION_SERVICE);
                            }
                            NotificationCompat.Builder builder;
                            new NotificationHelper(this);
                            builder = new NotificationCompat.Builder(this, seshJoined);
                            builder.setContentText(remoteMessage.getData().get(
                                    "body"))
                                    .setSmallIcon(NotificationHelper.getNotificationIcon(builder))
                                    .setContentTitle(getString(R.string.app_name))
                                    .setCategory(NotificationCompat.CATEGORY_EVENT)
                                    .setAutoCancel(true)
                                    .setStyle(new NotificationCompat.BigTextStyle()
                                            .bigText(remoteMessage.getData().get(
                                                    "body")))
                                    .setPriority(NotificationCompat.PRIORITY_HIGH);
                            Notification notification = builder.build();
                            // A random ID keeps each signup notification separate instead of
                            // replacing earlier ones, although two draws can land on the same
                            // value.
                            notifManager.notify(new Random().nextInt(), notification);
                        } else {
                            Log.e(TAG, "onMessageReceived: number is not in my contacts" + number);
                        }
                    } catch (Exception e) {
                        // Any exception while checking contacts or posting is printed, and the
                        // message is dropped.
                        e.printStackTrace();
                    }
                    return;
                }
            }
            // Reached for messages without call or signup data. groupId prefers group_id over
            // groupQBID and stays no_id if neither is present; type stays no_type without
            // notification_type.
            if (remoteMessage.getNotification() != null) {
                SeshApp.updateNotificationInFirebaseNodeLogs("Message Notification Body:", remoteMessage.getNotification().getBody(), getApplicationContext());
                Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

                String bodyMessage = remoteMessage.getNotification().getBody();
                try {
                    Log.e(TAG, "Notification Data =  " + remoteMessage.getData().toString());
                    String groupId = "no_id";
                    if (remoteMessage.getData().containsKey("group_id")) {
                        groupId = remoteMessage.getData().get("group_id");
                    } else if (remoteMessage.getData().containsKey("groupQBID")) {
                        groupId = remoteMessage.getData().get("groupQBID");
                    }
                    String type = "no_type";
                    if (remoteMessage.getData().containsKey("notification_type")) {
                        type = remoteMessage.getData().get("notification_type");
                    }
                    // Bodies that contain Safety Sesh are only logged and produce no notification
                    // here.
                    if (remoteMessage.getNotification().getBody().contains("Safety Sesh")) {
                        Log.e(TAG, "onMessageReceived: custom");
                    } else {
                        // Without a group, the body text chooses the group key: a body containing
                        // wants you goes to GROUP_KEY_POKE and gets expanded text, while unmatched
                        // bodies use GROUP_KEY_INFO.
                        if (groupId.equalsIgnoreCase("no_id")) {
                            if (bodyMessage.contains("is now live")) {
                                sendNotification(bodyMessage, GROUP_KEY_LIVE);
                            } else if (bodyMessage.contains("has joined Sesh")) {
                                sendNotification(bodyMessage, GROUP_KEY_JOIN);
                            } else if (bodyMessage.contains("wants you")) {
                                sendNotification(bodyMessage, GROUP_KEY_POKE);
                            } else {
                                sendNotification(bodyMessage, GROUP_KEY_INFO);
                            }
                        } else {
                            // With a group, a notification_type makes sendNotificationGroup add
                            // that type to HomeActivity's extras; without one,
                            // sendNotificationCall passes only the group id.
                            if (type.equalsIgnoreCase("no_type")) {
                                Log.e("Notification Group ID", "" + groupId);
                                sendNotificationCall(bodyMessage, groupId, GROUP_KEY_START);
                            } else {
                                sendNotificationGroup(bodyMessage, groupId, type, GROUP_KEY_START);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Shows the incoming-call ringer for a group, or updates it when the status changes. On
     * Android 10 and later, for any status except missed, it wakes the screen and posts a
     * high-priority call notification whose full-screen intent opens SafetySeshCall; on older
     * releases, and for missed calls, it starts SafetySeshCall directly. Android 10 limits
     * activity starts from the background, so only the newer path goes through a notification.
     */
    private void openRingerActivity(String group_id, String callStatus, String message,
                                    String boldmessage,
                                    String image, boolean safety) {
        Log.e(TAG, "openRingerActivity: safety " + safety);
        // Takes up to the first five digits of the group id as the notification ID, so it fits an
        // int and equals createSeshNotification's ID for the same group. For example, g-1234567
        // keeps 1234567, truncates to 12345 and yields 12345, while a7b3 yields 73. A group id
        // with no digits makes parseInt throw NumberFormatException.
        int NOTIFY_ID_SAFETY = Integer.parseInt(group_id.replaceAll("[^0-9]", "").length() > 5 ? group_id.replaceAll("[^0-9]", "").substring(0, 5) : group_id.replaceAll("[^0-9]", ""));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first removes any plain call notification for this group, so the ringer
        // doesn't show beside it.
        notificationManager.cancel(NOTIFY_ID_SAFETY);
        // With this flag set, the pre-Oreo re-post loop cancels this ID on its next run instead of
        // showing it again.
        isBelowOreoMissNotification = true;
        NotificationHelper.isMissNotification = true;
        Log.e(TAG, "openRingerActivity:cancel NOTIFY_ID_SAFETY = " + NOTIFY_ID_SAFETY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !callStatus.equals("missed")) {
            awakeScreen();
            Log.e(TAG, "inside Ringer");
            NotificationManager notificationService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // A channel's vibration and importance can't be changed once it exists, so it is
            // created only when missing and later edits here won't reach devices that already have
            // it.
            if (notificationService.getNotificationChannel("SAFETY_SESH_CALL") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("SAFETY_SESH_CALL",
                        "SAFETY_SESH_CALL", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(longVibrationPatteren);
                notificationService.createNotificationChannel(notificationChannel);

            }
            // The notification text drops the bold tags, while the full-screen intent receives the
            // tagged text for the ringer screen. Safety calls pass an empty full_screen_text, so
            // they use message for both.
            String plainMessage = boldmessage.replace("<b>","");
            plainMessage = plainMessage.replace("</b>","");
            Log.e(TAG, "openRingerActivity: "+plainMessage);
            Log.e(TAG, "openRingerActivity: NOTIFY_ID_SAFETY " + NOTIFY_ID_SAFETY);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "SAFETY_SESH_CALL");
            mBuilder.setSmallIcon((R.mipmap.video_call))
                    .setColor(Color.argb(100, 244, 67, 54))
                    .setContentText(safety ? message : plainMessage)
                    .setContentTitle(getString(R.string.app_name))
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setFullScreenIntent(openScreen(image, callStatus, group_id,
                            safety ? message : boldmessage,
                            safety, NOTIFY_ID_SAFETY), true)
                    .setOngoing(true);
            Intent joinIntent = new Intent(getApplicationContext(), JoinCallAction.class);
            Bundle joinBundle = new Bundle();
            joinBundle.putString("dialog_id", group_id);
            joinBundle.putInt("notificationid", NOTIFY_ID_SAFETY);
            joinBundle.putBoolean("safety", safety);

            joinIntent.putExtras(joinBundle);
            // The notification id is the request code, with FLAG_UPDATE_CURRENT, so the join and
            // decline broadcasts carry this call's extras.
            PendingIntent pendingIntentJoing = PendingIntent.getBroadcast(getApplicationContext(), NOTIFY_ID_SAFETY, joinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent declineIntent = new Intent(getApplicationContext(), DeclineCallAction.class);
            declineIntent.putExtra("notificationid", NOTIFY_ID_SAFETY);
            PendingIntent pendingIntentDecline = PendingIntent.getBroadcast(getApplicationContext(), NOTIFY_ID_SAFETY, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Both buttons send broadcasts: Join or Watch goes to JoinCallAction with the group
            // and notification ID, and Ignore goes to DeclineCallAction with only the ID.
            mBuilder.addAction(0, safety ? "Watch" : "Join", pendingIntentJoing);
            mBuilder.addAction(0, "Ignore", pendingIntentDecline);
            // Because the notification is ongoing, the user can't swipe it away; it stays until
            // something cancels NOTIFY_ID_SAFETY.
            safetySeshnotification = mBuilder.build();
            notificationService.notify(NOTIFY_ID_SAFETY, safetySeshnotification);
        } else {
            Log.e(TAG, "openRingerActivity: else");
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            Intent intent = new Intent(CoreApp.getInstance(), SafetySeshCall.class);
            Bundle bundle = new Bundle();
            bundle.putString("group_id", group_id);
            bundle.putString("callStatus", callStatus);
            bundle.putString("message", message);
            bundle.putString("boldmessage", boldmessage);
            // Only a non-empty image is added, so status updates from onMessageReceived, which
            // pass an empty string, carry no image extra.
            if (image != null && !image.isEmpty()) {
                bundle.putString("image", image);
            }
            bundle.putString("dialog_id", group_id);
            bundle.putInt("notificationid", NOTIFY_ID_SAFETY);
            bundle.putBoolean("safety", safety);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.e(TAG, "openRingerActivity: startActivity");
            CoreApp.getInstance().startActivity(intent);
        }
    }

    /**
     * Builds the full-screen PendingIntent for the ringer with the same extras as the direct start
     * in openRingerActivity, except that message and boldmessage carry the same text and image is
     * always put, even when null. Using the notification ID as the request code with
     * FLAG_UPDATE_CURRENT means a later ringer for the same group replaces the extras of the
     * pending one.
     */
    private PendingIntent openScreen(String image, String callStatus, String group_id, String message, boolean safety, int NOTIFY_ID_SAFETY) {
        Log.e(TAG, "openScreen:message =  " + message);
        Intent fullScreenIntent = new Intent(this, SafetySeshCall.class);
        Bundle bundle = new Bundle();
        bundle.putString("group_id", group_id);
        bundle.putString("callStatus", callStatus);
        bundle.putString("message", message);
        bundle.putString("image", image);
        bundle.putString("dialog_id", group_id);
        bundle.putInt("notificationid", NOTIFY_ID_SAFETY);
        bundle.putBoolean("safety", safety);
        bundle.putString("boldmessage", message);
        Log.e(TAG, "openScreen: " + bundle.toString());
        fullScreenIntent.putExtras(bundle);
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, NOTIFY_ID_SAFETY, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Posts an informational notification that opens HomeActivity. The ID is nextInt(90) + 10, so
     * it falls between 10 and 99, and two notifications that draw the same value replace each
     * other. The group key only decides whether poke text gets the expanded style.
     */
    private void sendNotification(String message, String groups) {
        Log.e(TAG, "sendNotification()");
        Random generator = new Random();
        int NOTIFY_ID = generator.nextInt(90) + 10;


        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                                                                PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId).setColor(getResources().getColor(R.color.chat_join))
                        .setSmallIcon(R.mipmap.sesh_icon)
                        .setContentTitle("Sesh")
                        .setContentText(message)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
        if (groups.equalsIgnoreCase(GROUP_KEY_POKE)) {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                                         .bigText(message));
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.sesh_icon));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // createNotificationChannel on an id that already exists only updates its name and
            // description, so the lights and vibration set here take effect only when the channel
            // is first created.
            NotificationChannel channel = new NotificationChannel(channelId,
                                                                  "info",
                                                                  NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(true);
            channel.setVibrationPattern(shortVibrationPatteren);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(NOTIFY_ID /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Works like sendNotification but adds group_id to HomeActivity's extras, sets the
     * notification group to the given key and uses high priority; the large icon is added only for
     * GROUP_KEY_POKE.
     */
    private void sendNotificationCall(String message, String group_id, String groups) {
        Log.e(TAG, "sendNotificationCall()");
        Random generator = new Random();
        int Prod_NotificationId = generator.nextInt(90) + 10;
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("group_id", group_id);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                                                                PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId).setColor(getResources().getColor(R.color.chat_join))
                        .setSmallIcon(R.mipmap.sesh_icon)
                        .setContentTitle("Sesh")
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setGroup(groups)
                        .setContentIntent(pendingIntent)
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (groups.equalsIgnoreCase(GROUP_KEY_POKE)) {
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.sesh_icon));
            }
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registers the default channel with default settings if it is missing; an existing
            // channel keeps whatever lights and vibration it was first created with.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, "info", NotificationManager.IMPORTANCE_HIGH));
        }

        notificationManager.notify(Prod_NotificationId /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Posts a fixed-text call notification with a random ID from 10 to 99 on the default channel,
     * opening HomeActivity with the group_id field as an extra. On Oreo and later it also
     * registers a channel whose id is that random number.
     */
    private void sendSafetySeshNotification() {
        Random generator = new Random();
        int notificationId = generator.nextInt(90) + 10;
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("group_id", group_id);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0      /* Request code */, intent,
                                                                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e(TAG, "sendSafetySeshNotification: oreo");
            NotificationChannel mChannel = new NotificationChannel(Integer.toString(notificationId), "My Notifications", NotificationManager.IMPORTANCE_HIGH);

            // Configure the notification channel.
            mChannel.setDescription("Channel description");

            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);

            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);

            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
        // setDefaults(-1) equals Notification.DEFAULT_ALL, turning on default sound, vibration and
        // lights, and setAutoCancel(false) keeps the notification after a tap.
        mBuilder.setAutoCancel(false)
                .setSmallIcon((R.mipmap.sesh_icon))
                .setContentTitle("Safety sesh")
                .setDefaults(-1)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setStyle(
                        new NotificationCompat.BigTextStyle().bigText("Sarted safety sesh"))
                .setContentText("Sarted safety sesh")
                .setPriority(Notification.PRIORITY_MAX);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setOnlyAlertOnce(false);
        notificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Posts a sample call-category notification with the fixed ID 1 on its own channel, so each
     * new post replaces the last. Its full-screen intent opens HomeActivity; request code 0 with
     * flags 0 reuses an existing matching PendingIntent unchanged.
     */
    public void sendTestNotification() {

        Intent intent = new Intent(this, HomeActivity.class);

        intent.putExtra("group_id", group_id);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("safetySeshNotification", "SafetySesh", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("Safety sesh calling notification");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "safetySeshNotification");
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.sesh_icon)
                .setTicker("Hearty365")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle("Default notification")
                .setContentText("Lorem ipsum dolor sit amet, consectetur adipiscing elit.")
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setContentInfo("Info");
        mNotificationManager.notify(1, mBuilder.build());

    }

    /**
     * Turns the screen on when it is off, before the full-screen call notification is posted. The
     * full wake lock with ACQUIRE_CAUSES_WAKEUP switches the display on, and the partial lock
     * keeps the CPU running. Both are acquired with a 30-second timeout, after which the system
     * releases them, and ON_AFTER_RELEASE keeps the screen lit briefly after that.
     */
    private void awakeScreen() {
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20 (KITKAT_WATCH); older releases fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (!pm.isInteractive()) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "myApp:notificationLock");
                wl.acquire(30 * 1000L /*30 sec*/);
                PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myApp:notificationLock");
                wl_cpu.acquire(30 * 1000L /*30 sec*/);
            }
        } else {
            if (!pm.isScreenOn()) {
                // wake up the screen
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "myApp:notificationLock");
                wl.acquire(30 * 1000L /*30 sec*/);
                PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myApp:notificationLock");
                wl_cpu.acquire(30 * 1000L /*30 sec*/);
            }
        }
    }

    /**
     * Posts or updates the call notification for a group under the same digit-derived ID as
     * openRingerActivity, so each new status replaces the last. Below Oreo it builds the
     * notification here, may start a two-second re-post loop and wakes the screen. On Oreo and
     * later it hands all details to NotificationHelper through
     * generateSeshCallNotificationForOreoAndAbove. ongoing decides whether the user can swipe it
     * away, isSAFTEY picks the Watch label, and isFullScreenNotification is only passed on to the
     * Oreo path.
     */
    public void createSeshNotification(String message, String dialog_id, String callStatus,
                                       Boolean ongoing, boolean isSAFTEY, boolean isFullScreenNotification) {
        Log.e(TAG, "createSeshNotification: creating notification " + message);
        // Same ID rule as openRingerActivity: for example, dialog id 987654321 gives 98765, and a
        // dialog id without digits makes parseInt throw NumberFormatException.
        final int NOTIFY_ID = Integer.parseInt(dialog_id.replaceAll("[^0-9]", "").length() > 5 ? dialog_id.replaceAll("[^0-9]", "").substring(0, 5) : dialog_id.replaceAll("[^0-9]", ""));
        if (notifManager == null) {
            notifManager = (NotificationManager) getSystemService
                    (Context.NOTIFICATION_SERVICE);
        }
        // Both visibility flags are cleared first, so below Oreo any status other than started or
        // joined leaves the re-post loop with nothing to refresh.
        isNotificationVisible = false;
        NotificationHelper.isOreoNotificationVisible = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.e(TAG, "createSeshNotification: not oreo");
            builder = new NotificationCompat.Builder(this, seshCallId);
            Intent joinIntent = new Intent(this, JoinCallAction.class);
            Bundle bundle = new Bundle();
            bundle.putString("dialog_id", dialog_id);
            bundle.putInt("notificationid", NOTIFY_ID);
            bundle.putBoolean("safety", isSAFTEY);
            joinIntent.putExtras(bundle);
            joinIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                joinIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            // The content tap and the Join or Watch button share this broadcast to JoinCallAction;
            // using the ID as the request code with FLAG_UPDATE_CURRENT gives each group its own
            // pending intents with current extras.
            PendingIntent pendingIntentJoin = PendingIntent.getBroadcast(this, NOTIFY_ID, joinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent declineIntent = new Intent(getApplicationContext(), DeclineCallAction.class);
            declineIntent.putExtra("notificationid", NOTIFY_ID);
            PendingIntent pendingIntentDecline = PendingIntent.getBroadcast(this, NOTIFY_ID, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentText(message)
                    .setSmallIcon(NotificationHelper.getNotificationIcon(builder))
                    .setContentTitle(getString(R.string.app_name))
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntentJoin)
                    .setOnlyAlertOnce(false)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setOngoing(ongoing);

            // started and joined both get the video icon and two buttons, and joined offers
            // dismiss where started offers Ignore. Every other status, including poke and missed,
            // takes the else branch and gets the missed-call icon and the miss flag.
            if ("started".equalsIgnoreCase(callStatus) || callStatus.equals("joined")) {
                isNotificationVisible = true;
                builder.setSmallIcon((R.mipmap.video_call));
                if (isSAFTEY) {
                    builder.addAction(0, "Watch", pendingIntentJoin);
                } else {
                    builder.addAction(0, "Join", pendingIntentJoin);
                }

                if (callStatus.equals("joined")) {
                    builder.addAction(0, "dismiss", pendingIntentDecline);
                } else {
                    builder.addAction(0, "Ignore", pendingIntentDecline);
                }

                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                // Marks this ID as the one the loop may refresh; when a started or joined call for
                // another group changes it, a loop running for the old ID stops on its next run.
                seshCallNotificationID = NOTIFY_ID;
                isBelowOreoMissNotification = false;
            } else {
                /**
                 * missed notification
                 */
                isBelowOreoThreadRunning = false;
                isBelowOreoMissNotification = true;
                builder.setSmallIcon((R.mipmap.missed_call));
            }
            // started rings with the long pattern and the sound set above, and missed is silent
            // with lights only. joined and poke vibrate briefly with no sound, which overrides the
            // sound set for joined above.
            if (callStatus.equals("started")) {
                builder.setVibrate(longVibrationPatteren);
            } else if (callStatus.equals("missed")) {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                builder.setVibrate(noVibration);
                builder.setSound(null);
            } else {
                builder.setVibrate(shortVibrationPatteren);
                builder.setSound(null);
            }

            notification = builder.build();
            Log.e(TAG, "createSeshNotification: NOTIFY_ID= " + NOTIFY_ID);
            notifManager.notify(NOTIFY_ID, notification);
            // started and missed map to their own channels and reset count to 0, giving a new
            // ringing a fresh budget; joined and poke leave count alone, so an active loop keeps
            // its timing.
            if (!getChannelID(callStatus).equalsIgnoreCase(NotificationHelper.SESH_CALL_UPDATED_NOTIFICATION_ID)) {
                count = 0;
            }

            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            final int fNOTIFY_ID = NOTIFY_ID;
            // Re-posts the ringing notification every 2 seconds while the call is still pending
            final Runnable r = new Runnable() {
                public void run() {
                    // Each run checks that this group still owns the loop, the notification is
                    // still visible and count is between 0 and 12. From count 0 after the first
                    // post, the runs with counts 0 to 12 each refresh and reschedule, so the
                    // notification is refreshed 13 times at two-second steps; the run with count
                    // 13, about 28 seconds after the original post, ends the loop.
                    if (seshCallNotificationID != -1 && fNOTIFY_ID == seshCallNotificationID
                            && isNotificationVisible && count != -1 && count < 13) {
                        isBelowOreoThreadRunning = true;
                        notification = builder.build();
                        // Once openRingerActivity or a non-ringing status sets the miss flag, the
                        // remaining runs cancel the notification instead of showing it again.
                        if (!isBelowOreoMissNotification) {
                            notifManager.notify(fNOTIFY_ID, notification);
                        } else {
                            notifManager.cancel(fNOTIFY_ID);
                        }
                        handler.postDelayed(this, 2000);
                    } else {
                        isBelowOreoThreadRunning = false;
                    }

                    // count advances even on the run that stops, so it moves past 13 and stays out
                    // of range until the next started or missed call resets it.
                    count += 1;
                }
            };
            // A loop is scheduled only when none is running and the status is started or missed. A
            // missed call still schedules a run, but that run stops at once because
            // isNotificationVisible is false.
            if (!isBelowOreoThreadRunning && !getChannelID(callStatus).equalsIgnoreCase(NotificationHelper.SESH_CALL_UPDATED_NOTIFICATION_ID)) {
                handler.postDelayed(r, 2000);
            }
            // Wakes the screen as awakeScreen does, holding both wake locks for 30 seconds.
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if (!pm.isInteractive()) {
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "myApp:notificationLock");
                    wl.acquire(30 * 1000L /*30 sec*/);
                    PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myApp:notificationLock");
                    wl_cpu.acquire(30 * 1000L /*30 sec*/);
                }
            } else {
                if (!pm.isScreenOn()) {
                    // wake up the screen
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "myApp:notificationLock");
                    wl.acquire(30 * 1000L /*30 sec*/);
                    PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myApp:notificationLock");
                    wl_cpu.acquire(30 * 1000L /*30 sec*/);
                }
            }
        } else {
            // From Oreo on, the sound and vibration come from the channel, so the builder settings
            // above are skipped and all call details go to NotificationHelper.sendNotificaiton.
            generateSeshCallNotificationForOreoAndAbove(message, NOTIFY_ID, dialog_id, callStatus, ongoing, isSAFTEY, isFullScreenNotification);
        }
    }


    /**
     * Maps a status to a channel id: started and missed get their own channels, and every other
     * status, such as joined or poke, falls to the updated channel. createSeshNotification
     * compares the result with the updated id to decide whether to reset count and start the loop.
     */
    private String getChannelID(String callStatus) {
        String channelId = "";
        if (callStatus.equals("started")) {
            channelId = NotificationHelper.SESH_CALL_STARTED_NOTIFICATION_ID;
        } else if (callStatus.equals("missed")) {
            channelId = NotificationHelper.SESH_CALL_MISSED_NOTIFICATION_ID;
        } else {
            channelId = NotificationHelper.SESH_CALL_UPDATED_NOTIFICATION_ID;
        }
        return channelId;
    }

    /**
     * Picks the channel with the same mapping as getChannelID and passes every call detail to a
     * new NotificationHelper built on the application context.
     */
    private void generateSeshCallNotificationForOreoAndAbove(String message, int NOTIFY_ID, String dialog_id, String callStatus, boolean ongoing, boolean isSAFTEY, boolean isFullScreenNotification) {
        Log.e(TAG, "generateSeshCallNotificationForOreoAndAbove: ");
        String channelId = "";
        if (callStatus.equals("started")) {
            channelId = NotificationHelper.SESH_CALL_STARTED_NOTIFICATION_ID;
        } else if (callStatus.equals("missed")) {
            channelId = NotificationHelper.SESH_CALL_MISSED_NOTIFICATION_ID;
        } else {
            channelId = NotificationHelper.SESH_CALL_UPDATED_NOTIFICATION_ID;
        }
        NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
        notificationHelper.sendNotificaiton(dialog_id, NOTIFY_ID, channelId, message, callStatus, ongoing, isSAFTEY, isFullScreenNotification);
    }


    /**
     * On Oreo and later only, posts a call-category notification under NOTIFY_ID that opens
     * HomeActivity with the group_id field and uses the ringtone as its sound. It stores the
     * intent and PendingIntent in the instance fields and creates the update channel if it is
     * missing. The second setContentText replaces the first, so the collapsed view shows the app
     * name while the expanded BigTextStyle shows message.
     */
    private void createShortVibrationNotification(String message, int NOTIFY_ID) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notifManager == null) {
                notifManager = (NotificationManager) getSystemService
                        (Context.NOTIFICATION_SERVICE);
            }
            if (notifManager.getNotificationChannel(seshCallUpdateId) == null) {
                NotificationChannel mChannel = new NotificationChannel(
                        seshCallUpdateId, "Sesh update call", NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription("Sesh update calling notification");
                mChannel.setLightColor(Color.RED);
                mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                notifManager.createNotificationChannel(mChannel);
            }
            intent = new Intent(this, HomeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("group_id", group_id);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent
            // keeps its identity but takes these new extras.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            android.support.v4.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(this, seshCallId).setContentTitle(getString(R.string.app_name)).setContentText(message)

                    .setSmallIcon(R.drawable.sesh_icon)
                    .setContentText(getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            Notification notification = builder.build();
            notifManager.notify(NOTIFY_ID, notification);
        }
    }

    /**
     * Makes sure the call and call-update channels exist on Oreo and later: each is fetched, built
     * with its vibration pattern and green light only when missing, and then both are registered
     * together. Registering a channel that already exists leaves its sound and vibration
     * unchanged, so only the settings from the first creation apply.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> notificationChannels = new ArrayList<>();
            // create android channel
            if (notifManager == null) {
                notifManager = (NotificationManager) getSystemService
                        (Context.NOTIFICATION_SERVICE);
            }


            NotificationChannel mChannel = notifManager.getNotificationChannel(seshCallId);
            if (mChannel == null) {
                mChannel = new NotificationChannel(
                        seshCallId, "Sesh call", NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription("Sesh calling notification");
                mChannel.enableVibration(true);
                mChannel.setLightColor(Color.GREEN);
                mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                mChannel.setVibrationPattern(longVibrationPatteren);
            }
            notificationChannels.add(mChannel);
            NotificationChannel uChannel = notifManager.getNotificationChannel(seshCallUpdateId);

            if (uChannel == null) {
                uChannel = new NotificationChannel(
                        seshCallUpdateId, " Sesh call update", NotificationManager.IMPORTANCE_HIGH);
                uChannel.setDescription("Update calling notification");
                uChannel.enableVibration(true);
                uChannel.setLightColor(Color.GREEN);
                uChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                uChannel.setVibrationPattern(shortVibrationPatteren);
                notifManager.createNotificationChannel(uChannel);
            }
            notificationChannels.add(uChannel);
            notifManager.createNotificationChannels(notificationChannels);
        }
    }


    /**
     * Works like sendNotificationCall but also adds notification_type to HomeActivity's extras and
     * always sets the large icon on Lollipop and later; its ID is again a random value from 10 to
     * 99.
     */
    private void sendNotificationGroup(String message, String group_id, String group_type, String groups) {
        Log.e(TAG, "sendNotificationGroup()");
        Random generator = new Random();
        int Prod_NotificationId = generator.nextInt(90) + 10;
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("group_id", group_id);
        intent.putExtra("notification_type", group_type);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                                                                PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId).setColor(getResources().getColor(R.color.chat_join))
                        .setSmallIcon(R.mipmap.sesh_icon)
                        .setContentTitle("Sesh")
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setGroup(groups)
                        .setContentIntent(pendingIntent)
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.sesh_icon));
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, "info", NotificationManager.IMPORTANCE_HIGH));
        }


        notificationManager.notify(Prod_NotificationId /* ID of notification */, notificationBuilder.build());
    }


    /**
     * Called by the Firebase messaging library whenever the device token changes. The token is
     * saved under the key token with commit, which writes synchronously before the remote update
     * begins, and is then written to the user's Firebase nodes.
     */
    @Override
    public void onNewToken(String newToken) {

        Log.e(TAG, "Refreshed token received");

        SharedPreferences.Editor editor = CommonUtil.getSharedPref(getApplicationContext()).edit();
        editor.putString("token", newToken);
        editor.commit();
        sendRegistrationToServer(newToken);
    }

    /**
     * Stores the token under the current user's Firebase nodes.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        AgoraUser self = CommonUtil.getCurrentUser(getApplicationContext());
        // An empty id is treated as no signed-in user, and nothing is written. Otherwise the token
        // is written under devicetoken at both the phone-keyed raw path and the id-keyed user
        // path.
        if (!self.getId().equals("")) {
            FirebaseListeners.getRawUserPath(self.getPhone()).child("devicetoken").setValue(token);
            FirebaseListeners.getUserPath(self.getId()).child("devicetoken").setValue(token);
        } else {
            Log.e(TAG, "sendRegistrationToServer: no user logined");
        }
    }
}
