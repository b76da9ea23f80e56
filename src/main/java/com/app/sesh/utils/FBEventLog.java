/*
 * Wraps Firebase Analytics behind one static logging call; it creates the FirebaseAnalytics
 * instance on first use and reuses it afterwards. Any exception from creating the instance or
 * logging is caught and printed, so it never reaches the caller.
 */
package com.app.sesh.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FBEventLog {

    private static FirebaseAnalytics mFirebaseAnalytics;


    static FirebaseAnalytics getmFirebaseAnalytics(Context c) {
        if (mFirebaseAnalytics == null)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(c);
        return mFirebaseAnalytics;
    }

    /**
     * bundle may be null, as DeclineCallAction passes for an event that has no parameters.
     */
    public static void logevent(Context c, String eventName, Bundle bundle) {
        try {
            getmFirebaseAnalytics(c).logEvent(eventName, bundle);
            Log.e("FBEventLog", "logevent: "+eventName );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
