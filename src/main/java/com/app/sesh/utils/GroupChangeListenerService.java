/*
 * Runs a service that accepts no binding clients and asks the system to recreate it after it is
 * killed. On Android O and later, onCreate creates a low-importance channel "home", enters the
 * foreground with a notification on it, and then leaves the foreground at once. On destroy it logs
 * and reports the event through the application object, which must be a SeshApp for the cast to
 * succeed. The inner receiver can only be created through a service instance; it handles
 * connectivity-change broadcasts and shows a toast when there is no connection.
 */
package com.app.sesh.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.app.sesh.R;
import com.app.sesh.SeshApp;

import java.util.Objects;

public class GroupChangeListenerService extends Service {
    String TAG = GroupChangeListenerService.class.getName();


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "Service started");

        // START_STICKY asks the system to recreate the service after a kill, and onStartCommand
        // may then receive a null intent, which is not read here.
        return START_STICKY;
    }

    ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onCreate() {
        super.onCreate();

        long pends = System.currentTimeMillis() % 10000;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists leaves its importance unchanged, so
            // repeating this on every onCreate does not alter the existing channel.
            NotificationChannel channel = new NotificationChannel("home", "home", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, "home")
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setCategory(Notification.CATEGORY_SERVICE).build();

            // stopForeground(true) right after this ends the foreground state and also removes
            // notification 1.
            startForeground(1, notification);
            stopForeground(true);

        }

    }

    /**
     * The inner receiver shares this field and replaces it on every connectivity broadcast it
     * handles.
     */
    ConnectionDetector cd;

    @Override
    public void onDestroy() {
        Log.e(TAG, "Service destroyed");

        ((SeshApp) getApplicationContext()).updateBackgroundRestrictedEnableInFirebaseNodeLogs("GroupChangeListenerService", "Service destroyed", getApplication());

        super.onDestroy();

    }

    public class InternetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing action fails the null check, and any action other than connectivity change
            // is ignored.
            if (intent.getAction() != null && Objects.equals(intent.getAction(), "android.net.conn.CONNECTIVITY_CHANGE")) {
                cd = new ConnectionDetector(context);
                if (!cd.isConnectingToInternet()) {
                    CommonUtil.showShortToast(context, "No internet connection.");

                }

            }
        }

    }

}
