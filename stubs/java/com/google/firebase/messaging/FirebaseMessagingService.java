/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Firebase Messaging (not
 * served in a support-library version): the Service that PushDelivery hands this device's pushes
 * to.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's messaging service extends this and overrides the callbacks. PushDelivery makes an
 * instance, attaches it to the application context and calls onCreate() then
 * onMessageReceived(message) on the main thread.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called on the main thread for each push sent to this device's token.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Called on the main thread when this device gets a new token (PushDelivery.newToken).
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stand-in plumbing for PushDelivery: gives an instance made outside the system a base
     * context.
     */
    void attachForDelivery(Context base) {
        attachBaseContext(base);
    }
}
