/*
 * Drives CallActivityNew end to end under Robolectric, with a second device living in the same
 * process. Each test first calls group(), which writes the group data, builds the Device for Bob
 * and, when asked, joins him to the media channel. The test then starts the call by one of three
 * entry paths: the detail screen, Home's live row, or a notification's Join. Each path ends in
 * launch, which waits until the conversation fragment has its opponents adapter. Checks read the
 * call's tiles and fragment views, Bob's recorded engine callbacks and channel messages, stored
 * database values, and the PushDelivery log. setUp resets the process-wide StaticValues flags, and
 * tearDown steps the activity down and takes Bob offline so that tests don't leak into each other.
 */
package com.app.sesh.newvideoconf;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.app.sesh.Agora.AgoraMessage;
import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.R;
import com.app.sesh.Service.CallStopServiceOnTaskRemove;
import com.app.sesh.TestHost;
import com.app.sesh.activity.GroupInforActivity;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.fragment.ChatControlsFragment;
import com.app.sesh.fragment.ChatFragment;
import com.app.sesh.fragment.GroupChatStatusFragment;
import com.app.sesh.fragment.HomeFragment;
import com.app.sesh.pojo.DeleteGroupPojo;
import com.app.sesh.utils.CloudFunctionHelper;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.DateTimeUtils;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.JoinCallAction;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.StaticValues;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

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

import static com.app.sesh.TestHost.db;
import static com.app.sesh.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The group video call (sesh) on a group of Ann (this device), Bob (the other member in the call,
 * a second engine and RTM client in this process), Cal (a member not in the call) and Dan
 * (invited, not registered).
 */
@RunWith(RobolectricTestRunner.class)
public class CallActivityNewTest {

    /**
     * Gives each test its own group id, G1710-SESH first, then G1711-SESH, so channels and stored
     * data from earlier tests in the process never collide.
     */
    private static final AtomicInteger GROUPS = new AtomicInteger(10);
    /**
     * Session id shared by group(), the poke entries, and the groupsession and history paths the
     * tests check.
     */
    private static final String SESSION = "S1";

    private Application app;
    private String gid;
    private Device bob;
    /**
     * Set by launch; tearDown and the lifecycle steps in the tests act through it.
     */
    private ActivityController<CallActivityNew> call;
    /** The Home that startFromHome opened, stopped under the call. */
    private ActivityController<HomeActivity> home;

    /** The other member's device: its engine and RTM client, joined as CallActivityNew joins. */
    private static class Device {
        /**
         * Bob's own engine; its event handler records callbacks into rtc.
         */
        final RtcEngine engine;
        /** Engine callbacks seen, as "joined 1701", "audio 1701 true", "video 1701 true". */
        final List<String> rtc = new ArrayList<>();
        /**
         * Copy-on-write, because the channel listener can add from the RTM callback thread while
         * the test thread iterates in got().
         */
        final List<AgoraMessage> messages = new CopyOnWriteArrayList<>();
        final RtmClient rtm;
        final RtmChannel channel;

        /**
         * Sets up Bob the way the call does: live-broadcasting profile, video on, broadcaster
         * role, then an RTM login under the uid and a join of the RTM channel named after the
         * group.
         */
        Device(Context context, String gid, int uid) throws Exception {
            engine = RtcEngine.create(context, "id", new IRtcEngineEventHandler() {
                @Override
                public void onUserJoined(int user, int elapsed) {
                    rtc.add("joined " + user);
                }

                @Override
                public void onUserOffline(int user, int reason) {
                    rtc.add("offline " + user);
                }

                @Override
                public void onUserMuteAudio(int user, boolean muted) {
                    rtc.add("audio " + user + " " + muted);
                }

                @Override
                public void onUserMuteVideo(int user, boolean muted) {
                    rtc.add("video " + user + " " + muted);
                }
            });
            engine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            engine.enableVideo();
            engine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
            rtm = RtmClient.createInstance(context, "id", new RtmClientListener() {
                public void onConnectionStateChanged(int state, int reason) {
                }

                public void onMessageReceived(RtmMessage message, String peerId) {
                }

                public void onTokenExpired() {
                }
            });
            // Logs in with the uid as a string, the same number the engine later joins the media
            // channel with.
            rtm.login("id", String.valueOf(uid), null);
            channel = rtm.createChannel(gid, new RtmChannelListener() {
                public void onMemberCountUpdated(int count) {
                }

                public void onAttributesUpdated(List<RtmChannelAttribute> attributes) {
                }

                public void onMessageReceived(RtmMessage message, RtmChannelMember from) {
                    // Each channel text is parsed back into an AgoraMessage with the app's own
                    // utils.fromString, so got() can match on type and body.
                    messages.add(utils.fromString(message.getText()));
                }

                public void onMemberJoined(RtmChannelMember member) {
                }

                public void onMemberLeft(RtmChannelMember member) {
                }
            });
            // Joins only the RTM channel; the media channel is joined separately, so a test can
            // keep Bob out of the call while he still sees channel messages.
            channel.join(null);
        }

