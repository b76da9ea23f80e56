/*
 * Logs the outcome of SMS send and delivery reports. Only broadcasts whose action is exactly
 * "SENT" or "DELIVERED" are handled, and a label is logged for the result code attached to the
 * broadcast.
 */
package com.app.sesh.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.Objects;

public class SmsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && (Objects.equals(intent.getAction(), "SENT") || Objects.equals(intent.getAction(), "DELIVERED"))) {
            // getResultCode is the code the broadcast was delivered with: RESULT_OK logs "sms
            // sent" for both actions, the SmsManager codes name the failure, and any code not
            // listed logs nothing.
            switch (getResultCode()) {
                case Activity.RESULT_OK:  //sent
                    Log.e("SMS", "sms sent");
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Log.e("SMS", "RESULT_ERROR_GENERIC_FAILURE");
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Log.e("SMS", "RESULT_ERROR_NO_SERVICE");
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Log.e("SMS", "RESULT_ERROR_NULL_PDU");
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Log.e("SMS", "RESULT_ERROR_RADIO_OFF");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.e("SMS", "RESULT_CANCELED");
                    break;
            }
        }
    }
}
