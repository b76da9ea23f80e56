/*
 * Handles a broadcast whose extras carry a dialog id, a notification id and a safety flag. It
 * first clears the shared notification-visible flags. If either call screen is already running, it
 * shows an "Already in call" toast. Otherwise it cancels the notification and opens the safety or
 * the normal call screen for that dialog.
 */
package com.app.sesh.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.app.sesh.fcm.MyFirebaseMessagingService;
import com.app.sesh.newvideoconf.CallActivityNew;
import com.app.sesh.newvideoconf.SafetySeshCallActivityNew;

public class JoinCallAction extends BroadcastReceiver {

    String TAG = JoinCallAction.class.getSimpleName();


    private Vibrator mVibrate;



    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive: " );
        // Both flags are reset before the running-call check, so they are cleared even when the
        // join is refused.
        MyFirebaseMessagingService.isNotificationVisible = false;
        NotificationHelper.isOreoNotificationVisible = false;

        // Either call screen counts as busy, so a running safety call blocks a normal join and the
        // reverse.
        if (utils.isActivityRunning(context, CallActivityNew.class.getName()) || utils.isActivityRunning(context, SafetySeshCallActivityNew.class.getName())) {
            Toast.makeText(context, "Already in call", Toast.LENGTH_LONG).show();
        } else {
            String dialogId = intent.getStringExtra("dialog_id");
            // When the extra is missing the id falls back to 0, and notification 0 is the one
            // cancelled.
            int notificationId = intent.getIntExtra("notificationid", 0);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
            Intent startCallActivity = null;
            if (intent.getBooleanExtra("safety", false)) {
                Log.e(TAG, "onReceive: safety");
                // Both static flags are set before startActivity, so they already hold their new
                // values when the safety screen is launched.
                Constant.showSafetyHeadsUP = false;
                startCallActivity = new Intent(context, SafetySeshCallActivityNew.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an
                // Activity.
                startCallActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startCallActivity.putExtra("dialog_id", dialogId);
                startCallActivity.putExtra("from_notification", true);
                StaticValues.asListenerRole = true;
                context.startActivity(startCallActivity);

            } else {
                Log.e(TAG, "onReceive: normal");
                startCallActivity = new Intent(context, CallActivityNew.class);
                // The normal screen gets the same dialog_id and from_notification extras, packed
                // into a Bundle instead of put one by one; the resulting extras are equivalent.
                Bundle bundle = new Bundle();
                startCallActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                bundle.putString("dialog_id", dialogId);
                bundle.putBoolean("from_notification", true);
                startCallActivity.putExtras(bundle);
                context.startActivity(startCallActivity);
            }
        }
    }
}
