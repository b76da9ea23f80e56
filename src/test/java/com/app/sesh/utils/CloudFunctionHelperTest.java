/*
 * Checks, under Robolectric, that a poke sent through the cloud helper ends up as this device's
 * full-screen ringer notification. The test seeds the database with a group of two members, makes
 * the current user member 2 and gives user 2 this device's own token. It then sends the poke and
 * polls the notification manager for notification 12345. Finally it checks the notification's text
 * and the extras of its full-screen intent.
 */
package com.app.sesh.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.activity.HomeActivity;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudFunctionHelperTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app's task, home screen on top: the messaging service reads the top activity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, HomeActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /**
     * A poke sent through the cloud function reaches the poked member on this device, who is named
     * for the full-screen ringer: the ringer notification for the group carries the poke's text,
     * status and the caller's image.
     */
    @Test
    public void pokeRingsTheMemberFullScreen() throws Exception {
        AgoraUser me = new AgoraUser();
        me.setId("2");
        // The current user is id 2, the same member listed as the poke's only receiver, so the
        // push is meant for this device.
        CommonUtil.saveCurrentUser(app, me);
        // Uses commit, not apply, so the flag is already written when the send starts.
        CommonUtil.getSharedPref(app).edit().putBoolean("is_verified", true).commit();
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        // Member 1 is the sender (uid "1" in the call) and member 2 the receiver.
        db.getReference("appgroups/g12345/members/1/qbid").setValue(1);
        db.getReference("appgroups/g12345/members/2/qbid").setValue(2);
        db.getReference("appusers/1/image").setValue("file:///ann.png");
        // User 2's device token is this test device's own token, so a push to member 2 arrives
        // here.
        db.getReference("appusers/2/devicetoken").setValue(FirebaseInstanceId.getInstance().getToken());

        String text = "<b>Ann</b> wants you to join their <b> Friends</b>.";
        CloudFunctionHelper.sendGroupNotificationThroughCloud("sesh", "poke", text, "session:1", text,
                "1", "g12345", Collections.singletonList(2));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ringer = null;
        // Delivery comes back asynchronously, so the loop runs the main looper every 20 ms until
        // the notification appears or 10 seconds pass.
        for (long end = System.currentTimeMillis() + 10000; ringer == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            ringer = shadowOf(manager).getNotification(12345);
            if (ringer == null) Thread.sleep(20);
        }
        assertNotNull("no ringer notification", ringer);
        // The bold tags are stripped, and "<b> Friends</b>" leaves two spaces before Friends.
        assertEquals("Ann wants you to join their  Friends.",
                ringer.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent screen = shadowOf(ringer.fullScreenIntent).getSavedIntent();
        assertEquals("poke", screen.getStringExtra("callStatus"));
        assertEquals("g12345", screen.getStringExtra("group_id"));
        assertEquals("file:///ann.png", screen.getStringExtra("image"));
    }
}
