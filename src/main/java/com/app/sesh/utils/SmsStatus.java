/*
 * Sends one text message to each number in the list and, on the first call in the process,
 * registers broadcast receivers for the sent and delivered actions. Both reports arrive as
 * broadcasts through PendingIntents. A caller may pass its own sent intent; otherwise a default
 * "SENT" broadcast is used. A static flag, guarded by the class lock, keeps the receivers from
 * being registered twice.
 */
package com.app.sesh.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;

public class SmsStatus {

    private static boolean receiversRegistered;

    public static void sendSms(Context context, ArrayList<String> numberList, String message, PendingIntent sentIntent) {
        SmsManager smsManager = SmsManager.getDefault();
        PendingIntent deliveredIntent = PendingIntent.getBroadcast(context, 0, new Intent("DELIVERED"), 0);
        if (sentIntent == null) {
            // The default sent intent is built only when the caller passed none. The same intent
            // then serves every number in the list.
            sentIntent = PendingIntent.getBroadcast(context, 0, new Intent("SENT"), 0);
        }
        for (String number : numberList) {
            smsManager.sendTextMessage(number, null, message, sentIntent, deliveredIntent);
        }
        Log.e("SMS", "sendSms(), list :" + numberList);
        // The two receivers are registered once, on the application context, and stay for the
        // life of the process.
        synchronized (SmsStatus.class) {
            if (!receiversRegistered) {
                Context appContext = context.getApplicationContext();
                appContext.registerReceiver(new SmsBroadcastReceiver(), new IntentFilter("SENT"));
                appContext.registerReceiver(new SmsBroadcastReceiver(), new IntentFilter("DELIVERED"));
                receiversRegistered = true;
            }
        }
    }
}
