package com.app.sesh.fragment;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.app.sesh.Agora.AgoraMessage;
import com.app.sesh.R;
import com.app.sesh.TestHost;
import com.app.sesh.activity.BaseActivity;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.newvideoconf.SafetySeshCallActivityNew;
import com.app.sesh.pojo.LastLocation;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmChannelAttribute;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Safety Sesh call, from Home: Ann (1) made a safety sesh with Bob (2) as her
 * contact. Either this install is Ann, who starts it from her detail screen while Bob's phone
 * watches, or it is Bob, who opens Ann's live sesh while Ann's phone broadcasts. The other phone
 * is a chat client and a video engine in this process, doing what the call screen does on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SafetySeshCallTest.Target28LocationManager.class)
public class SafetySeshCallTest {

    private static final String[] NAMES = {"", "Ann", "Bob"};

    /**
     * The host's LocationManager as an app targeting API 28 has it: the GpsStatus listener calls
     * are accepted (Robolectric refuses them above API 30, as Android does only for apps targeting
     * 31 and later).
     */
    @Implements(LocationManager.class)
    public static class Target28LocationManager extends ShadowLocationManager {
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    private Application app;
    private String gid;
    private HomeActivity home;
    private ActivityController<SafetySeshCallActivityNew> callController;
    private Phone other;

    @Before
    public void setUp() {
        // Frames wait for the clock: a free-running frame moves Robolectric's clock on, so the
        // endless animations of progress dialogs and bars would move the countdown on by seconds.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // A new install: no groups left in the home list of an earlier test.
        HomeFragment.mGroupList.clear();
        gid = "g" + System.nanoTime() % 1000000000L;
    }

    @After
    public void tearDown() {
        if (other != null) {
            other.hangUp();
        }
    }

    /** Signed in as me, the other one registered, and Ann's safety sesh with Bob as it is stored. */
    private void signedInAs(int me) {
        TestHost.signIn(me, number(me), NAMES[me]);
        TestHost.registerUser(3 - me, number(3 - me), NAMES[3 - me], "token-other");
        FirebaseGroup group = new FirebaseGroup();
        group.setCreatedBy("1");
        group.setGroupName("Ann's");
        group.setGroupQbid(gid);
        group.setGroupType("broadcast");
        Map<String, MyDataModel> members = new HashMap<>();
        for (int id = 1; id <= 2; id++) {
            MyDataModel member = new MyDataModel();
            member.setQbid(id);
            member.setName(NAMES[id]);
            member.setNumber(number(id));
            member.setIsOnline("3");
            member.setIsRegistered(1);
            member.setColorCode("#00FF00");
            member.setIsAdmin(id == 1);
            members.put(String.valueOf(id), member);
            Map<String, Object> entry = new HashMap<>();
            entry.put("GroupType", "broadcast");
            entry.put("badge", 0);
            entry.put("gqbid", gid);
            TestHost.db("appusers/" + id + "/groups/" + gid).setValue(entry);
        }
        group.setMembers(members);
        TestHost.db("appgroups/" + gid).setValue(group);
    }

    private static String number(int id) {
        return "1555000000" + id;
    }

    /**
     * Ann taps her safety sesh's row on Home; its detail screen starts the sesh, and the call
     * screen is built from the intent it sends.
     */
    private SafetySeshCallActivityNew annStarts() throws Exception {
        signedInAs(1);
        return open(fromHome());
    }

    /**
     * Bob's Home while Ann's phone broadcasts: her engine is in the channel, she is live ("1") in
     * the group (so the back end marks the group online), with her session and her place as her
     * screen writes them. His live row opens the call as a watcher, which has joined when its
     * "watching" notice reaches her.
     */
    private SafetySeshCallActivityNew bobWatchesAnn() throws Exception {
        signedInAs(2);
        Phone ann = new Phone(1, Constants.CLIENT_ROLE_BROADCASTER);
        ann.joinVideo();
        TestHost.db("appgroups/" + gid + "/sessionId").setValue("session:1");
        TestHost.db("appgroups/" + gid + "/members/1/isOnline").setValue("1");
        TestHost.db("safetylocation/" + gid + "/session:1").setValue(new LastLocation(" Main St, ", 39.78, -89.65));
        SafetySeshCallActivityNew call = open(fromHome());
        waitFor(() -> ann.got("4", "watching"));
        return call;
    }

