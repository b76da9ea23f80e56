/*
 * Answers any broadcast by sending a new broadcast with action "close" and no extras, which
 * receivers of that action can react to.
 */
package com.app.sesh.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OngoingCallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent dialogIntent = new Intent();
        dialogIntent.setAction("close");
        context.sendBroadcast(dialogIntent);
    }
}