        /** A chat line as the app's sendMessage builds it. */
        void say(String text) {
            AgoraMessage message = new AgoraMessage();
            message.setBody(text);
            // Type "3" is the chat type the chat tests look for on both sides.
            message.setType("3");
            message.setColor("#00AA00");
            message.setUsername("Bob");
            message.setDateSent(System.currentTimeMillis());
            RtmMessage rtmMessage = rtm.createMessage();
            rtmMessage.setText(utils.objToString(message));
            // No result callback: delivery is checked on Ann's side, in her chat lists.
            channel.sendMessage(rtmMessage, null);
        }

        /**
         * Scans every message received so far and returns true at the first one whose type and
         * body both match; before anything arrives it returns false.
         */
        boolean got(String type, String body) {
            for (AgoraMessage message : messages) {
                if (type.equals(message.getType()) && body.equals(message.getBody())) return true;
            }
            return false;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host: camera and microphone granted, a media player that plays the ringer.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // A new process: the call's flags as the app starts.
        StaticValues.asListenerRole = false;
        StaticValues.isLastJoin = false;
        StaticValues.SELF_MUTED = false;
        StaticValues.SELF_PAUSED = false;
        // A fresh group id per test, for example "G1710-SESH" on the first call.
        gid = "G17" + GROUPS.getAndIncrement() + "-SESH";
        // Ann, 1701, is signed in on this device. Bob and Cal are registered with the push tokens
        // that pushed() later matches.
        TestHost.signIn(1701, "15550001701", "Ann");
        TestHost.registerUser(1702, "15550001702", "Bob", "tok-bob");
        TestHost.registerUser(1703, "15550001703", "Cal", "tok-cal");
    }

