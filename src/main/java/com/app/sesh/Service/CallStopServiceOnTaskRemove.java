package com.app.sesh.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Runs while a group video call is open: CallActivityNew starts it when the conference starts
 * and stops it when the session closes. When the user swipes the app away from the recent tasks,
 * it ends the call the way the notification's "Hang up" action does, by sending the "close"
 * broadcast that CallActivityNew listens for (it then closes the session and marks the user
 * offline), and stops itself.
 */
public class CallStopServiceOnTaskRemove extends Service {

    private static final String TAG = "CallStopService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing to do until the task is removed, and no restart is wanted if the process dies.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "onTaskRemoved: closing the ongoing call");
        Intent closeIntent = new Intent();
        closeIntent.setAction("close");
        sendBroadcast(closeIntent);
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind to this service.
        return null;
    }
}
