/*
 * Wraps Agora RTM login and logout. It records the state as the string "true" or "false" under
 * chat_login in the shared preferences returned by CommonUtil. Login passes success and failure on
 * to the caller's callback; logout only logs its result.
 */
package com.app.sesh.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.app.sesh.Agora.AGChatApplication;
import com.app.sesh.R;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;

public class LoginUtils {

    private static String TAG = LoginUtils.class.getSimpleName();

    public static void agoraLoginToChat(Context context,String username, ResultCallback<Void> callBack) {
        SharedPreferences.Editor editor = CommonUtil.getSharedPref(context).edit();
        Log.e(TAG, "agoraLoginToChat: username " + username);
        // The app id is read from resources. callBack must be non-null because both paths call it.
        // The preference is written only on success and before callBack.onSuccess; apply() updates
        // the in-memory value at once, so the callback already sees "true".
        AGChatApplication.the(context).getmAgoraAPI().login(context.getString(R.string.agora_app_id),
                username,
                new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.i(TAG, "onLoginSuccess ");
                        editor.putString("chat_login", "true");
                        editor.apply();
                        callBack.onSuccess(aVoid);

                    }

                    @Override
                    public void onFailure(ErrorInfo errorInfo) {
                        Log.i(TAG, "onLoginFailed ");
                        callBack.onFailure(errorInfo);
                    }
                });
    }

    public static void agoraChatLogout(Context context) {
        SharedPreferences.Editor editor = CommonUtil.getSharedPref(context).edit();
        // The flag is set to "false" before the logout request is sent, and it stays "false" even
        // if logout fails.
        editor.putString("chat_login", "false");
        editor.apply();
        AGChatApplication.the(context).getmAgoraAPI().logout(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.e(TAG, "LOGOUT SUCESS");
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, "LOGOUT FAILED");
            }
        });
    }
}
