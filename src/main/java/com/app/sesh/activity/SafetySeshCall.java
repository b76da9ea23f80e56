/*
 * Shows a full-screen incoming-call ringer for either a safety call or a regular call, waking the
 * screen and showing over the lock screen. The "safety" extra picks the layout, and the
 * "callStatus" extra drives behaviour: "started" or "poke" rings and vibrates, "missed" closes the
 * screen, and a one-minute handler timer closes it if nobody answers. Accept and decline record a
 * new call state, stop sound, vibration and the group's notification, then finish. onDestroy reads
 * that state to open the matching call screen on accept or to post a missed-call notification. It
 * then stops vibration and sound.
 */
package com.app.sesh.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.sesh.R;
import com.app.sesh.fcm.MyFirebaseMessagingService;
import com.app.sesh.newvideoconf.CallActivityNew;
import com.app.sesh.newvideoconf.SafetySeshCallActivityNew;
import com.app.sesh.utils.Constant;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.DeclineCallAction;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.JoinCallAction;
import com.app.sesh.utils.NotificationHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.net.URL;

public class SafetySeshCall extends AppCompatActivity implements View.OnClickListener {

    private Button accept, decline;
    private TextView callingMessage;
    private ImageView backgroud, logo;
    private Vibrator mVibrate;
    private MediaPlayer mp;
    private AudioManager am;
    private static PowerManager.WakeLock wakelock;
    private PowerManager powerManager;
    private String group_id, message, imageUrl, bolMessage;
    private final Handler handler = new Handler();
    /**
     * One zero start delay followed by 60 entries of 1000 ms, read as alternating on and off. Used
     * with repeat index 6, so after about 60 s the waveform loops from index 6 until
     * cancelVibration runs.
     */
    private long[] longVibrationPatteren = new long[]{0,
            1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
            1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
            1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
            1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
            1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
            1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000
    };
    private long[] shortVibrationPatteren = new long[]{0, 1000, 1000, 1000};
    private long[] noVibration = new long[]{-1L};
    /**
     * Passed as the channel id to NotificationCompat.Builder on the pre-Oreo path, where
     * notification channels do not exist.
     */
    private String seshCallId = "Sesh";
    /**
     * Starts as "init", is overwritten by each intent's "callStatus" extra, and becomes "accepted"
     * or "rejected" on click. onDestroy decides what to launch or post from its final value.
     */
    private String callState = "init", TAG = SafetySeshCall.class.getSimpleName();
    private boolean safetyCall;
    private NotificationManager notifManager;

    /**
     * Posted once in intit and removed in onDestroy. onNewIntent does not repost it, so the one
     * minute counts from the first creation, not from the latest ring.
     */
    private Runnable closeRinger = () -> finish();
    /**
     * oneMin is both the auto-close delay and, below Oreo, the single vibration length in ms.
     * seshCallNotificationID stays -1 until a pre-Oreo notification with actions is built.
     */
    private int oneMin = 60000, seshCallNotificationID = -1;
    private int count = -1;

