/*
 * Takes the result of the chat login started by the call screen and moves that screen to its next
 * step. On success it hands a runnable to the UI thread, and that runnable starts the conference.
 * On failure it closes the progress dialog and logs an analytics event. Then, on the UI thread, it
 * sends the user back to the home screen, finishes the call screen and, if group data was already
 * loaded, refreshes the group's lastModified value.
 */
package com.app.sesh.newvideoconf;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.app.sesh.activity.HomeActivity;
import com.app.sesh.fcm.FireBaseLoging;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.FirebaseListeners;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;

class LoginResultCallback implements ResultCallback<Void> {
    /**
     * The call screen whose login this reports; the success runnable also reads it to reach that
     * screen.
     */
    final SafetySeshCallActivityNew outer;

    LoginResultCallback(SafetySeshCallActivityNew outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Void aVoid) {
        Log.i(SafetySeshCallActivityNew.TAG, "onLoginSuccess ");
        outer.runOnUiThread(new LoginSuccessRunnable(this));
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {
        Log.i(SafetySeshCallActivityNew.TAG, "onLoginFailed ");
        outer.cancelProgressDialog();
        FireBaseLoging.getInstance(outer).logEvent("join_group",
                FireBaseLoging.getErrorBundle("OnError login Homechatfragment line 1085, error code " + "error string " + ""));
        outer.runOnUiThread(() -> {
            Intent i = new Intent(outer, HomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            outer.startActivity(i);
            outer.finish();
            if (outer.firebaseGroup != null) {
                FirebaseListeners.getGroupPath().child(outer.firebaseGroup.getGroupQbid()).child("lastModified").setValue(CommonUtil.getCurrentTime());
            }
            Toast.makeText(outer, "Login to chat failed, Check your internet and try again", Toast.LENGTH_SHORT).show();
        });
    }
}
