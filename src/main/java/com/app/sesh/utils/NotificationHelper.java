/*
 * Posts incoming-call and missed-call notifications and keeps call notifications alerting by
 * re-posting them. The constructor registers four notification channels on Android 8.0 and later.
 * sendNotificaiton then builds a notification on the caller's channel whose tap and buttons
 * broadcast to JoinCallAction or DeclineCallAction, and posts it. For call statuses it also
 * schedules a main-thread runnable that re-posts the notification every 2 seconds. The builder,
 * counter, handler and flags are static, so all instances and pending runnables share them and the
 * latest call decides what a re-post shows; if the screen is off, it is also woken for 30 seconds.
 */
package com.app.sesh.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.app.sesh.R;

public class NotificationHelper {

  /**
   * These four strings are the channel ids registered in createChannels and compared with the
   * caller's channelId; they are not final, so assigning one elsewhere changes it for every
   * instance.
   */
  public   static String SESH_CALL_STARTED_NOTIFICATION_ID = "com.app.sesh.call.start";
    public static String SESH_CALL_UPDATED_NOTIFICATION_ID = "com.app.sesh.call.update";
    public static String SESH_CALL_MISSED_NOTIFICATION_ID = "com.app.sesh.call.missed";
   public static     String SESH_SIGNUP_NOTIFICATION_ID = "com.app.sesh.joined";
    private static final String TAG = "NotificationHelper";
    /**
     * Static and replaced on each sendNotificaiton call, so a runnable that is still re-posting
     * builds from the most recent notification, not necessarily the one it was scheduled for.
     */
    private static NotificationCompat.Builder builder;
    private static int color = Color.argb(100, 244, 67, 54);
    Notification notification;
    /**
     * Set to true when a call status is posted and read by the re-post runnable; nothing in this
     * class sets it back to false.
     */
    public static Boolean isOreoNotificationVisible = false;
    private NotificationManager notifManager;
    private PendingIntent pendingIntent;
    private Intent intent;
    /**
     * Count of re-post runs, shared by all instances; each post outside the updated-call channel
     * resets it to 0, and the loop stops once it reaches 13 or while it equals -1.
     */
    static int count;
    /**
     * Created lazily on the main looper and shared, so runnables run on the main thread whichever
     * thread calls sendNotificaiton.
     */
    static Handler handler;
    /**
     * True while a re-post loop is running; a new loop is scheduled only while it is false.
     */
    private static boolean isNotificationShow = false;
    /**
     * Set true after a non-call status is posted; a running loop then keeps counting and
     * rescheduling but no longer re-posts.
     */
    public static boolean isMissNotification = false;

    /**
     * Vibration pattern in milliseconds: start at once, vibrate for 1000, pause for 1000.
     */
    private long[] longVibrationPatteren = new long[]{0, 1000, 1000};
    private long[] midVibrationPatteren = new long[]{0, 100};

    private Context context;



    /**
     * Channels are registered on every construction; registering an id that already exists only
     * updates its name and description, so changed light or vibration settings do not reach a
     * channel already on the device.
     */
    public NotificationHelper(Context context) {
        this.context = context;

        createChannels();
    }

    private long[] channelPattern = {0};
    /**
     * Id of the last call notification posted by this instance, -1 until then; a runnable keeps
     * re-posting only while its own id still equals this value.
     */
    private int seshCallOreoNotificationID = -1;

