/*
 * Stand-in plumbing for Firebase Cloud Messaging delivery (not served): the replacement server
 * sends pushes through here. A push to this device's token (the FirebaseInstanceId stand-in's) is
 * handed to the messaging service that the app manifest declares; pushes to other tokens are only
 * logged.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.Map;

/**
 * Delivery of pushes in this process. Any thread may call send; the service runs on the main
 * looper.
 */
public final class PushDelivery {
    private static final String TAG = "PushDelivery";
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String SENDER_ID = "stand-in";

    private PushDelivery() {
    }

    /**
     * Sends a push. When toToken is this device's token, builds a RemoteMessage (from
     * "stand-in", the data, a notification when title or body is non-null) and posts it to the
     * manifest's messaging service: a new instance, attached to the application context, gets
     * onCreate() then onMessageReceived(message). Otherwise only logs.
     *
     * @return true when the push was for this device
     */
    public static boolean send(String toToken, Map<String, String> data, String title, String body) {
        Log.i(TAG, "send to " + toToken + ": data=" + data + " title=" + title + " body=" + body);
        final Context context = FirebaseApp.getInstance().getApplicationContext();
        String myToken = FirebaseInstanceId.getInstance().getToken();
        if (toToken == null || !toToken.equals(myToken)) {
            Log.i(TAG, "send: token " + toToken + " is not this device's, not delivered");
            return false;
        }
        RemoteMessage.Notification notification = null;
        if (title != null || body != null) {
            notification = new RemoteMessage.Notification(title, body);
        }
        final RemoteMessage message = new RemoteMessage(SENDER_ID, data, notification);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(context, message);
            }
        });
        return true;
    }

    /**
     * Hands a new token of this install to the manifest's messaging service (onNewToken), on the
     * main looper, as Firebase does when it makes a token. The token becomes this install's
     * (FirebaseInstanceId's), so pushes to it reach this device.
     */
    public static void newToken(final String token) {
        final Context context = FirebaseApp.getInstance().getApplicationContext();
        FirebaseInstanceId.getInstance().setToken(token);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FirebaseMessagingService service = service(context);
                if (service != null) {
                    service.onNewToken(token);
                }
            }
        });
    }

    private static void deliver(Context context, RemoteMessage message) {
        FirebaseMessagingService service = service(context);
        if (service != null) {
            service.onMessageReceived(message);
        }
    }

    /** A new instance of the manifest's messaging service, attached and created, or null. */
    private static FirebaseMessagingService service(Context context) {
        Intent intent = new Intent(MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            Log.e(TAG, "the manifest declares no service for " + MESSAGING_EVENT);
            return null;
        }
        String className = services.get(0).serviceInfo.name;
        FirebaseMessagingService service;
        try {
            service = (FirebaseMessagingService) Class.forName(className, true, context.getClassLoader())
                    .newInstance();
        } catch (Exception e) {
            Log.e(TAG, "cannot make " + className, e);
            return null;
        }
        service.attachForDelivery(context);
        service.onCreate();
        Log.i(TAG, "delivering to " + className);
        return service;
    }
}
