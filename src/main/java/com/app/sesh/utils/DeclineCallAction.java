/*
 * Handles the decline action on a call notification: it clears static visibility and heads-up
 * flags held in other classes, logs the decline analytics event, and cancels the notification
 * whose id arrives in the intent.
 */
package com.app.sesh.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import com.app.sesh.fcm.MyFirebaseMessagingService;

public class DeclineCallAction extends BroadcastReceiver {
    String TAG = DeclineCallAction.class.getSimpleName();
    private Vibrator mVibrate;

    @Override
    public void onReceive(final Context context, Intent intent) {
       Log.e(TAG, "onReceive: " );
        // These three flags are static fields, so clearing them here takes effect for the whole
        // process.
        MyFirebaseMessagingService.isNotificationVisible = false;
        NotificationHelper.isOreoNotificationVisible = false;
        Constant.showSafetyHeadsUP = false;
        mVibrate = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        FBEventLog.logevent(context, CustomEvent.declineCallFromNotification,null);
        // If the intent has no "notificationid" extra the id falls back to 0, and notification 0
        // is the one cancelled.
        int notificationId = intent.getIntExtra("notificationid", 0);
        Log.e(TAG, "onReceive: notificationId" +notificationId );
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);

    }
    private void cancelVibration() {
        if (mVibrate != null) {
            mVibrate.cancel();
        }
    }
}