    private void createChannels() {
        // Notification channels exist only from Android 8.0 (API 26); below that the builder's
        // priority, sound and vibrate settings decide how a notification alerts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create android channel
            NotificationChannel androidChannel = new NotificationChannel(SESH_CALL_STARTED_NOTIFICATION_ID
                    , "call", NotificationManager.IMPORTANCE_HIGH);
            // Sets whether notifications posted to this channel
            // should display notification lights
            androidChannel.enableLights(true);
            androidChannel.setLightColor(Color.RED);
            androidChannel.setShowBadge(true);
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            androidChannel.enableVibration(true);
            androidChannel.setVibrationPattern(longVibrationPatteren);
            getManager().createNotificationChannel(androidChannel);
            NotificationChannel androidChannelUpdated = new NotificationChannel(SESH_CALL_UPDATED_NOTIFICATION_ID
                    , "call update", NotificationManager.IMPORTANCE_HIGH);
            androidChannelUpdated.enableLights(true);
            androidChannelUpdated.enableVibration(true);
            androidChannelUpdated.setLightColor(Color.RED);
            androidChannelUpdated.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            androidChannelUpdated.setShowBadge(false);
            androidChannelUpdated.setVibrationPattern(longVibrationPatteren);
            getManager().createNotificationChannel(androidChannelUpdated);

            NotificationChannel androidChannelMissed = new NotificationChannel(SESH_CALL_MISSED_NOTIFICATION_ID
                    , "call missed", NotificationManager.IMPORTANCE_HIGH);
            // The missed-call and sign-up channels turn vibration off and otherwise keep the
            // platform defaults.
            androidChannelMissed.enableVibration(false);
            getManager().createNotificationChannel(androidChannelMissed);

            NotificationChannel signUpNotification = new NotificationChannel(SESH_SIGNUP_NOTIFICATION_ID
                    , "sesh joined", NotificationManager.IMPORTANCE_HIGH);
            signUpNotification.enableVibration(false);
            getManager().createNotificationChannel(signUpNotification);
        }
    }


    /**
     * Fetches the system NotificationManager once and caches it in notifManager, which the re-post
     * runnable then uses directly.
     */
    private NotificationManager getManager() {
        if (notifManager == null) {
            notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notifManager;
    }

    /**
     * Posts one notification with id NOTIFY_ID on channelId. A status of "started", "joined" or
     * "rejected" gives a call notification with two actions and a re-post loop; any other status
     * cancels that id and posts a missed-call notification; a null status throws
     * NullPointerException. canBeRemoved makes it ongoing, canBeDismissed picks "Watch" over
     * "Join" and travels as the "safety" extra, and simpleNotification ends the loop at its first
     * run.
     */
    public void sendNotificaiton(String dialogId,
                                 int NOTIFY_ID,
                                 String channelId,
                                 String text,
                                 String status,
                                 boolean canBeRemoved,
                                 boolean canBeDismissed,
                                 boolean simpleNotification) {

        // Tapping the notification or its Watch/Join button broadcasts this intent to
        // JoinCallAction with the dialog id, notification id and safety flag.
        intent = new Intent(context, JoinCallAction.class);
        Bundle bundle = new Bundle();
        bundle.putString("dialog_id", dialogId);
        bundle.putInt("notificationid", NOTIFY_ID);
        bundle.putBoolean("safety", canBeDismissed);
        intent.putExtras(bundle);
        // The notification id is the request code, so each notification keeps its own extras and
        // FLAG_UPDATE_CURRENT only refreshes the pending intent of the same notification.
        pendingIntent = PendingIntent.getBroadcast(context, NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      Intent rejectCallIntent = new Intent(context, DeclineCallAction.class);
        rejectCallIntent.putExtra("notificationid", NOTIFY_ID);
        // Same request code as the join intent, but a different target class, so the two pending
        // intents stay distinct.
        PendingIntent endCall = PendingIntent.getBroadcast(context, NOTIFY_ID, rejectCallIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // On Android 8.0 and later the channel's own settings take precedence over the priority
        // and sound set here.
        builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setColor(color)
                .setSmallIcon(getNotificationIcon(builder))
                .setAutoCancel(true)
                .setOngoing(canBeRemoved)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

        Intent intentAction = new Intent();
        PendingIntent pIntent = PendingIntent.getActivity(context, (int) 1, intentAction, PendingIntent.FLAG_CANCEL_CURRENT);

        if (status.equals("started") || status.equals("joined") || status.equals("rejected")) {
            isOreoNotificationVisible = true;
            builder.setSmallIcon(R.mipmap.video_call);
            if (canBeDismissed)
                builder.addAction(0, "Watch", pendingIntent);
            else
                builder.addAction(0, "Join", pendingIntent);

            // Both second buttons fire DeclineCallAction; only the label differs, "dismiss" for a
            // joined call and "Ignore" otherwise.
            if (status.equals("joined"))
                builder.addAction(0, "dismiss", endCall);
            else
                builder.addAction(0, "Ignore", endCall);
            // Recording the id lets a runnable from an earlier call of this instance see it has
            // been superseded and stop.
            seshCallOreoNotificationID = NOTIFY_ID;
            isMissNotification = false;

        } else {
            // Clears the loop flag and removes the notification with this id, then posts a
            // replacement with the missed-call icon and no action buttons.
            isNotificationShow = false;
            isMissNotification = true;
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.cancel(NOTIFY_ID);

            builder.setSmallIcon(R.mipmap.missed_call);
        }
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notification = builder.build();

        // Posting an id that is already showing replaces that notification rather than adding a
        // second one.
        getManager().notify(NOTIFY_ID, notification);

        // An update keeps the current count, so it continues the running loop's 13-run limit
        // instead of restarting it.
        if(!channelId.equalsIgnoreCase(SESH_CALL_UPDATED_NOTIFICATION_ID)){
            count = 0;
        }

        if (handler == null) handler = new Handler(Looper.getMainLooper());

        // Re-posts the call notification every 2 seconds to keep it ringing, up to 13 times
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                Log.e(TAG, "run: " + count + " simpleNotification " + simpleNotification);

                // Trace for one call with no updates: count is 0 when posted; the run at 2 s
                // re-posts, reschedules and makes count 1, and so on until the run at 26 s
                // re-posts with count 12; the run at 28 s sees 13, clears isNotificationShow and
                // stops rescheduling.
                if (simpleNotification || seshCallOreoNotificationID == -1 || NOTIFY_ID != seshCallOreoNotificationID) {
                    isNotificationShow = false;
                }
                else if ( isOreoNotificationVisible && count != -1 && count < 13) {
                    isNotificationShow = true;

                    // The vibration is set on the shared builder, so any later post built from it
                    // vibrates too.
                    builder.setVibrate(longVibrationPatteren);

                    notification = builder.build();
                    if (!isMissNotification)
                        notifManager.notify(NOTIFY_ID, notification);
                    handler.postDelayed(this, 2000);
                } else {
                    isNotificationShow = false;
                }
                count++;
            }
        };
        Log.e("SESH_CALL",channelId);
        // A post on the updated-call channel never starts its own loop; a loop already running
        // picks up the updated builder on its next run.
        if (!isNotificationShow && !channelId.equalsIgnoreCase(SESH_CALL_UPDATED_NOTIFICATION_ID))
            handler.postDelayed(runnable, 2000);



        // isInteractive is used from API 20 and isScreenOn only below that level.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        if (Build.VERSION.SDK_INT >= 20)
            isScreenOn = pm.isInteractive();
        else
            isScreenOn = pm.isScreenOn();

        if (!isScreenOn) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on and ON_AFTER_RELEASE keeps it lit a little
            // longer; both locks are acquired with a 30000 ms timeout and so release themselves.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "myApp:notificationLock");
            wakeLock.acquire(30000);
            PowerManager.WakeLock screenLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myApp:notificationLock");
            screenLock.acquire(30000);
        }
    }

    /**
     * Ignores the builder argument and always returns the same drawable.
     */
    public static int getNotificationIcon(NotificationCompat.Builder notificationBuilder) {

        return R.drawable.sesh_icon;
    }
}