    @After
    public void tearDown() {
        // Skips an activity a test already destroyed. Otherwise pause runs only if resumed and
        // stop only if started, so no lifecycle step is repeated.
        if (call != null && !call.get().isDestroyed()) {
            Lifecycle.State state = call.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) call.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) call.stop();
            call.destroy();
        }
        if (bob != null) {
            // Takes Bob out of the media channel and logs him out of RTM, so his presence doesn't
            // reach the next test's channels.
            bob.engine.leaveChannel();
            bob.rtm.logout(null);
        }
    }

    /**
     * The group as group creation writes it, live with Bob when bobLive, with the session the
     * start on the detail screen made (sessionId, pokesession); Cal can be poked.
     */
    private void group(boolean bobLive) throws Exception {
        FirebaseGroup group = new FirebaseGroup();
        group.setGroupQbid(gid);
        group.setGroupName("Friends");
        group.setGroupType("video");
        group.setCreatedBy("1701");
        group.setSessionId(SESSION);
        // bobLive sets the group's online flag and Bob's member status together: "1" when live,
        // "3" otherwise.
        group.setIsOnline(bobLive ? "online" : "offline");
        Map<String, MyDataModel> members = new HashMap<>();
        members.put("1701", member(1701, "Ann", "15550001701", "3"));
        members.put("1702", member(1702, "Bob", "15550001702", bobLive ? "1" : "3"));
        members.put("1703", member(1703, "Cal", "15550001703", "3"));
        group.setMembers(members);
        Map<String, MyDataModel> invited = new HashMap<>();
        // Dan is keyed by his phone number with qbid 0; the status page lists him as not
        // registered.
        invited.put("15550001704", member(0, "Dan", "15550001704", "3"));
        group.setInvitedmembers(invited);
        db("appgroups/" + gid).setValue(group);
        // Each member gets a group link on its user record and a poke entry in the session. Only
        // Ann's own entry is disabled, so Cal can be poked.
        for (String qbid : members.keySet()) {
            Map<String, Object> link = new HashMap<>();
            link.put("GroupType", "video");
            link.put("badge", 0);
            link.put("date", 1L);
            link.put("gqbid", gid);
            link.put("groupname", "Friends");
            db("appusers/" + qbid + "/groups/" + gid).setValue(link);
            Map<String, Object> poke = new HashMap<>();
            poke.put("enable", !qbid.equals("1701"));
            poke.put("countDownTime", 30);
            poke.put("qbid", Integer.parseInt(qbid));
            db("pokesession/" + gid + "/" + SESSION + "/" + qbid).setValue(poke);
        }
        // Bob's device is built in both cases so his RTM channel collects messages; he joins the
        // media channel only when live.
        bob = new Device(app, gid, 1702);
        if (bobLive) {
            bob.engine.joinChannel(null, gid, "", 1702);
        }
        // Lets the writes and Bob's joins settle before a test starts the call.
        TestHost.idle();
    }

    private static MyDataModel member(int qbid, String name, String number, String online) {
        MyDataModel member = new MyDataModel();
        member.setQbid(qbid);
        member.setName(name);
        member.setNumber(number);
        member.setIsOnline(online);
        member.setColorCode("#FF0000");
        return member;
    }

    /** Started as the detail screen's start does: a participant, CallActivityNew.start. */
    private CallActivityNew startFromDetail() {
        // A plain Activity plays the detail screen; start only records the intent, which launch
        // then builds.
        Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
        CallActivityNew.start(detail, gid);
        return launch(shadowOf(detail).getNextStartedActivity());
    }

    /** Started from the group's live row on Home: a watcher. */
    private CallActivityNew startFromHome() {
        // Kept in the field so a test can bring Home back after the call finishes.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        RecyclerView list = home.get().findViewById(R.id.recycler_group);
        // The group's row appears only once Home has loaded its groups, so the lookup is retried
        // until then.
        idleUntil(() -> homeRow(list) != null);
        homeRow(list).findViewById(R.id.ll_click).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // Home is paused and stopped before the call starts, as it would be with the call on top.
        home.pause().stop();
        return launch(intent);
    }

    /** Started by the "Join" of a call notification (JoinCallAction), Home on top. */
    private CallActivityNew startFromNotification() {
        // The running task reports Home as its top activity. The receiver has no activity of its
        // own, so the intent it starts is taken from the application.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, HomeActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // The extras a call notification's Join carries: the group id, and notification id 17.
        new JoinCallAction().onReceive(app, new Intent().putExtra("dialog_id", gid).putExtra("notificationid", 17));
        return launch(shadowOf(app).getNextStartedActivity());
    }

    /** Home's row of the group "Friends", or null. */
    private static View homeRow(RecyclerView list) {
        // Measures and lays the list out at a fixed 1080x1920, so it has bound child rows to scan;
        // without this getChildCount stays 0 in the test.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txt_group_name);
            // contentEquals compares the row's text whatever CharSequence type it is.
            if (name != null && "Friends".contentEquals(name.getText())) return list.getChildAt(i);
        }
        return null;
    }

    private CallActivityNew launch(Intent intent) {
        // Every entry path must pass the group id as dialog_id; setup then runs the activity
        // through create, start and resume.
        assertEquals(gid, intent.getStringExtra("dialog_id"));
        call = Robolectric.buildActivity(CallActivityNew.class, intent).setup();
        // Waits for the conversation fragment in the container and for its opponents adapter,
        // which tiles() and tile() read.
        idleUntil(() -> fragment() != null && fragment().opponentsAdapter != null);
        return call.get();
    }

    private BaseConversationFragmentNew fragment() {
        return (BaseConversationFragmentNew) call.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Returns the first attached fragment of the given type and fails the test when none is
     * attached.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : call.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private <T extends View> T view(Class<? extends Fragment> page, int id) {
        return page(page).getView().findViewById(id);
    }

    /**
     * Returns the list so calls can be chained, as in layout(pending).getChildAt(0).
     */
    private static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Sorted, so the checks don't depend on the order of the tiles.
     */
    private List<String> tiles() {
        List<String> ids = new ArrayList<>();
        for (AgoraUser user : fragment().opponentsAdapter.getOpponents()) ids.add(user.getId());
        Collections.sort(ids);
        return ids;
    }

    /**
     * Returns null when no tile has the id.
     */
    private AgoraUser tile(String id) {
        for (AgoraUser user : fragment().opponentsAdapter.getOpponents()) {
            if (user.getId().equals(id)) return user;
        }
        return null;
    }

    /** Robolectric's clock moves on; what fell due meanwhile runs. */
    private static void passSeconds(long seconds) {
        // idleFor moves the main looper's clock on, so timers such as the 60-second wait fire
        // inside the test.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Object value(String path) {
        // Reads the value now stored at the path; null when nothing is there.
        return db(path).getSnapshotNow().getValue();
    }

    /** Whether the back end sent a push with the status to the token (other devices' pushes are logged). */
    private static boolean pushed(String token, String status) {
        // The token must directly follow "send to " and be followed by a colon; the status may
        // appear anywhere after that.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushDelivery")) {
            if (item.msg.startsWith("send to " + token + ":") && item.msg.contains("call_status=" + status)) return true;
        }
        return false;
    }

    /**
     * Shared close checks: the activity is finishing, chat_login is stored as "false", the
     * task-removal service is stopped, and Home is started next only when toHome.
     */
    private void assertClosed(boolean toHome) {
        assertTrue(call.get().isFinishing());
        assertEquals("false", CommonUtil.getSharedPref(app).getString("chat_login", ""));
        assertEquals(CallStopServiceOnTaskRemove.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent next = shadowOf(call.get()).getNextStartedActivity();
        // A null next intent means nothing was started, which counts as not going to Home.
        assertEquals(toHome, next != null && next.getComponent().getClassName().equals(HomeActivity.class.getName()));
    }

    /** A participant joins Bob's sesh: RTM, channel, presence, session, tiles. */
    @Test
    public void joinsTheSeshWithTheOtherMember() throws Exception {
        group(true);
        CallActivityNew activity = startFromDetail();
        // The join counts as complete when both tiles show, Bob's engine has seen 1701 join, and
        // his channel has the type-"0" "Sesh Started" line.
        idleUntil(() -> tiles().size() == 2 && bob.rtc.contains("joined 1701") && bob.got("0", "Sesh Started"));

        assertEquals(Arrays.asList("1701", "1702"), tiles());
        assertEquals("true", CommonUtil.getSharedPref(app).getString("chat_login", ""));
        // "1" is the live status that group() also gives Bob when he is in the call.
        assertEquals("1", value("appgroups/" + gid + "/members/1701/isOnline"));
        assertEquals("joined", value("groupsession/" + gid + "/" + SESSION + "/1701"));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_waiting).getVisibility());
        // The ongoing call notification has id 101 and carries the group's name as its title.
        Notification ongoing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals("Friends", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(CallStopServiceOnTaskRemove.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A participant who started it sends no "joined" push.
        assertFalse(pushed("tok-bob", "joined"));
    }

    /** Alone, the waiting screen rings for 60 s; Bob joining ends the wait, not the call. */
    @Test
    public void aloneTheCallerWaitsWithTheRingerUntilSomeoneJoins() throws Exception {
        group(false);
        CallActivityNew activity = startFromDetail();
        // With Bob offline, the waiting overlay shows and the ringer plays right after the start.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_waiting).getVisibility());
        assertTrue(fragment().ringerSound.isPlaying());
        passSeconds(20);
        // After 20 of the 60 seconds the countdown reads at most 40; "at most" tolerates a tick
        // landing early.
        assertTrue(Integer.parseInt(((TextView) activity.findViewById(R.id.timerCount)).getText().toString()) <= 40);

        // Bob comes online the way the app records it, then joins the media channel; his tile
        // arriving is what ends the wait.
        db("appgroups/" + gid + "/members/1702/isOnline").setValue("1");
        bob.engine.joinChannel(null, gid, "", 1702);
        idleUntil(() -> tiles().size() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_waiting).getVisibility());
        // The ringer is released to null, not just paused.
        assertNull(fragment().ringerSound);
        // 45 more seconds takes the clock to 20+45=65, past the first 60-second deadline, so a
        // timer still running would have closed the call.
        passSeconds(45);
        assertFalse(activity.isFinishing());
    }

    /**
     * By touch on a phone's screen: chat from the controls page and, past its Mic (Bob
     * hears Ann muted), from the chat page reaches Bob; Bob's lines show on both. The Mic/Join
     * buttons beside the chat page's send take their own taps.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void chatsWithTheOtherMember() throws Exception {
        group(true);
        CallActivityNew activity = startFromDetail();
        // TestHost.tap sends touch events, so each tap must land on the visible view at the
        // configured phone size.
        TestHost.tap(activity, view(ChatControlsFragment.class, R.id.iv_chat));
        // Nothing typed: refused.
        TestHost.tap(activity, view(ChatControlsFragment.class, R.id.iv_send));
        // The refusal shows only as this toast; the empty line is checked again on Bob's side
        // below.
        assertEquals("enter message", ShadowToast.getTextOfLatestToast());
        EditText line = view(ChatControlsFragment.class, R.id.et_message);
        line.setText("hi Bob");
        TestHost.tap(activity, view(ChatControlsFragment.class, R.id.iv_send));
        // Muting after sending the line: Bob's engine must report Ann's audio as muted.
        TestHost.tap(activity, view(ChatControlsFragment.class, R.id.toggle_mic));
        idleUntil(() -> bob.rtc.contains("audio 1701 true"));
        // "All messages" moves the overlay to the chat page; a frame drawn a second on shows it there.
        TestHost.tap(activity, view(ChatControlsFragment.class, R.id.ll_moveToChat));
        passSeconds(1);
        TestHost.draw(activity);
        EditText chatLine = view(ChatFragment.class, R.id.edit_message);
        TestHost.tap(activity, chatLine);
        // The tap must give the chat page's field focus, which shows the overlay is not covering
        // it.
        assertTrue(chatLine.hasFocus());
        chatLine.setText("are you there?");
        TestHost.tap(activity, view(ChatFragment.class, R.id.send));
        idleUntil(() -> bob.got("3", "hi Bob") && bob.got("3", "are you there?"));
        // The last message Bob received carries Ann's colour #FF0000, the colour group() gives
        // every member.
        assertEquals("#FF0000", bob.messages.get(bob.messages.size() - 1).getColor());
        // The empty line was not sent.
        assertFalse(bob.got("3", ""));

        // Bob's reply must show as a visible row on both lists, while Ann's own lines show under
        // the name "You".
        bob.say("hello Ann");
        RecyclerView main = view(ChatControlsFragment.class, R.id.recycler_chat_main);
        RecyclerView chat = view(ChatFragment.class, R.id.recycler_chat);
        idleUntil(() -> shows(main, "Bob", "hello Ann") && shows(chat, "Bob", "hello Ann"));
        assertTrue(shows(main, "You", "hi Bob"));
        assertTrue(shows(chat, "You", "are you there?"));

        // Each toggle next to the chat page's send is tapped once and must flip its checked state,
        // showing the tap reached that button.
        ViewGroup buttons = activity.findViewById(R.id.element_set_video_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            ToggleButton button = (ToggleButton) buttons.getChildAt(i);
            boolean checked = button.isChecked();
            TestHost.tap(activity, button);
            assertEquals(!checked, button.isChecked());
        }
    }

    /**
     * A row matches only when both its message and the message's parent are visible and the name
     * and text match exactly; the list is laid out again first.
     */
    private static boolean shows(RecyclerView list, String name, String message) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView rowName = row.findViewById(R.id.tv_name);
            TextView rowMessage = row.findViewById(R.id.tv_message);
            if (rowMessage.getVisibility() == View.VISIBLE && ((View) rowMessage.getParent()).getVisibility() == View.VISIBLE
                    && name.contentEquals(rowName.getText()) && message.contentEquals(rowMessage.getText())) {
                return true;
            }
        }
        return false;
    }

    /** Bob's chat line stays on the call's overlay while Ann's "joined" row after it fades away. */
    @Test
    public void aChatLineOutlastsAJoinRow() throws Exception {
        group(true);
        startFromHome();
        RecyclerView main = view(ChatControlsFragment.class, R.id.recycler_chat_main);
        // Started from Home, Ann sends "watching" (type "4") before Bob speaks.
        idleUntil(() -> bob.got("4", "watching"));
        layout(main);
        // Three seconds pass before Bob's line, so his row is newer than anything shown at the
        // start.
        passSeconds(3);
        bob.say("hello Ann");
        idleUntil(() -> shows(main, "Bob", "hello Ann"));
        view(ChatControlsFragment.class, R.id.btn_join).performClick();
        // After the join the main list holds two rows: Bob's line and Ann's "joined" row.
        idleUntil(() -> bob.got("1", "joined") && layout(main).getChildCount() == 2);
        // Two seconds on, the join row has gone while Bob's line must still be visible.
        passSeconds(2);
        assertTrue(shows(main, "Bob", "hello Ann"));
    }

    /** Mic, pause, hang up (to watcher, then out) reach the engine, Bob and the database. */
    @Test
    public void callControls() throws Exception {
        group(true);
        CallActivityNew activity = startFromDetail();
        idleUntil(() -> bob.rtc.contains("joined 1701"));

        // The mic toggle mutes Ann: Bob's engine reports it, Ann's own tile reads "2" in that
        // field, and the shared SELF_MUTED flag is set.
        view(ChatControlsFragment.class, R.id.toggle_mic).performClick();
        idleUntil(() -> bob.rtc.contains("audio 1701 true"));
        assertEquals("2", tile("1701").getWebsite());
        assertTrue(StaticValues.SELF_MUTED);

        // Pause is reached through the menu's popup and gets the same checks on the video side,
        // the tile and SELF_PAUSED.
        view(ChatControlsFragment.class, R.id.img_ham).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.text_pause).performClick();
        idleUntil(() -> bob.rtc.contains("video 1701 true"));
        assertEquals("2", tile("1701").getTwitterId());
        assertTrue(StaticValues.SELF_PAUSED);

        // Hang up with Bob still there: Ann becomes a watcher.
        view(ChatControlsFragment.class, R.id.button_hangup_call).performClick();
        // With Bob still there, the first hang up only leaves the media channel. Bob sees 1701 go
        // offline and a "watching" line, Ann's status becomes "2", Join shows again, and only
        // Bob's tile remains.
        idleUntil(() -> bob.rtc.contains("offline 1701") && bob.got("4", "watching"));
        assertEquals("2", value("appgroups/" + gid + "/members/1701/isOnline"));
        assertEquals(View.VISIBLE, view(ChatControlsFragment.class, R.id.btn_join).getVisibility());
        assertEquals(Arrays.asList("1702"), tiles());
        assertFalse(activity.isFinishing());

        // Hang up as a watcher: out of the call.
        view(ChatControlsFragment.class, R.id.button_hangup_call).performClick();
        // The second hang up sends "left" (type "2"), stores status "3" and closes the call to
        // Home.
        idleUntil(() -> bob.got("2", "left"));
        assertEquals("3", value("appgroups/" + gid + "/members/1701/isOnline"));
        assertClosed(true);
    }

    /** From Home's live row Ann watches (joined push), then joins with btn_join. */
    @Test
    public void watchesFromHomeThenJoins() throws Exception {
        group(true);
        startFromHome();
        // From Home's row Ann starts as a watcher: status "2", only Bob's tile, no media join, and
        // a "joined" push to Bob's token.
        idleUntil(() -> bob.got("4", "watching") && pushed("tok-bob", "joined"));
        assertEquals("2", value("appgroups/" + gid + "/members/1701/isOnline"));
        assertEquals(Arrays.asList("1702"), tiles());
        assertFalse(bob.rtc.contains("joined 1701"));
        View join = view(ChatControlsFragment.class, R.id.btn_join);
        assertEquals(View.VISIBLE, join.getVisibility());

        // Join promotes her: a media join and a "joined" line, status "1", both tiles, Join hidden
        // and the mic shown.
        join.performClick();
        idleUntil(() -> bob.rtc.contains("joined 1701") && bob.got("1", "joined"));
        assertEquals("1", value("appgroups/" + gid + "/members/1701/isOnline"));
        assertEquals(Arrays.asList("1701", "1702"), tiles());
        assertEquals(View.GONE, join.getVisibility());
        assertEquals(View.VISIBLE, view(ChatControlsFragment.class, R.id.toggle_mic).getVisibility());
    }

    /** From a notification: a watcher who sends the joined push, then joins by itself after 2 s. */
    @Test
    public void joinsFromANotificationAfterTwoSeconds() throws Exception {
        group(true);
        startFromNotification();
        // Waits for the push and Bob's tile; two seconds later the call joins by itself and never
        // sends "watching".
        idleUntil(() -> pushed("tok-bob", "joined") && tiles().contains("1702"));
        passSeconds(2);
        idleUntil(() -> bob.rtc.contains("joined 1701") && bob.got("1", "joined"));
        assertEquals("1", value("appgroups/" + gid + "/members/1701/isOnline"));
        assertEquals(Arrays.asList("1701", "1702"), tiles());
        assertFalse(bob.got("4", "watching"));
    }

    /** Live, watching, pending and not registered; poke Cal, invite Dan by SMS. */
    @Test
    public void participantsPokeAndInvite() throws Exception {
        group(true);
        // Eve is added as a member with status "2". The page then holds two live (Ann and Bob),
        // one watching (Eve), one pending (Cal) and one not registered (Dan).
        TestHost.registerUser(1705, "15550001705", "Eve", "tok-eve");
        db("appgroups/" + gid + "/members/1705").setValue(member(1705, "Eve", "15550001705", "2"));
        CallActivityNew activity = startFromDetail();
        RecyclerView live = view(GroupChatStatusFragment.class, R.id.recycler_live);
        RecyclerView watching = view(GroupChatStatusFragment.class, R.id.recycler_watching);
        RecyclerView pending = view(GroupChatStatusFragment.class, R.id.recycler_pending);
        RecyclerView invited = view(GroupChatStatusFragment.class, R.id.recycler_not_registered);
        // Waits until Ann's own join brings the live list to two and the pending adapter exists.
        idleUntil(() -> live.getAdapter() != null && live.getAdapter().getItemCount() == 2
                && pending.getAdapter() != null);
        assertEquals(1, watching.getAdapter().getItemCount());
        assertEquals(1, pending.getAdapter().getItemCount());
        assertEquals(1, invited.getAdapter().getItemCount());

        // Poking hides the button at once; the push to Cal's token and the disabling of his poke
        // entry follow later.
        View poke = layout(pending).getChildAt(0).findViewById(R.id.iv_invite);
        assertEquals(View.VISIBLE, poke.getVisibility());
        poke.performClick();
        assertEquals(View.GONE, poke.getVisibility());
        idleUntil(() -> pushed("tok-cal", "poke")
                && Boolean.FALSE.equals(value("pokesession/" + gid + "/" + SESSION + "/1703/enable")));

        // Inviting Dan opens an SMS composer to his number, with a body naming the group in
        // quotes.
        layout(invited).getChildAt(0).findViewById(R.id.iv_invite).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:15550001704", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("'Friends'"));
    }

    /** The group status page lists Cal under pending although the session has no poke data. */
    @Test
    public void pendingMembersListWithoutPokes() throws Exception {
        group(true);
        // Removes every poke entry of the group, so the pending section must come from membership
        // alone.
        db("pokesession/" + gid).removeValue();
        startFromDetail();
        RecyclerView live = view(GroupChatStatusFragment.class, R.id.recycler_live);
        RecyclerView pending = view(GroupChatStatusFragment.class, R.id.recycler_pending);
        idleUntil(() -> live.getAdapter() != null && live.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, view(GroupChatStatusFragment.class, R.id.ll_pending).getVisibility());
        assertEquals(1, pending.getAdapter().getItemCount());
    }

    /** Group info from the call; leaving the group there closes the call. */
    @Test
    public void leavingTheGroupFromGroupInfoClosesTheCall() throws Exception {
        group(true);
        CallActivityNew activity = startFromDetail();
        idleUntil(() -> bob.rtc.contains("joined 1701"));
        // Group management from the popup, then leave in its dialog, starts GroupInforActivity
        // flagged isFromLiveCall.
        view(ChatControlsFragment.class, R.id.img_ham).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.text_group_management).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog_leave).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupInforActivity.class.getName(), info.getComponent().getClassName());
        assertTrue(info.getBooleanExtra("isFromLiveCall", false));
        // The call is stopped while group info is in front, as it would be underneath it.
        call.pause().stop();

        ActivityController<GroupInforActivity> groupInfo = Robolectric.buildActivity(GroupInforActivity.class, info).setup();
        TestHost.idle();
        // Leaving is confirmed with the alert's positive button, which must remove Ann's link to
        // the group.
        groupInfo.get().findViewById(R.id.ll_leave_group).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> groupInfo.get().isFinishing());
        assertNull(value("appusers/1701/groups/" + gid + "/gqbid"));
        // Delivers group info's result back to the call, which then closes to Home.
        shadowOf(activity).receiveResult(info, shadowOf(groupInfo.get()).getResultCode(), shadowOf(groupInfo.get()).getResultIntent());
        assertClosed(true);
        // closing writes no status for the member who left
        assertNull(value("appgroups/" + gid + "/members/1701"));
    }

    /** Alone, the 60 s wait ends the sesh and the others get the "missed" push. */
    @Test
    public void aloneAfterSixtySecondsTheSeshEndsAsMissed() throws Exception {
        group(false);
        CallActivityNew activity = startFromDetail();
        // 61 seconds passes the 60-second wait. The sesh ends with a history endTime, badge 1 for
        // Bob and 0 for Ann, and Ann's status at "3".
        passSeconds(61);
        idleUntil(activity::isFinishing);
        assertNotNull(value("history/" + gid + "/" + DateTimeUtils.getGroupHistoryDate() + "/" + SESSION + "/endTime"));
        assertEquals(1L, value("appusers/1702/groups/" + gid + "/badge"));
        assertEquals(0L, value("appusers/1701/groups/" + gid + "/badge"));
        assertEquals("3", value("appgroups/" + gid + "/members/1701/isOnline"));
        assertClosed(true);
        // The missed pushes are awaited only after the finished activity is paused and stopped.
        call.pause().stop();
        idleUntil(() -> pushed("tok-bob", "missed") && pushed("tok-cal", "missed"));
    }

    /** Leaving the screen while alone sends no "missed"; the end of the wait still does. */
    @Test
    public void aloneInTheBackgroundTheWaitStillEndsAsMissed() throws Exception {
        group(false);
        CallActivityNew activity = startFromDetail();
        call.pause().stop();
        // Stopping the screen while alone must not log the closing-notification line; only the
        // expired wait sends "missed".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaseConversationFragmentNew")) {
            assertFalse(item.msg.startsWith("closeCall: sending notification"));
        }
        passSeconds(61);
        idleUntil(activity::isFinishing);
        // The activity is destroyed before the wait, and the missed pushes must still go out.
        call.destroy();
        idleUntil(() -> pushed("tok-bob", "missed") && pushed("tok-cal", "missed"));
    }

    /** "Hang up" in the ongoing notification ends the sesh. */
    @Test
    public void hangUpFromTheNotificationEndsTheSesh() throws Exception {
        group(true);
        startFromDetail();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fires the first action of the ongoing notification, as a tap on it would.
        shadowOf(notifications).getNotification(101).actions[0].actionIntent.send();
        idleUntil(() -> call.get().isFinishing() && bob.rtc.contains("offline 1701"));
        assertEquals("3", value("appgroups/" + gid + "/members/1701/isOnline"));
        assertNotNull(value("history/" + gid + "/" + DateTimeUtils.getGroupHistoryDate() + "/" + SESSION + "/endTime"));
        // The ongoing notification is removed as well.
        assertNull(shadowOf(notifications).getNotification(101));
        assertClosed(true);
        // the finished screen stops and is destroyed without closing the sesh again
        call.pause().stop().destroy();
        TestHost.idle();
        // Bob's badge is still 1, so stopping and destroying the activity did not count the sesh a
        // second time.
        assertEquals(1L, value("appusers/1702/groups/" + gid + "/badge"));
    }

    /** A minute in the background ends the sesh, without opening Home. */
    @Test
    public void aMinuteInTheBackgroundEndsTheSesh() throws Exception {
        group(true);
        startFromDetail();
        idleUntil(() -> bob.rtc.contains("joined 1701"));
        call.pause().stop();
        // 59 seconds in the background keeps the call; 2 more, 61 in all, crosses the minute and
        // closes it without starting Home.
        passSeconds(59);
        assertFalse(call.get().isFinishing());
        passSeconds(2);
        idleUntil(() -> call.get().isFinishing());
        assertEquals("3", value("appgroups/" + gid + "/members/1701/isOnline"));
        assertClosed(false);
    }

    /** The group deleted during the sesh closes it, back to the Home that started it, without the group. */
    @Test
    public void aDeletedGroupClosesTheSesh() throws Exception {
        group(true);
        startFromHome();
        // Waits until Ann is stored as watching before the group is deleted.
        idleUntil(() -> "2".equals(value("appgroups/" + gid + "/members/1701/isOnline")));
        // Bob deletes the group through the back end
        DeleteGroupPojo delete = new DeleteGroupPojo();
        delete.setGroupId(gid);
        delete.setRequesterId("1702");
        // The back-end delete runs on a separate thread and is awaited with get().
        Executors.newSingleThreadExecutor().submit(() -> CloudFunctionHelper.getRetrofitInstance().deleteGroup(delete).execute()).get();
        idleUntil(() -> call.get().isFinishing());
        // The group's record must be gone.
        assertNull(value("appgroups/" + gid + "/groupQbid"));
        assertClosed(true);
        // The task's Home, under the call, resumes as the call finishes.
        call.pause();
        // restart and then resume bring Home back in front before the call is stopped and
        // destroyed.
        home.restart().resume();
        call.stop().destroy();
        TestHost.idle();
        // Home must no longer hold the group, neither in its lookup nor as a row in its list.
        assertNull(HomeFragment.getGroup(gid));
        assertNull(homeRow(home.get().findViewById(R.id.recycler_group)));
        TestHost.closeHome(home);
    }
}
