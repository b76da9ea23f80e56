/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (not served in a support-library
 * version): one id and one push token per install, made on first use and kept in the app's
 * SharedPreferences file "firebase_iid_stand_in". The messaging stand-in delivers to this token and
 * is told of a new one (onNewToken); a new token handed through PushDelivery.newToken replaces it.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.PushDelivery;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String TAG = "FirebaseInstanceId";
    private static final String PREFS = "firebase_iid_stand_in";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** This install's token, made and kept on first use. */
    public String getToken() {
        return prefs().getString(KEY_TOKEN, null);
    }

    /** An already completed task with this install's id and token. */
    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = prefs();
        final String id = prefs.getString(KEY_ID, null);
        final String token = prefs.getString(KEY_TOKEN, null);
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    /** Stand-in plumbing for PushDelivery.newToken: a new token becomes this install's token. */
    public void setToken(String token) {
        prefs().edit().putString(KEY_TOKEN, token).commit();
    }

    /** The preferences holding the id and token, made on the first call of this install. */
    private static synchronized SharedPreferences prefs() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString(KEY_TOKEN, null) == null) {
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            String token = id + ":" + UUID.randomUUID().toString().replace("-", "")
                    + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ID, id).putString(KEY_TOKEN, token).commit();
            Log.d(TAG, "new token for this install: " + token);
            PushDelivery.newToken(token);
        }
        return prefs;
    }
}