    public SafetySeshCall() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the separate heads-up notification for the safety call, because this screen now
        // replaces it.
        Constant.showSafetyHeadsUP =false;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constant.safetyHeadsUPNotifID);
        Log.e("RINGER_ACTIVTY", "Safety Sesh Call Activity");

        // Runs before setContentView so the window flags and wake locks take effect before the
        // ringer is drawn.
        turnScreenOnThroughKeyguard(SafetySeshCall.this);
        // Without extras no layout is set and intit() never runs, so am, mVibrate and the views
        // stay null.
        if (getIntent().getExtras() != null) {
            // A missing "safety" extra defaults to true, which selects the safety layout and
            // message format.
            safetyCall = getIntent().getBooleanExtra("safety", true);
            if (safetyCall)
                setContentView(R.layout.activity_safety_sesh_call);
            else
                setContentView(R.layout.activity_sesh_call);
            intit();
            getIntentExtras();
        }
    }

    /**
     * Called again from onNewIntent, so a second "started" or "poke" restarts ringing and creates
     * a new MediaPlayer after stopping the previous one.
     */
    private void getIntentExtras() {
        try {
            group_id = getIntent().getStringExtra("group_id");
            message = getIntent().getStringExtra("message");
            callState = getIntent().getStringExtra("callStatus");
            imageUrl = getIntent().getStringExtra("image");
            bolMessage = getIntent().getStringExtra("boldmessage");
            try {

                // A null or malformed "image" extra throws here and is caught below. In that case
                // the layout's own background and the logo stay visible.
                URL url = new URL(imageUrl);
                Glide.with(this)
                        .load(url).
                        dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.default_contact_icon)
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                Log.e(TAG, "onLoadCleared: ");
                            }

                            @Override
                            public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                                // The loaded picture replaces the background, and the logo is
                                // hidden only on the safety layout. On the regular layout the logo
                                // remains shown over the image.
                                backgroud.setImageDrawable(drawable);
                                if (safetyCall)
                                    logo.setVisibility(View.GONE);
                                Log.e(TAG, "onResourceReady: ");
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e(TAG, "getIntentExtras: " + group_id + " " + message + " " + callState + " " + imageUrl);
            // A missing "callStatus" extra makes this switch throw a NullPointerException. The
            // outer catch then finishes the activity.
            switch (callState) {
                case "poke":
                case "started":
                    // Safety calls show the plain "message" extra, while regular calls render the
                    // "boldmessage" extra as HTML.
                    if (safetyCall)
                        callingMessage.setText(message);
                    else
                        callingMessage.setText(Html.fromHtml(bolMessage));
                    // Vibrates in both vibrate and normal ringer modes. Silent mode gets neither
                    // vibration nor sound.
                    if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mVibrate.vibrate(VibrationEffect.createWaveform(longVibrationPatteren, 6));
                        } else {
                            mVibrate.vibrate(oneMin);
                        }
                    }

                    // Sound plays only in normal mode. cancelAudio releases any player from an
                    // earlier "started" or "poke", so repeated intents never stack players. If
                    // MediaPlayer.create returns null, start throws and is caught, and vibration
                    // carries on.
                    if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        try {
                            cancelAudio();
                            mp = MediaPlayer.create(this, R.raw.safety_ringer);
                            mp.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // A "joined" update changes nothing, so any ringing already started continues.
                case "joined":

                    break;
                // Finishing with state "missed" makes onDestroy post the missed-call notification.
                case "missed":
                    finish();
                    break;
                default:
                    Log.e(TAG, "getIntentExtras: illegal call state " + callState);
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    private void intit() {
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        callingMessage = findViewById(R.id.textMessage);
        accept = findViewById(R.id.acceptsafety);
        decline = findViewById(R.id.rejectsafety);
        backgroud = findViewById(R.id.background_image_view);
        logo = findViewById(R.id.logo);
        // Always shown at start. It is hidden only once a background image loads on the safety
        // layout.
        logo.setVisibility(View.VISIBLE);
        // Wraps the shake animation on the accept button. setAnimation attaches it to the view
        // rather than starting it directly.
        AnimationSet animSet = new AnimationSet(false);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
        animSet.addAnimation(animation);
        accept.setAnimation(animSet);
        accept.setOnClickListener(this);
        decline.setOnClickListener(this);
        mVibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Close the ringer automatically after one minute
        handler.postDelayed(closeRinger, oneMin);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent: ");
        // setIntent must come first, because getIntentExtras reads getIntent() and would otherwise
        // re-read the old extras. If the activity was first created without extras, am and the
        // views are null, so getIntentExtras throws, catches it and finishes.
        setIntent(intent);
        if (intent.getExtras() != null) {
            Log.e("MYTAG", "new intent received");
            getIntentExtras();
        } else
            Log.e("MYTAG", "new intent not received");
    }


    @Override
    public void onClick(View v) {
        // Stops the shake and the group's ringing notification before finishing; vibration and
        // sound are stopped before onDestroy, which also calls the same cleanup.
        accept.clearAnimation();
        cancelNotification(group_id);
        cancelVibration();
        cancelAudio();
        switch (v.getId()) {
            case R.id.acceptsafety:
                // "accepted" is the only state that makes onDestroy open a call screen. "rejected"
                // leads to no further action there.
                callState = "accepted";
                FBEventLog.logevent(SafetySeshCall.this, CustomEvent.watchSafetyFromRinger, null);
                break;
            case R.id.rejectsafety:
                FBEventLog.logevent(SafetySeshCall.this, CustomEvent.declineSafetyFromRinger, null);
                callState = "rejected";
                break;
        }
        finish();
    }


    private void cancelAudio() {
        // Stops and releases any player, whatever the ringer mode is now.
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
            mp = null;
        }
    }


    /**
     * Derives the notification id from a dialog id by removing every non-digit and keeping at most
     * the first five digits. For example, "grp-123456789" becomes "123456789" and then 12345,
     * while "ab42" becomes 42. An id with no digits makes parseInt("") throw
     * NumberFormatException. createSafetySeshNotification uses the same rule, so both target the
     * same notification.
     */
    public void cancelNotification(String dialogID) {
        String calleeID = dialogID.replaceAll(
                "[^0-9]", "");
        int calleeIdd;
        if (calleeID.length() > 5) {
            calleeIdd = Integer.parseInt(calleeID.substring(0, 5));
        } else {
            calleeIdd = Integer.parseInt(calleeID);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(calleeIdd);
    }

    /**
     * Inside this class it is called only from onDestroy when the state is "missed". The id is
     * derived from dialogID exactly as in cancelNotification.
     */
    public void createSafetySeshNotification(String messageBody, String dialogID, boolean active) {
        Log.e(TAG, "createSafetySeshNotification: " + messageBody + "    Status  = " + callState);
        PendingIntent joinPendingIntent;
        Vibrator vibrator = null;
        String seshId = dialogID.replaceAll(
                "[^0-9]", "");
        int seshIdd;
        if (seshId.length() > 5) {
            seshIdd = Integer.parseInt(seshId.substring(0, 5));
        } else {
            seshIdd = Integer.parseInt(seshId);
        }
        if (notifManager == null) {
            notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Oreo and above hand the whole notification to NotificationHelper. The builder code below
        // runs only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            {

                {
                    generateSafetySeshCallNotificationForOreoAndAbove(messageBody, seshIdd);
                }
            }
        } else {
            Log.e(TAG, "createSafetySeshNotification: not oreo");
            Notification notification;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, seshCallId);
            Intent joinIntent = new Intent(this, JoinCallAction.class);
            Bundle bundle = new Bundle();
            bundle.putString("dialog_id", dialogID);
            bundle.putInt("notificationid", seshIdd);
            // Passes the call type on to JoinCallAction so the receiver can tell a safety call
            // from a regular one.
            if (safetyCall) {
                bundle.putBoolean("safety", true);
            } else {
                bundle.putBoolean("safety", false);
            }

            joinIntent.putExtras(bundle);
            // Join and decline both use the notification id as request code with
            // FLAG_UPDATE_CURRENT, so each notification keeps its own extras.
            joinPendingIntent = PendingIntent.getBroadcast(this, seshIdd, joinIntent
                    , PendingIntent.FLAG_UPDATE_CURRENT);

            // Like the join intent, this broadcast uses the notification id as its request code
            // with FLAG_UPDATE_CURRENT, so each notification keeps its own extras.
            Intent declineIntent =
                    new Intent(getApplicationContext(), DeclineCallAction.class);
            declineIntent.putExtra("notificationid", seshIdd);
            PendingIntent declinePendingIntent =
                    PendingIntent.getBroadcast(this, seshIdd, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder1 = builder.setContentText(messageBody).setSmallIcon(R.drawable.sesh_icon)
                    .setContentTitle(getString(R.string.app_name)).setCategory(Notification.CATEGORY_CALL).setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
            builder1.setPriority(NotificationManager.IMPORTANCE_MAX);

            // Watch/Join and Ignore actions are added only for "joined", "rejected" and "started".
            // Those states also record the id in seshCallNotificationID and
            // Constant.safetySeshGroupID, which the re-post runnable checks.
            if (callState.equals("joined") || callState.equals("rejected") || callState.equals("started")) {
                builder.setSmallIcon(R.mipmap.video_call);
                if (safetyCall)
                    builder.addAction(0, "Watch", joinPendingIntent);
                else
                    builder.addAction(0, "Join", joinPendingIntent);

                builder.addAction(0, "Ignore", declinePendingIntent);
                seshCallNotificationID = seshIdd;
                Constant.safetySeshGroupID = seshCallNotificationID;
            }
            if (callState.equals("started")) {
                builder.setVibrate(longVibrationPatteren);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(soundUri);
            } else if (callState.equals("missed")) {
                builder.setSmallIcon(R.mipmap.missed_call);
                builder.setDefaults(android.app.Notification.DEFAULT_LIGHTS);
                builder.setVibrate(noVibration);
                builder.setSound(null);

                Intent newIntent = new Intent(getApplicationContext(), HomeActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
            } else {
                builder.setVibrate(longVibrationPatteren);
                builder.setSound(null);
            }
            {
                // This overrides the noVibration pattern set above, so a missed-call notification
                // ends with no vibration pattern at all.
                if (callState.equals("missed"))
                    builder.setVibrate(null);
            }
            notification = builder.build();
            // Posting with the derived id lets cancelNotification with the same dialog id remove
            // this notification later.
            notifManager.notify(seshIdd, notification);
            Handler handler = new Handler(Looper.getMainLooper());
            // Copied to a final local so the anonymous runnable can compare it with the field,
            // which may change before the runnable runs.
            final int NOTIFY_ID = seshIdd;

            {
                // Re-post the notification every 5 seconds while it is still the active call notification
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The notification is re-posted and rescheduled only when three things
                        // hold. seshCallNotificationID must still equal this notification's id,
                        // MyFirebaseMessagingService.isNotificationVisible must be set, and count
                        // must be between 0 and 4. count is incremented on every run, whether or
                        // not the notification is re-posted.
                        if (seshCallNotificationID != -1) {
                            if (NOTIFY_ID == seshCallNotificationID && MyFirebaseMessagingService.isNotificationVisible) {
                                if (count != -1 && count < 5) {
                                    notifManager.notify(NOTIFY_ID, notification);
                                    handler.postDelayed(this, 5000);
                                }
                            }
                        }
                        count++;
                    }
                }, 5000);
            }
        }


    }

    /**
     * A missed call uses the missed-call notification id constant with fixed flags. Every other
     * state uses the updated-call id and passes safetyCall through.
     */
    private void generateSafetySeshCallNotificationForOreoAndAbove(String messageBody, int sesIdd) {
        Log.e(TAG, "generateSafetySeshCallNotificationForOreoAndAbove: " + messageBody + " " + callState);
        NotificationHelper notificationHelper = new NotificationHelper(this);
        if (callState.equals("missed")) {
            notificationHelper.sendNotificaiton(group_id, sesIdd, NotificationHelper.SESH_CALL_MISSED_NOTIFICATION_ID, messageBody, callState, false, true, true);
        } else {
            notificationHelper.sendNotificaiton(group_id, sesIdd, NotificationHelper.SESH_CALL_UPDATED_NOTIFICATION_ID, messageBody, callState, false, safetyCall, false);
        }
    }


    private void cancelVibration() {
        if (mVibrate != null)
            mVibrate.cancel();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only "accepted" opens a call screen: safety calls go to SafetySeshCallActivityNew and
        // regular calls to CallActivityNew. Only "missed" posts a notification. A timeout with the
        // state still "started", and a "rejected" state, do neither.
        if (!"accepted".equalsIgnoreCase(callState)) {
            if ("missed".equals(callState)) {
                createSafetySeshNotification(message, group_id, false);
            }
        } else {
            if (safetyCall) {
                Intent intent = new Intent(SafetySeshCall.this, SafetySeshCallActivityNew.class);
                // The ringer is already being destroyed, so the call screen is launched in a new
                // task. SINGLE_TOP reuses an existing top instance of the safety call screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("dialog_id", group_id);
                intent.putExtra("from_notification", true);
                startActivity(intent);
            } else {
                Intent newIntent = new Intent(SafetySeshCall.this, CallActivityNew.class);
                Bundle bundle = new Bundle();
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                bundle.putString("dialog_id", group_id);
                bundle.putBoolean("from_notification", true);
                newIntent.putExtras(bundle);
                startActivity(newIntent);
            }
        }
        // Removes the pending auto-close timer and stops vibration and sound. onDestroy does this
        // whether the screen closed by click, by timeout or by a "missed" intent.
        handler.removeCallbacks(closeRinger);
        cancelVibration();
        cancelAudio();
    }

    /**
     * Combines three mechanisms, each suited to a different API level: wake locks, window flags,
     * and the activity methods added in API 27. Each helper is applied to this activity.
     */
    public void turnScreenOnThroughKeyguard(@NonNull final Activity activity) {
        userPowerManagerWakeup(this);
        useWindowFlags(this);
        useActivityScreenMethods(this);
    }

    private void useActivityScreenMethods(@NonNull final Activity activity) {
        // setTurnScreenOn and setShowWhenLocked exist only from API 27, so older devices rely on
        // the window flags alone.
        if (Build.VERSION.SDK_INT >= 27) {
            try {
                activity.setTurnScreenOn(true);
                activity.setShowWhenLocked(true);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    private void useWindowFlags(@NonNull final Activity activity) {
        // These flags dismiss or show over the keyguard, turn the screen on, and keep it on while
        // the ringer is displayed.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void userPowerManagerWakeup(@NonNull final Activity activity) {
        final PowerManager powerManager = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE));

        boolean isScreenOn = false;
        // isInteractive is available from API 20. Older versions fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }

        // Wake locks are taken only when the screen is off. If the screen is already on, the
        // window flags are enough.
        if (!isScreenOn) {
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE, "myApp:notificationLock");

            // ACQUIRE_CAUSES_WAKEUP turns the screen on, and the 30000 ms timeout releases the
            // lock without an explicit release call. ON_AFTER_RELEASE keeps the screen lit a
            // little longer after that.
            wakeLock.acquire(30000);

            final PowerManager.WakeLock cpuWakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "myApp:notificationLock");
            // Keeps the CPU running for the same 30 s. Neither lock is stored, so only their
            // timeouts release them.
            cpuWakeLock.acquire(30000);
        }
    }
}
