/*
 * Ignores the intent contents and, for any broadcast received, shows a long "Already in call"
 * toast and logs a line.
 */
package com.app.sesh.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class SafetySeshRingerAction extends BroadcastReceiver {
    String TAG =  SafetySeshRingerAction.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Already in call", Toast.LENGTH_LONG).show();
        Log.e(TAG, "Acalll");
    }
}
