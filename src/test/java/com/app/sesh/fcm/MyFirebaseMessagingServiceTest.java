package com.app.sesh.fcm;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.app.sesh.R;
import com.app.sesh.TestHost;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.activity.SafetySeshCall;
import com.app.sesh.newvideoconf.CallActivityNew;
import com.app.sesh.newvideoconf.SafetySeshCallActivityNew;
import com.app.sesh.retrofit.RestClient;
import com.app.sesh.utils.CloudFunctionHelper;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.Constant;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.NotificationHelper;
import com.app.sesh.utils.NotificationPojo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.PushDelivery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes reaching this member (Bob, qbid 2) in group g12345 with Ann (1) and Cy (3): sent by
 * another member's device through the replacement server, or handed in by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private static final String GROUP = "g12345";
    /** The group's call notification id: the first five digits of its id. */
    private static final int ID = 12345;
    private static final String STARTED = "Ann started a Sesh on Friends. Join in!";
    private static final String SAFETY = "Ann started a Safety Sesh. Watch over them! ";
    private static final String RINGER = "SAFETY_SESH_CALL";

    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        onTop(HomeActivity.class);
        Constant.CurrentLiveGroup = "";
        TestHost.signIn(2, "15550000002", "Bob");
        TestHost.registerUser(1, "15550000001", "Ann", "ann-token");
        TestHost.registerUser(3, "15550000003", "Cy", "cy-token");
        for (int member = 1; member <= 3; member++) {
            TestHost.db("appgroups/" + GROUP + "/members/" + member + "/qbid").setValue(member);
        }
    }

    /**
     * Ann starts a Sesh ringing Cy full screen, so this member gets the heads-up; a poke
     * for the call this member is in is dropped; Ann's Safety Sesh rings by heads-up during a
     * call, else full screen, where the ringer rings, shakes Watch and closes after 60 s.
     */
    @Test
    public void startedCallsRing() {
        seshStarted(Collections.singletonList(3));
        Notification headsUp = posted(NotificationHelper.SESH_CALL_STARTED_NOTIFICATION_ID);
        assertEquals(STARTED, text(headsUp));
        assertNull(headsUp.fullScreenIntent);
        assertEquals("Join", headsUp.actions[0].title.toString());
        assertEquals("Ignore", headsUp.actions[1].title.toString());

        manager.cancelAll();
        onTop(CallActivityNew.class);
        Constant.CurrentLiveGroup = GROUP;
        Map<String, String> poke = new HashMap<>();
        poke.put("call", "sesh");
        poke.put("call_status", "poke");
        poke.put("group_id", GROUP);
        poke.put("fullRingerTo", "2");
        hostPush(poke, null);
        assertNull(shadowOf(manager).getNotification(ID));

        safetyStarted();
        assertEquals("Watch", posted(NotificationHelper.SESH_CALL_STARTED_NOTIFICATION_ID).actions[0].title.toString());
        onTop(HomeActivity.class);
        safetyStarted();
        List<ShadowMediaPlayer> players = sounds();
        ActivityController<SafetySeshCall> ringer = open(posted(RINGER)).create();
        assertNotNull("no shake", ringer.get().findViewById(R.id.acceptsafety).getAnimation());
        SafetySeshCall screen = ringer.start().postCreate(null).resume().visible().get();
        assertEquals(SAFETY, ((TextView) screen.findViewById(R.id.textMessage)).getText().toString());
        assertEquals(R.raw.safety_ringer, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
    }

    /**
     * Accepting Ann's Sesh on the ringer opens its call screen; Watch on the Safety Sesh
     * ringer notification opens the Safety Sesh screen, or says "Already in call" during one.
     */
    @Test
    public void answerOpensTheCallScreen() throws Exception {
        seshStarted(Collections.singletonList(2));
        ActivityController<SafetySeshCall> ringer = open(posted(RINGER)).setup();
        ringer.get().findViewById(R.id.acceptsafety).performClick();
        ringer.pause().stop().destroy();
        assertCallScreen(CallActivityNew.class, shadowOf(ringer.get()).getNextStartedActivity());
        assertNull(shadowOf(manager).getNotification(ID));

        safetyStarted();
        Notification.Action watch = posted(RINGER).actions[0];
        assertEquals("Watch", watch.title.toString());
        watch.actionIntent.send();
        TestHost.idle();
        assertCallScreen(SafetySeshCallActivityNew.class, shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(manager).getNotification(ID));

        onTop(SafetySeshCallActivityNew.class);
        watch.actionIntent.send();
        TestHost.idle();
        assertEquals("Already in call", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Declining Ann's Sesh on the ringer closes it, opens no call and ends the ringing
     * notification; Ignore on the Safety Sesh heads-up (during a call) cancels it for good.
     */
    @Test
    public void declineCancelsTheCall() throws Exception {
        seshStarted(Collections.singletonList(2));
        ActivityController<SafetySeshCall> ringer = open(posted(RINGER)).setup();
        ringer.get().findViewById(R.id.rejectsafety).performClick();
        assertTrue(ringer.get().isFinishing());
        ringer.pause().stop().destroy();
        assertNull(shadowOf(ringer.get()).getNextStartedActivity());
        assertNull(shadowOf(manager).getNotification(ID));

        onTop(CallActivityNew.class);
        safetyStarted();
        Notification.Action ignore = posted(NotificationHelper.SESH_CALL_STARTED_NOTIFICATION_ID).actions[1];
        assertEquals("Ignore", ignore.title.toString());
        ignore.actionIntent.send();
        TestHost.idle();
        assertNull(shadowOf(manager).getNotification(ID));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull("re-posted", shadowOf(manager).getNotification(ID));
    }

    /**
     * Cy joins Ann's Sesh (joined notification, Join and dismiss), then Ann's Sesh ends
     * with nobody in it (missed notification); a miss while the ringer is open closes it and
     * the ringer posts the missed notification.
     */
    @Test
    public void missedAndJoinedNotify() {
        CloudFunctionHelper.sendGroupNotificationThroughCloud("sesh", "joined", "Cy joined sesh On Friends ! Join in",
                "session:1", "Cy", "3", GROUP, null);
        Notification joined = posted(NotificationHelper.SESH_CALL_UPDATED_NOTIFICATION_ID);
        assertEquals("Cy joined sesh On Friends ! Join in", text(joined));
        assertEquals(R.mipmap.video_call, joined.getSmallIcon().getResId());
        assertEquals("Join", joined.actions[0].title.toString());
        assertEquals("dismiss", joined.actions[1].title.toString());

        seshMissed();
        Notification missed = posted(NotificationHelper.SESH_CALL_MISSED_NOTIFICATION_ID);
        assertEquals("You have missed a sesh on Friends", text(missed));
        assertEquals(R.mipmap.missed_call, missed.getSmallIcon().getResId());
        assertNull(missed.actions);

        seshStarted(Collections.singletonList(2));
        ActivityController<SafetySeshCall> ringer = open(posted(RINGER)).setup();
        onTop(SafetySeshCall.class);
        seshMissed();
        TestHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        ringer.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(ringer.get().isFinishing());
        ringer.pause().stop().destroy();
        assertEquals("You have missed a sesh on Friends",
                text(posted(NotificationHelper.SESH_CALL_MISSED_NOTIFICATION_ID)));
    }

    /**
     * A contact's signup, a notice without a group id (Ann adds this member to a group)
     * and ones with it (Ann leaves the group; one with no type) show, each on a channel it makes;
     * a tap opens Home. Nothing shows for an unverified user, nor for a signup of a number not
     * among the contacts.
     */
    @Test
    public void infoNotificationsOpenHome() throws Exception {
        MyDataModel cy = new MyDataModel();
        cy.setName("Cy");
        cy.setNumber("15550000003");
        cy.setQbid(3);
        new ContactsDBHelper(app).insertRecord(Collections.singletonList(cy));
        CommonUtil.getSharedPref(app).edit().putBoolean("is_verified", false).commit();
        signup("15550000003");
        assertEquals(0, shadowOf(manager).size());
        CommonUtil.getSharedPref(app).edit().putBoolean("is_verified", true).commit();
        signup("15550000004");
        assertEquals(0, shadowOf(manager).size());
        signup("15550000003");
        Notification signup = only();
        assertEquals(NotificationHelper.SESH_SIGNUP_NOTIFICATION_ID, signup.getChannelId());
        assertEquals("Cy has joined Sesh! Add them to a group!", text(signup));

        CommonUtil.sendCustomNotfication("Ann added you to the group Friends", "Sesh", Collections.singletonList("2"));
        TestHost.idleUntil(() -> shadowOf(manager).size() == 1);
        Intent home = tap(only());
        assertFalse(home.hasExtra("group_id"));

        RestClient.getNotificationServices().sendPushMesage(NotificationPojo.getNotificationDataGroup(
                FirebaseInstanceId.getInstance().getToken(), "Ann has left the group.", GROUP, "GroupChat")).execute();
        TestHost.idleUntil(() -> shadowOf(manager).size() == 1);
        Notification left = only();
        assertEquals("Ann has left the group.", text(left));
        home = tap(left);
        assertEquals(GROUP, home.getStringExtra("group_id"));
        assertEquals("GroupChat", home.getStringExtra("notification_type"));

        hostPush(Collections.singletonMap("group_id", GROUP), "Ann is now live on Friends");
        home = tap(only());
        assertEquals(GROUP, home.getStringExtra("group_id"));
        assertFalse(home.hasExtra("notification_type"));
    }

    /** Join on the earlier of two Sesh notifications opens the call of that earlier group. */
    @Test
    public void joinOnTheEarlierCallOpensItsGroup() throws Exception {
        seshStarted(Collections.singletonList(3));
        posted(NotificationHelper.SESH_CALL_STARTED_NOTIFICATION_ID);
        Map<String, String> other = new HashMap<>();
        other.put("call", "sesh");
        other.put("call_status", "started");
        other.put("group_id", "g67890");
        other.put("body", "Cy started a Sesh on Family. Join in!");
        other.put("fullRingerTo", "1");
        hostPush(other, null);
        TestHost.idleUntil(() -> shadowOf(manager).getNotification(67890) != null);
        Notification.Action join = shadowOf(manager).getNotification(ID).actions[0];
        assertEquals("Join", join.title.toString());
        join.actionIntent.send();
        TestHost.idle();
        assertCallScreen(CallActivityNew.class, shadowOf(app).getNextStartedActivity());
    }

    private void onTop(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /** Ann starts a Sesh as GroupDetailFragment sends it, the full-screen ringer for ringers. */
    private void seshStarted(List<Integer> ringers) {
        CloudFunctionHelper.sendGroupNotificationThroughCloud("sesh", "started", STARTED, "session:1",
                "<b>Ann</b> started a Sesh on <b>Friends</b>", "1", GROUP, ringers);
    }

    /** Ann leaves her Sesh with nobody in it, as BaseConversationFragmentNew sends it. */
    private void seshMissed() {
        CloudFunctionHelper.sendGroupNotificationThroughCloud("sesh", "missed", "You have missed a sesh on Friends",
                "session:1", "Ann", "1", GROUP, null);
    }

    /** Ann starts a Safety Sesh, as SafetySeshCallActivityNew sends it. */
    private void safetyStarted() {
        CloudFunctionHelper.sendGroupNotificationThroughCloud("safety", "started", SAFETY, "session:1", "Ann", "1",
                GROUP, null);
    }

    /** The server's signup push for number. */
    private static void signup(String number) {
        Map<String, String> data = new HashMap<>();
        data.put("signup", number);
        data.put("body", "Cy has joined Sesh! Add them to a group!");
        hostPush(data, null);
    }

    /** A push to this install, handed to the app as the host does; body makes it a notification. */
    private static void hostPush(Map<String, String> data, String body) {
        PushDelivery.send(FirebaseInstanceId.getInstance().getToken(), data, body == null ? null : "Sesh", body);
        TestHost.idle();
    }

    /** The group's call notification, once posted on channel, a channel that exists. */
    private Notification posted(String channel) {
        TestHost.idleUntil(() -> {
            Notification n = shadowOf(manager).getNotification(ID);
            return n != null && channel.equals(n.getChannelId());
        });
        Notification notification = shadowOf(manager).getNotification(ID);
        assertNotNull("no channel " + channel, manager.getNotificationChannel(channel));
        return notification;
    }

    /** The one notification shown, on a channel that exists; then both cleared, as on a fresh install. */
    private Notification only() {
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull("no channel " + notification.getChannelId(),
                manager.getNotificationChannel(notification.getChannelId()));
        manager.cancelAll();
        manager.deleteNotificationChannel(notification.getChannelId());
        return notification;
    }

    /** The activity that a tap on notification starts, checked to be Home. */
    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The ringer as the host opens it from the notification's full-screen intent. */
    private static ActivityController<SafetySeshCall> open(Notification ringer) {
        return Robolectric.buildActivity(SafetySeshCall.class, shadowOf(ringer.fullScreenIntent).getSavedIntent());
    }

    /** The players the app makes from now on; any source plays for a second. */
    private static List<ShadowMediaPlayer> sounds() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    private static void assertCallScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(GROUP, intent.getStringExtra("dialog_id"));
        assertTrue(intent.getBooleanExtra("from_notification", false));
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