    /** Taps the safety row on Home and answers the activity it starts. */
    private Intent fromHome() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> home.findViewById(R.id.ll_item) != null);
        home.findViewById(R.id.ll_item).performClick();
        return started();
    }

    /** The call screen that Home (its list or the detail screen on it) starts next. */
    private Intent started() throws Exception {
        Intent intent = next(home);
        assertEquals(SafetySeshCallActivityNew.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next activity that this one starts. */
    private static Intent next(android.app.Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Builds the call screen and waits until it has joined the video (its progress dialog gone). */
    private SafetySeshCallActivityNew open(Intent intent) throws Exception {
        callController = Robolectric.buildActivity(SafetySeshCallActivityNew.class, intent).setup();
        SafetySeshCallActivityNew call = callController.get();
        waitFor(() -> call.findViewById(R.id.ll_waiting) != null && !ShadowDialog.getLatestDialog().isShowing());
        return call;
    }

    /** "Start now" on the waiting screen; the overlay pages are laid out once it is gone. */
    private static void goLive(SafetySeshCallActivityNew call) throws Exception {
        call.findViewById(R.id.tv_start_broadcast).performClick();
        waitFor(() -> page(call, ChatFragment.class) != null && page(call, GroupChatStatusFragment.class) != null
                && page(call, SafetySeshChatControlsFragment.class) != null);
    }

    private static <T extends Fragment> T page(SafetySeshCallActivityNew call, Class<T> type) {
        for (Fragment fragment : call.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static View view(SafetySeshCallActivityNew call, Class<? extends Fragment> page, int id) {
        return page(call, page).getView().findViewById(id);
    }

    /** Whether a text view under root reads text (its words, spaces collapsed). */
    private static boolean shows(View root, String text) {
        if (root instanceof TextView) {
            return ((TextView) root).getText().toString().replaceAll("\\s+", " ").trim().equals(text);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static Object value(String path) {
        return TestHost.db(path).getSnapshotNow().getValue();
    }

    private String session() {
        return (String) value("appgroups/" + gid + "/sessionId");
    }

    private static void clock(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Runs the main looper, 1 ms of clock a round, until the condition holds (the server and the
     * chat clients work on their own threads meanwhile).
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int round = 0; !condition.call(); round++) {
            assertTrue("timed out waiting", round < 2000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(5);
        }
    }

    /** Whether the back end pushed a safety call of this status to the other phone. */
    private static boolean pushed(String status) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushDelivery")) {
            if (item.msg.startsWith("send to token-other") && item.msg.contains("call_status=" + status)) return true;
        }
        return false;
    }

    /** How many pushes of this status the app asked the back end for. */
    private static int requested(String status) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CloudFunctionHelper")) {
            if (item.msg.startsWith("sendGroupNotificationThroughCloud: Notif")
                    && item.msg.contains("callStatus='" + status + "'")) count++;
        }
        return count;
    }

    private static void assertClosedToHome(SafetySeshCallActivityNew call) throws Exception {
        waitFor(call::isFinishing);
        assertEquals(HomeActivity.class.getName(), next(call).getComponent().getClassName());
    }

    /**
     * The other member's phone in this sesh: its chat client in the group's channel and its video
     * engine, made before the app's (the stand-in destroys the latest engine when a call ends).
     */
    private final class Phone {
        final int id;
        final RtcEngine engine;
        final RtmClient client;
        final RtmChannel channel;
        final List<AgoraMessage> received = new CopyOnWriteArrayList<>();
        /** What its engine heard of the others, as "audio 1 true" and "offline 1". */
        final List<String> heard = new CopyOnWriteArrayList<>();

        Phone(int id, int role) throws Exception {
            this.id = id;
            engine = RtcEngine.create(app, "", new IRtcEngineEventHandler() {
                @Override
                public void onUserMuteAudio(int uid, boolean muted) {
                    heard.add("audio " + uid + " " + muted);
                }

                @Override
                public void onUserOffline(int uid, int reason) {
                    heard.add("offline " + uid);
                }
            });
            engine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            engine.setClientRole(role);
            engine.enableVideo();
            client = RtmClient.createInstance(app, "", new RtmClientListener() {
                public void onConnectionStateChanged(int state, int reason) {
                }

                public void onMessageReceived(RtmMessage message, String peerId) {
                }

                public void onTokenExpired() {
                }
            });
            client.login(null, String.valueOf(id), null);
            channel = client.createChannel(gid, new RtmChannelListener() {
                public void onMessageReceived(RtmMessage message, RtmChannelMember from) {
                    AgoraMessage received = utils.fromString(message.getText());
                    received.setBody(BaseActivity.decodeFromNonLossyAscii(received.getBody()));
                    Phone.this.received.add(received);
                }

                public void onMemberCountUpdated(int count) {
                }

                public void onAttributesUpdated(List<RtmChannelAttribute> attributes) {
                }

                public void onMemberJoined(RtmChannelMember member) {
                }

                public void onMemberLeft(RtmChannelMember member) {
                }
            });
            channel.join(null);
            other = this;
        }

        void joinVideo() {
            engine.joinChannel(null, gid, "", id);
        }

        /** A message as the call screen sends it. */
        void send(String body, String type) {
            AgoraMessage message = new AgoraMessage();
            message.setBody(BaseActivity.encodeToNonLossyAscii(body));
            message.setType(type);
            message.setColor("#00CCFF");
            message.setUsername(NAMES[id]);
            message.setDateSent(System.currentTimeMillis());
            RtmMessage rtm = client.createMessage();
            rtm.setText(utils.objToString(message));
            channel.sendMessage(rtm, null);
        }

        boolean got(String type, String body) {
            return from(type, body) != null;
        }

        /** The message of this type and body that reached this phone, or null. */
        AgoraMessage from(String type, String body) {
            for (AgoraMessage message : received) {
                if (type.equals(message.getType()) && body.equals(message.getBody())) return message;
            }
            return null;
        }

        void hangUp() {
            engine.leaveChannel();
            client.logout(null);
        }
    }

    /**
     * Ann's screen counts 3-2-1 down on the waiting screen, then goes live: she is online
     * ("1") in the group, the history has the sesh's start, and Bob gets the "started" push. The
     * close icon that then shows ends it and goes Home.
     */
    @Test
    public void broadcastStartsAfterTheCountdown() throws Exception {
        SafetySeshCallActivityNew call = annStarts();
        TextView timer = call.findViewById(R.id.tv_timer);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            clock(1);
            shown.add(timer.getText().toString());
        }
        assertEquals(Arrays.asList("3", "2", "1"), shown);
        assertEquals(0, requested("started"));
        clock(1);
        assertEquals(View.GONE, call.findViewById(R.id.ll_waiting).getVisibility());
        assertEquals("1", value("appgroups/" + gid + "/members/1/isOnline"));
        waitFor(() -> pushed("started"));
        Map<?, ?> history = (Map<?, ?>) value("history/" + gid);
        Map<?, ?> start = (Map<?, ?>) ((Map<?, ?>) history.values().iterator().next()).get(session());
        assertEquals("2", start.get("type"));
        assertTrue((Long) start.get("startTime") > 0);

        View close = call.findViewById(R.id.iv_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertClosedToHome(call);
    }

    /**
     * Other ways to go live: "Start now" goes live at once, and the countdown's end does not start it
     * again; Cancel on the waiting screen of a second start (the detail screen's start button)
     * ends that sesh before it went live: no "started" push, and no "missed" one.
     */
    @Test
    public void startNowAndCancel() throws Exception {
        SafetySeshCallActivityNew call = annStarts();
        goLive(call);
        assertEquals("1", value("appgroups/" + gid + "/members/1/isOnline"));
        assertEquals(View.GONE, call.findViewById(R.id.ll_waiting).getVisibility());
        clock(4);
        assertEquals(1, requested("started"));
        call.findViewById(R.id.iv_close).performClick();
        assertClosedToHome(call);

        ShadowLog.reset();
        home.findViewById(R.id.ll_start_sesh).performClick();
        call = open(started());
        clock(2);
        call.findViewById(R.id.tv_cancel).performClick();
        assertClosedToHome(call);
        clock(3);
        assertEquals("3", value("appgroups/" + gid + "/members/1/isOnline"));
        assertEquals(0, requested("started") + requested("missed"));
    }

    /**
     * Ann's side: Bob's phone joins as his screen does (watching, "2", the "watching"
     * notice, audience in the video); her screen shows "Bob is watching", him under Watching on
     * the status page, and two online.
     */
    @Test
    public void contactWatchesOver() throws Exception {
        Phone bob = new Phone(2, Constants.CLIENT_ROLE_AUDIENCE);
        SafetySeshCallActivityNew call = annStarts();
        goLive(call);
        waitFor(() -> bob.got("0", "Safety Sesh Started"));

        TestHost.db("appgroups/" + gid + "/members/2/isOnline").setValue("2");
        bob.send("watching", "4");
        bob.joinVideo();
        waitFor(() -> shows(view(call, SafetySeshChatControlsFragment.class, R.id.recycler_chat_main), "Bob is watching"));
        View status = page(call, GroupChatStatusFragment.class).getView();
        waitFor(() -> shows(status.findViewById(R.id.recycler_watching), "+15550000002"));
        assertEquals(View.VISIBLE, status.findViewById(R.id.ll_watching).getVisibility());
        assertTrue(shows(view(call, SafetySeshChatControlsFragment.class, R.id.tv_count), "2"));
    }

    /**
     * Bob's side: watching Ann's live sesh, his screen shows her
     * place, and a tap opens it in Maps; when she ends it (offline, "Sesh ended", out of the
     * video) his screen closes to Home, tells "left" and marks him offline.
     */
    @Test
    public void watcherSeesThePlaceAndClosesWhenTheBroadcastEnds() throws Exception {
        SafetySeshCallActivityNew call = bobWatchesAnn();
        assertEquals("2", value("appgroups/" + gid + "/members/2/isOnline"));
        TextView address = (TextView) view(call, SafetySeshChatControlsFragment.class, R.id.tv_address);
        waitFor(() -> " Main St, ".equals(address.getText().toString()));
        view(call, SafetySeshChatControlsFragment.class, R.id.ly_address).performClick();
        Intent map = next(call);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("com.google.android.apps.maps", map.getPackage());
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:39.78,-89.65?q=39.78,-89.65"));

        TestHost.db("appgroups/" + gid + "/members/1/isOnline").setValue("3");
        other.send("Sesh ended", "10");
        other.engine.leaveChannel();
        assertClosedToHome(call);
        waitFor(() -> other.got("2", "left"));
        assertEquals("3", value("appgroups/" + gid + "/members/2/isOnline"));
    }

    /**
     * Ann's side: with GPS off, her screen asks to turn it on and opens the location
     * settings; back with GPS on, each fix is geocoded: her screen shows the street and town, and
     * the street and the coordinates are stored for the session's watchers.
     */
    @Test
    public void creatorSharesHerLivePlace() throws Exception {
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SafetySeshCallActivityNew call = annStarts();
        goLive(call);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn On Gps", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(call).getAction());

        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        callController.pause().resume();
        SafetySeshChatControlsFragment controls = page(call, SafetySeshChatControlsFragment.class);
        Address place = new Address(Locale.US);
        place.setAddressLine(0, "12, Main St, Springfield, IL");
        place.setFeatureName("12");
        place.setLocality("Springfield");
        shadowOf(controls.geocoder).setFromLocation(Collections.singletonList(place));
        waitFor(() -> !shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.78);
        fix.setLongitude(-89.65);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);

        String path = "safetylocation/" + gid + "/" + session();
        waitFor(() -> value(path) != null);
        assertEquals(" Main St, ", value(path + "/lastLocation"));
        assertEquals(39.78, (Double) value(path + "/latitude"), 1e-9);
        assertEquals(-89.65, (Double) value(path + "/longitude"), 1e-9);
        assertTrue(shows(controls.getView().findViewById(R.id.tv_address), "Main St, Springfield"));

        // She switches GPS off and leaves the screen: the fixes stop.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        callController.pause();
        assertTrue(shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /**
     * By touch on a phone's screen once the countdown has ended: Ann writes from the
     * controls page (an empty one is refused) and, past the Mic (it mutes her, the sesh goes on),
     * from the messages page; both reach Bob's phone as chat ("3") under her name, and his answer
     * shows on her messages page under his. The leave cross then ends the sesh.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void inCallChat() throws Exception {
        Phone bob = new Phone(2, Constants.CLIENT_ROLE_AUDIENCE);
        SafetySeshCallActivityNew call = annStarts();
        goLive(call);
        waitFor(() -> bob.got("0", "Safety Sesh Started"));
        bob.joinVideo();
        // The countdown runs out, a second a step as its ticks come, and shows the leave cross.
        for (int i = 0; i < 4; i++) {
            clock(1);
        }
        assertEquals(View.VISIBLE, call.findViewById(R.id.iv_close).getVisibility());

        View controls = page(call, SafetySeshChatControlsFragment.class).getView();
        TestHost.tap(call, controls.findViewById(R.id.iv_chat));
        TestHost.tap(call, controls.findViewById(R.id.iv_send));
        assertEquals("enter message", ShadowToast.getTextOfLatestToast());
        EditText line = controls.findViewById(R.id.et_message);
        line.setText("Walking home now");
        TestHost.tap(call, controls.findViewById(R.id.iv_send));
        waitFor(() -> bob.got("3", "Walking home now"));
        assertEquals("Ann", bob.from("3", "Walking home now").getUsername());
        assertEquals("", line.getText().toString());
        TestHost.tap(call, controls.findViewById(R.id.toggle_mic));
        waitFor(() -> bob.heard.contains("audio 1 true"));

        // "All messages" moves the overlay to the messages page; a frame drawn a second on shows it there.
        TestHost.tap(call, controls.findViewById(R.id.ll_moveToChat));
        clock(1);
        TestHost.draw(call);
        View messages = page(call, ChatFragment.class).getView();
        EditText field = messages.findViewById(R.id.edit_message);
        TestHost.tap(call, field);
        assertTrue(field.hasFocus());
        field.setText("Past the park");
        TestHost.tap(call, messages.findViewById(R.id.send));
        waitFor(() -> bob.got("3", "Past the park"));
        bob.send("Call me at the door", "3");
        waitFor(() -> shows(messages.findViewById(R.id.recycler_chat), "Call me at the door"));
        assertTrue(shows(messages.findViewById(R.id.recycler_chat), "Bob"));
        assertFalse(bob.heard.contains("offline 1"));

        TestHost.tap(call, call.findViewById(R.id.iv_close));
        assertClosedToHome(call);
    }

    /**
     * Ann ends a live sesh (hang-up button): the history gets its end and the messages
     * count, Bob's badge goes up, his phone gets "Sesh ended", she is offline, Bob gets the
     * "missed" push, the ongoing notification goes, and her screen closes to Home.
     */
    @Test
    public void creatorEndsTheSesh() throws Exception {
        Phone bob = new Phone(2, Constants.CLIENT_ROLE_AUDIENCE);
        SafetySeshCallActivityNew call = annStarts();
        goLive(call);
        waitFor(() -> bob.got("0", "Safety Sesh Started"));
        bob.send("On my way", "3");
        waitFor(() -> shows(view(call, ChatFragment.class, R.id.recycler_chat), "On my way"));

        view(call, SafetySeshChatControlsFragment.class, R.id.button_hangup_call).performClick();
        assertClosedToHome(call);
        waitFor(() -> bob.got("10", "Sesh ended"));
        waitFor(() -> pushed("missed"));
        waitFor(() -> Long.valueOf(1).equals(value("appusers/2/groups/" + gid + "/badge")));
        assertEquals("3", value("appgroups/" + gid + "/members/1/isOnline"));
        Map<?, ?> day = (Map<?, ?>) ((Map<?, ?>) value("history/" + gid)).values().iterator().next();
        Map<?, ?> sesh = (Map<?, ?>) day.get(session());
        assertTrue((Long) sesh.get("endTime") >= (Long) sesh.get("startTime"));
        assertEquals(1L, sesh.get("messagesCount"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(101));
    }

    /**
     * Other ways out, Ann's side: Back does nothing; "Hang up" on the ongoing notification
     * ends the sesh.
     */
    @Test
    public void backStaysAndHangUpEnds() throws Exception {
        SafetySeshCallActivityNew call = annStarts();
        call.onBackPressed();
        assertFalse(call.isFinishing());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(notifications).getNotification(101);
        assertEquals("Ann' Safety Sesh", ongoing.extras.getString(Notification.EXTRA_TITLE));
        ongoing.actions[0].actionIntent.send();
        assertClosedToHome(call);
        waitFor(() -> "3".equals(value("appgroups/" + gid + "/members/1/isOnline")));
    }

    /**
     * Bob's side: removed from the group while watching, his screen closes to Home with
     * " has been removed" and without the "left" notice.
     */
    @Test
    public void removedWatcherCloses() throws Exception {
        SafetySeshCallActivityNew call = bobWatchesAnn();
        TestHost.db("appgroups/" + gid + "/members/2").removeValue();
        assertClosedToHome(call);
        waitFor(() -> other.got("4", " has been removed"));
        assertFalse(other.got("2", "left"));
    }
}
