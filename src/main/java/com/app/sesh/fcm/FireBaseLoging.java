/*
 * Keeps one lazily created FirebaseAnalytics instance, shared through static fields and tagged
 * with the current user's id and name, and builds event bundles that carry that user's identity
 * plus an error text.
 */
package com.app.sesh.fcm;

import android.content.Context;
import android.os.Bundle;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.utils.CommonUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FireBaseLoging {

    private static FirebaseAnalytics firebaseAnalytics;
    private static AgoraUser agoraUser;


    /**
     * The user is read only when the instance is first created, so getErrorBundle sees a null user
     * until this has run once.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            agoraUser= CommonUtil.getCurrentUser(context);
            firebaseAnalytics.setUserId(agoraUser.getId());
            firebaseAnalytics.setUserProperty("name",agoraUser.getName());
        }
        return firebaseAnalytics;
    }
    public static Bundle getErrorBundle(String Error){
        Bundle params = new Bundle();
        // Before getInstance has cached a user, the bundle gets a "user" key holding the text
        // "null" in place of the name and id keys.
        if (agoraUser != null) {
            params.putString("Username",agoraUser.getName());
            params.putString("Userid",agoraUser.getId());
        }
        else {
            params.putString("user", "null");
        }
        params.putString("Error",Error);
        return params;
    }


}
