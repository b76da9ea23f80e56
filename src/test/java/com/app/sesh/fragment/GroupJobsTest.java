/*
 * Robolectric tests that drive Home's video-group screens and check what they write to the
 * database helpers behind TestHost. Each test starts from setUp, which signs in user 1 and
 * registers users 2 and 3. It then writes a three-member group with a link under each member and
 * starts Home, and from there the test opens the detail or info screen through helper clicks.
 * Assertions read paths synchronously with val and wait for async work with TestHost.idle or
 * idleUntil. Pushes are checked through log lines tagged "PushDelivery". Dialog helpers act on the
 * latest dialog shown, so the click that opens a dialog must come before pickOption or answer.
 */
package com.app.sesh.fragment;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.app.sesh.R;
import com.app.sesh.TestHost;
import com.app.sesh.activity.GroupInforActivity;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.model.HistoryData;
import com.app.sesh.newvideoconf.CallActivityNew;
import com.app.sesh.utils.DateTimeUtils;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.MyDataModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.app.sesh.TestHost.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A video group's detail and history, starting a sesh, group info (rename, make admin,
 * remove, leave, delete, and from a call) and adding participants, all from Home as Ann, admin of
 * "Friends" with Bob and Cat.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /**
     * Group id shared by the appgroups, appusers link, history, groupsession and pokesession paths
     * that the tests write and assert.
     */
    private static final String GID = "3b1f6a2e-friends";
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    /** Home leaves the app's bus, so that the next test's Home alone hears it. */
    @After
    public void closeHome() {
        // Guards the case where setUp threw before Home was started.
        if (controller != null) TestHost.closeHome(controller);
    }

    /**
     * Order matters: permissions and users exist, and the group is written, before Home starts, so
     * Home's list loads with the group already present.
     */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // All four are granted here so camera, microphone and contacts checks pass;
        // refusalsWriteNothing later denies camera and microphone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        TestHost.signIn(1, "15550001", "Ann");
        TestHost.registerUser(2, "15550002", "Bob", "token-bob");
        TestHost.registerUser(3, "15550003", "Cat", "token-cat");
        writeGroup();
        controller = TestHost.startHome();
        home = controller.get();
    }

    /** The group as SelectContactFragment.createGroupOnFB writes it: the group node and each member's link. */
    private static void writeGroup() {
        // Members are keyed by the qbid as a string ("1" to "3"), matching the
        // appgroups/<gid>/members/<qbid> paths the tests assert.
        Map<String, MyDataModel> members = new HashMap<>();
        String[] names = {"Ann", "Bob", "Cat"};
        String[] colors = {"#f24059", "#FF4081", "#00FF99"};
        for (int i = 0; i < 3; i++) {
            MyDataModel m = new MyDataModel();
            m.setName(names[i]);
            m.setQbid(i + 1);
            // Every member starts with "3"; liveSeshOpensTheCallWithoutANewSession sets member 2
            // to "1" to make the group show "Open Sesh".
            m.setIsOnline("3");
            m.setNumber("1555000" + (i + 1));
            m.setColorCode(colors[i]);
            m.setIsRegistered(1L);
            // Ann's token is this device's instance token, while the others get "token-bob" and
            // "token-cat", the same tokens registerUser gave them, so awaitPush can match them.
            m.setToken(i == 0 ? FirebaseInstanceId.getInstance().getToken() : "token-" + names[i].toLowerCase());
            // Only member 1 is admin, which leaveGroup relies on when it expects exactly one other
            // member to be promoted.
            m.setIsAdmin(i == 0);
            members.put(String.valueOf(i + 1), m);
        }
        FirebaseGroup group = new FirebaseGroup();
        group.setCreatedBy("1");
        group.setGroupName("Friends");
        group.setGroupQbid(GID);
        group.setGroupType("video");
        group.setMembers(members);
        group.setDate(System.currentTimeMillis());
        // Starts with no invited members; leavingWithOnlyAnInvitedMemberPromotesNoInvalidAdmin
        // adds one.
        group.setInvitedmembers(new HashMap<>());
        group.setLastModified(System.currentTimeMillis());
        db("appgroups/" + GID).setValue(group);
        for (int i = 1; i <= 3; i++) {
            Map<String, Object> link = new HashMap<>();
            link.put("GroupType", "video");
            // Each link starts with badge 1; detailShowsGroupAndHistoryAndClearsBadge expects
            // opening the detail to reset user 1's badge to 0.
            link.put("badge", 1);
            // The link date is in seconds, while the group's date and lastModified are in
            // milliseconds.
            link.put("date", System.currentTimeMillis() / 1000);
            link.put("gqbid", GID);
            link.put("groupname", "Friends");
            db("appusers/" + i + "/groups/" + GID).updateChildren(link);
        }
    }

    /**
     * Reads the value present right now, with no wait; an absent path gives null, which the
     * removal assertions rely on.
     */
    private static Object val(String path) {
        return db(path).getSnapshotNow().getValue();
    }

    /**
     * The fragment in Home's frag_container is the screen currently shown.
     */
    private Fragment visible() {
        return home.getSupportFragmentManager().findFragmentById(R.id.frag_container);
    }

    /**
     * Waits until the group list has bound a clickable row, then clicks the first ll_click found;
     * only one group exists in these tests, so that row is this group.
     */
    private GroupDetailFragment openDetail() {
        RecyclerView groups = home.findViewById(R.id.recycler_group);
        TestHost.idleUntil(() -> groups.findViewById(R.id.ll_click) != null);
        groups.findViewById(R.id.ll_click).performClick();
        // Idling lets the fragment transaction commit before visible() is read.
        TestHost.idle();
        return (GroupDetailFragment) visible();
    }

    /**
     * Info is reached only through the detail screen, whose img_notification button opens
     * GroupInfo.
     */
    private GroupInfo openInfo() {
        openDetail().getView().findViewById(R.id.img_notification).performClick();
        TestHost.idle();
        return (GroupInfo) visible();
    }

    /** The row of a list whose view `id` shows `text`. */
    private static View row(RecyclerView list, int id, String text) {
        // Only rows currently laid out as children are searched, so the wanted row must be bound
        // on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.contentEquals(((TextView) row.findViewById(id)).getText())) return row;
        }
        // Failing with the missing text makes the test report which row was not found.
        throw new AssertionError("no row " + text);
    }

    private static RecyclerView members(Fragment info) {
        return info.getView().findViewById(R.id.recyclerGroupinfo);
    }

    /**
     * The item is a position in the latest AlertDialog's list; makeMemberAdmin passes 0 and
     * removeMember passes 1.
     */
    private static void pickOption(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        TestHost.idle();
    }

    /**
     * The button is a DialogInterface constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestHost.idle();
    }

    /** Waits for the push to `token` with `text`, as the messaging stand-in logs it. */
    private static void awaitPush(String token, String text) {
        TestHost.idleUntil(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushDelivery")) {
                // The colon after the token keeps one token from matching another that merely
                // starts with it; the text may appear anywhere in the message.
                if (item.msg.startsWith("send to " + token + ":") && item.msg.contains(text)) return true;
            }
            return false;
        });
    }

    /** Whether Home's list, once the looper has run, still holds the group. */
    private static boolean homeLists(String gid) {
        // Idling first lets a deletion reach HomeFragment before its static lookup is queried.
        TestHost.idle();
        return HomeFragment.getGroup(gid) != null;
    }

    /** Today's only history entry of the group, read as the detail screen reads it. */
    private static HistoryData historyEntry() {
        // Waits until any history exists, then reads today's bucket; the count assertion means a
        // test using this must cause exactly one history write today.
        TestHost.idleUntil(() -> val("history/" + GID) != null);
        DataSnapshot day = db("history/" + GID + "/" + DateTimeUtils.getGroupHistoryDate()).getSnapshotNow();
        assertEquals(1, day.getChildrenCount());
        return day.getChildren().iterator().next().getValue(HistoryData.class);
    }

    private static Map<String, Object> sesh(long start, long end, Map<String, Object> members) {
        Map<String, Object> sesh = new HashMap<>();
        // Type "2" marks a session entry, the same type startSeshRingingAChosenMember expects the
        // app to write.
        sesh.put("type", "2");
        sesh.put("startTime", start);
        // An endTime of 0 means the sesh is still running, and such entries are not listed.
        sesh.put("endTime", end);
        // The count of 4 is what the history row shows in history_no_of_msg.
        sesh.put("messagesCount", 4);
        sesh.put("timestamp", start);
        sesh.put("members", members);
        return sesh;
    }

    @Test
    public void detailShowsGroupAndHistoryAndClearsBadge() {
        String day = "history/" + GID + "/" + DateTimeUtils.getGroupHistoryDate() + "/";
        Map<String, Object> created = new HashMap<>();
        // A type "1" entry whose doneBy is the signed-in user's number is shown prefixed with
        // "You"; the message begins with a space, hence the double space asserted below.
        created.put("type", "1");
        created.put("message", " created group \"Friends\"");
        created.put("doneBy", "15550001");
        created.put("timestamp", 1000L);
        db(day + "k1").setValue(created);
        Map<String, Object> in = new HashMap<>();
        // Two members in the sesh give the history_user text "2" and two items in the row's nested
        // user list.
        in.put("1", Collections.singletonMap("1", "1"));
        in.put("2", Collections.singletonMap("2", "2"));
        // Duration 65 × 60000 = 3,900,000 ms, which the row shows as "1hrs 5mins 0sec".
        db(day + "session:2000").setValue(sesh(2000L, 2000L + 65 * 60000L, in));
        db(day + "session:3000").setValue(sesh(3000L, 0L, in)); // still running: not listed

        View detail = openDetail().getView();

        assertEquals("Friends", ((TextView) detail.findViewById(R.id.text_main_title)).getText().toString());
        assertEquals("START SESH", ((TextView) detail.findViewById(R.id.start_sesh_text)).getText().toString());
        RecyclerView history = detail.findViewById(R.id.recycler_history);
        // Two rows: the created entry and the finished sesh.
        assertEquals(2, history.getChildCount());
        assertEquals("You  created group \"Friends\"",
                ((TextView) history.getChildAt(0).findViewById(R.id.showmsg)).getText().toString());
        View seshRow = history.getChildAt(1);
        assertEquals("1hrs 5mins 0sec", ((TextView) seshRow.findViewById(R.id.history_end_time)).getText().toString());
        assertEquals("2", ((TextView) seshRow.findViewById(R.id.history_user)).getText().toString());
        assertEquals("4", ((TextView) seshRow.findViewById(R.id.history_no_of_msg)).getText().toString());
        assertEquals(2, ((RecyclerView) seshRow.findViewById(R.id.recycler_history_users)).getAdapter().getItemCount());
        // The link's badge was 1 when written; opening the detail clears it.
        assertEquals(0L, val("appusers/1/groups/" + GID + "/badge"));

        // Removing the signed-in member from the group makes the detail screen return to Home.
        db("appgroups/" + GID + "/members/1").removeValue(); // an admin removed me: the screen closes
        TestHost.idle();
        assertTrue(visible() instanceof HomeFragment);
    }

    /** A sesh that lasted one minute is listed in the history as "1mins 0sec". */
    @Test
    public void oneMinuteSeshInHistory() {
        // 62000 − 2000 = 60000 ms, exactly one minute; trim drops any spacing around the shown
        // text.
        db("history/" + GID + "/" + DateTimeUtils.getGroupHistoryDate() + "/session:2000")
                .setValue(sesh(2000L, 62000L, Collections.singletonMap("1", Collections.singletonMap("1", "1"))));
        RecyclerView history = openDetail().getView().findViewById(R.id.recycler_history);
        assertEquals("1mins 0sec", ((TextView) history.getChildAt(0).findViewById(R.id.history_end_time)).getText().toString().trim());
    }

    @Test
    public void startSeshRingingAChosenMember() {
        View detail = openDetail().getView();
        // The selection toggle shows the participant list; picking Bob then reveals the start
        // button.
        detail.findViewById(R.id.ll_select_sesh).performClick();
        TestHost.idle();
        row(detail.findViewById(R.id.all_participants), R.id.txt_contact_name, "Bob").findViewById(R.id.lay_main).performClick();
        View start = detail.findViewById(R.id.start_sesh_bottom);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();

        // The call starts asynchronously, so the test waits for the started activity.
        TestHost.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(CallActivityNew.class.getName(), call.getComponent().getClassName());
        assertEquals(GID, call.getStringExtra("dialog_id"));
        String session = (String) val("appgroups/" + GID + "/sessionId");
        assertTrue(session.startsWith("session:"));
        // Only the chosen member (2) has poking disabled, while the unchosen member 3 stays
        // enabled.
        assertEquals(false, val("pokesession/" + GID + "/" + session + "/2/enable"));
        assertEquals(true, val("pokesession/" + GID + "/" + session + "/3/enable"));
        // The starter is recorded as "joined" and the chosen member as "not-joined".
        assertEquals("joined", val("groupsession/" + GID + "/" + session + "/1"));
        assertEquals("not-joined", val("groupsession/" + GID + "/" + session + "/2"));
        assertEquals("2", val("history/" + GID + "/" + DateTimeUtils.getGroupHistoryDate() + "/" + session + "/type"));
        // Both members get the start push, and each push names member 2 as the full ringer.
        for (String token : new String[]{"token-bob", "token-cat"}) {
            awaitPush(token, "call_status=started");
            awaitPush(token, "fullRingerTo=2");
        }
        // Waits for the server log under the tag "ReplacementServer" to record a 200 answer to the
        // manageUserPoke POST.
        TestHost.idleUntil(() -> ShadowLog.getLogsForTag("ReplacementServer").stream()
                .anyMatch(item -> item.msg.startsWith("POST /cloud/manageUserPoke -> 200")));
    }

    @Test
    public void liveSeshOpensTheCallWithoutANewSession() {
        View detail = openDetail().getView();
        // Bob's call screen marks him live.
        db("appgroups/" + GID + "/members/2/isOnline").setValue("1");
        TestHost.idle();
        // A live member turns the start label into "Open Sesh" and hides participant selection.
        assertEquals("Open Sesh", ((TextView) detail.findViewById(R.id.start_sesh_text)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.ll_select_sesh).getVisibility());

        detail.findViewById(R.id.ll_start_sesh).performClick();
        TestHost.idle();
        assertEquals(GID, shadowOf(home).getNextStartedActivity().getStringExtra("dialog_id"));
        // Opening a live sesh writes no session id and no groupsession node.
        assertNull(val("appgroups/" + GID + "/sessionId"));
        assertNull(val("groupsession/" + GID));
    }

    @Test
    public void renameGroup() {
        View info = openInfo().getView();
        // The edit image opens a dialog holding the name field and the Save and Cancel buttons.
        info.findViewById(R.id.imgEditImage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_group_name)).setText("Pals");
        dialog.findViewById(R.id.btnSave).performClick();

        // The push body is matched in the exact wording the app produces.
        awaitPush("token-bob", "body=Ann changed Friends's to Pals");
        awaitPush("token-cat", "body=Ann changed Friends's to Pals");
        assertEquals("Pals", ((TextView) info.findViewById(R.id.txtGroupname)).getText().toString());
        assertEquals("Pals", val("appgroups/" + GID + "/groupName"));
        // The rename reaches each member's link as well as the group node.
        assertEquals("Pals", val("appusers/3/groups/" + GID + "/groupname"));
        assertEquals("changed group name from \"Friends\" to \"Pals\"", historyEntry().getMessage());
    }

    @Test
    public void makeMemberAdmin() {
        GroupInfo info = openInfo();
        // The member list shows names in the number column with a leading "~", so rows are found
        // by that text.
        row(members(info), R.id.txt_contact_number, "~Bob").performClick();
        pickOption(0);

        // The admin flag is written on the member node and shown as the row's admin badge.
        assertEquals(true, val("appgroups/" + GID + "/members/2/isAdmin"));
        assertEquals(View.VISIBLE, row(members(info), R.id.txt_contact_number, "~Bob").findViewById(R.id.tv_admin).getVisibility());
    }

    @Test
    public void removeMember() {
        GroupInfo info = openInfo();
        row(members(info), R.id.txt_contact_number, "~Cat").performClick();
        pickOption(1);

        awaitPush("token-cat", "body=Ann removed you from Friends");
        assertNull(val("appgroups/" + GID + "/members/3"));
        assertNull(val("appusers/3/groups/" + GID));
        // The notification is stored under the removed member's phone number; its key is
        // generated, so the first value is read.
        Map<?, ?> note = (Map<?, ?>) ((Map<?, ?>) val("notifications/15550003")).values().iterator().next();
        assertEquals("3", note.get("type"));
        assertEquals(" removed you from the group ", note.get("message"));
        HistoryData entry = historyEntry();
        assertEquals("removed", entry.getMessage());
        // The history entry lists the removed member's phone number.
        assertEquals(Collections.singletonList("15550003"), entry.getNumbers());
        // Two members remain after the removal.
        assertEquals(2, members(info).getAdapter().getItemCount());
    }

    @Test
    public void leaveGroup() {
        openInfo().getView().findViewById(R.id.ll_leave_group).performClick();
        // Leaving asks for confirmation; only the positive answer goes through.
        answer(DialogInterface.BUTTON_POSITIVE);

        awaitPush("token-bob", "body=Ann left the group Friends");
        awaitPush("token-cat", "body=Ann left the group Friends");
        assertNull(val("appgroups/" + GID + "/members/1"));
        assertNull(val("appusers/1/groups/" + GID));
        // The only admin left, so the first other member became admin.
        assertEquals(1, Arrays.asList(val("appgroups/" + GID + "/members/2/isAdmin"),
                val("appgroups/" + GID + "/members/3/isAdmin")).stream().filter(Boolean.TRUE::equals).count());
        assertEquals("left the group", historyEntry().getMessage());
        assertTrue(visible() instanceof HomeFragment);
        // After leaving, Home's list no longer holds the group.
        assertFalse(homeLists(GID));
    }

    /** The last admin leaves with only an invited (not registered) member left: no one with id 0 becomes admin. */
    @Test
    public void leavingWithOnlyAnInvitedMemberPromotesNoInvalidAdmin() {
        // Leaves Ann as the only member, with invited Eve (qbid 0) as the only other person in the
        // group.
        db("appgroups/" + GID + "/members/2").removeValue();
        db("appgroups/" + GID + "/members/3").removeValue();
        db("appgroups/" + GID + "/invitedmembers/15550005").setValue(contact("Eve", "15550005", 0));
        openInfo().getView().findViewById(R.id.ll_leave_group).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        // Waits for leaving to finish and return to Home.
        TestHost.idleUntil(() -> visible() instanceof HomeFragment);
        assertNull(val("appgroups/" + GID + "/members/1"));
        // No member node keyed "0" is created for the invited contact.
        assertNull(val("appgroups/" + GID + "/members/0"));
    }

    @Test
    public void deleteGroup() {
        openInfo().getView().findViewById(R.id.ll_delete_group).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        // Deletion is confirmed by its toast before the pushes and removals are checked.
        TestHost.idleUntil(() -> "Group deleted Successfully".equals(ShadowToast.getTextOfLatestToast()));
        awaitPush("token-bob", "body=Ann delete the group Friends");
        awaitPush("token-cat", "body=Ann delete the group Friends");
        assertNull(val("appgroups/" + GID));
        // Members' links are removed along with the group node.
        assertNull(val("appusers/2/groups/" + GID));
        Map<?, ?> note = (Map<?, ?>) ((Map<?, ?>) val("notifications/15550002")).values().iterator().next();
        // Deletion notifications carry type "2", while removeMember's carry type "3".
        assertEquals("2", note.get("type"));
        assertEquals(" deleted the group ", note.get("message"));
        TestHost.idle();
        // Idling lets Home's fragment replace the info screen.
        assertTrue(visible() instanceof HomeFragment);
        assertFalse(homeLists(GID));
    }

    /** The group info a live call opens (CallActivityNew.startGroupinfo's intent): leaving closes it with 625. */
    @Test
    public void groupInfoFromACallLeavesWithTheCallsResult() {
        Intent intent = new Intent(home, GroupInforActivity.class);
        Bundle extras = new Bundle();
        // The group is read back from the database, so the intent carries exactly what setUp
        // wrote.
        extras.putSerializable("firebaseGroup", db("appgroups/" + GID).getSnapshotNow().getValue(FirebaseGroup.class));
        // Stored as a Serializable Boolean under the key the activity reads.
        extras.putSerializable("isFromLiveCall", true);
        intent.putExtras(extras);
        GroupInforActivity activity = Robolectric.buildActivity(GroupInforActivity.class, intent).setup().get();
        TestHost.idle();
        // In this activity the group info fragment sits in ly_group_info rather than Home's
        // container.
        Fragment info = activity.getSupportFragmentManager().findFragmentById(R.id.ly_group_info);
        assertEquals("Friends", ((TextView) info.getView().findViewById(R.id.txtGroupname)).getText().toString());
        assertEquals(3, members(info).getAdapter().getItemCount());

        info.getView().findViewById(R.id.ll_delete_group).performClick();
        // During a live call delete shows only a toast and no dialog, so the next answer acts on
        // the leave dialog.
        assertEquals("Live group cannot be deleted", ShadowToast.getTextOfLatestToast());
        info.getView().findViewById(R.id.ll_leave_group).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        awaitPush("token-bob", "body=Ann left the group Friends");
        assertTrue(activity.isFinishing());
        // Leaving from a call finishes the activity with result code 625 and the killEveryThing
        // flag.
        assertEquals(625, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("killEveryThing", false));
        assertNull(val("appgroups/" + GID + "/members/1"));
    }

    /**
     * A qbid of 0 also marks the contact as not registered, which sends it to an SMS invite and
     * invitedmembers, as addParticipants checks.
     */
    private static MyDataModel contact(String name, String number, int qbid) {
        MyDataModel m = new MyDataModel();
        m.setName(name);
        m.setNumber(number);
        m.setQbid(qbid);
        m.setIsRegistered(qbid == 0 ? 0 : 1);
        return m;
    }

    @Test
    public void addParticipants() {
        // Dan becomes user 4, a registered contact who is not yet in the group.
        TestHost.registerUser(4, "15550004", "Dan", "token-dan");
        // The phone's contacts as the contact sync stored them.
        new ContactsDBHelper(home).insertRecord(Arrays.asList(contact("Bob", "15550002", 2),
                contact("Cat", "15550003", 3), contact("Dan", "15550004", 4), contact("Eve", "15550005", 0)));
        openInfo().getView().findViewById(R.id.ll_add_participant).performClick();
        TestHost.idle();
        RecyclerView contacts = visible().getView().findViewById(R.id.recycler_contacts);
        assertEquals(2, contacts.getAdapter().getItemCount()); // members are not offered
        row(contacts, R.id.txt_contact_name, "Dan").findViewById(R.id.lay_main).performClick();
        row(contacts, R.id.txt_contact_name, "Eve").findViewById(R.id.lay_main).performClick();
        // The confirm button sits in Home's toolbar, not in the fragment's view.
        home.findViewById(R.id.textnext).performClick();

        TestHost.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The unregistered contact Eve is invited by SMS to her number.
        assertEquals("smsto:15550005", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("video chat group 'Friends'"));
        awaitPush("token-dan", "body=Ann add you in the group Friends");
        // Numbers come back from the database as Long, hence 4L.
        assertEquals(4L, val("appgroups/" + GID + "/members/4/qbid"));
        assertEquals("Friends", val("appusers/4/groups/" + GID + "/groupname"));
        // Eve is stored under invitedmembers and invited/<number>, keyed by her number.
        assertEquals("Eve", val("appgroups/" + GID + "/invitedmembers/15550005/name"));
        assertEquals(GID, val("invited/15550005/groups/" + GID + "/gqbid"));
        HistoryData entry = historyEntry();
        assertEquals("added", entry.getMessage());
        // One history entry lists both added numbers.
        assertTrue(entry.getNumbers().containsAll(Arrays.asList("15550004", "15550005")));
        TestHost.idle();
        assertTrue(visible() instanceof GroupInfo);
        // Five rows: the three original members plus Dan and the invited Eve.
        assertEquals(5, members(visible()).getAdapter().getItemCount());
    }

    /**
     * More contacts than one page: a chip picked by search from the page not loaded yet can be
     * removed, and scrolling to the end adds that page after the first.
     */
    @Test
    public void addParticipantsFromMoreContactsThanAPage() {
        List<MyDataModel> phone = new ArrayList<>();
        // Builds 600 unregistered contacts, "Pal 000" to "Pal 599", with zero-padded numbers so
        // their order is stable.
        for (int i = 0; i < 600; i++) {
            phone.add(contact(String.format("Pal %03d", i), String.format("1666%07d", i), 0));
        }
        new ContactsDBHelper(home).insertRecord(phone);
        openInfo().getView().findViewById(R.id.ll_add_participant).performClick();
        TestHost.idle();
        RecyclerView contacts = visible().getView().findViewById(R.id.recycler_contacts);
        // Only the first page of 500 is loaded at first.
        assertEquals(500, contacts.getAdapter().getItemCount());

        ((EditText) visible().getView().findViewById(R.id.edit_search)).setText("Pal 599");
        TestHost.idle();
        row(contacts, R.id.txt_contact_name, "Pal 599").findViewById(R.id.lay_main).performClick();
        TestHost.idle();
        RecyclerView chips = visible().getView().findViewById(R.id.recycler_participants);
        // Tapping the only chip removes it; with no chips left, the participants bar is hidden.
        chips.getChildAt(0).findViewById(R.id.lay_main).performClick();
        TestHost.idle();
        assertEquals(View.GONE, visible().getView().findViewById(R.id.lay_participants).getVisibility());

        // Scrolling to the last loaded row loads the remaining 100.
        contacts.scrollToPosition(499);
        TestHost.idle();
        assertEquals(600, contacts.getAdapter().getItemCount());
    }

    /** Camera refused, empty name, "No" to leave and delete, nothing selected: nothing is written. */
    @Test
    public void refusalsWriteNothing() {
        // Camera and microphone are denied so starting a sesh must fail.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        GroupDetailFragment detail = openDetail();
        detail.getView().findViewById(R.id.ll_start_sesh).performClick();
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        // The denial is delivered to the fragment with its own request code; it then opens the
        // app's settings screen and writes no session.
        detail.onRequestPermissionsResult(GroupDetailFragment.REQUEST_ID_MULTIPLE_PERMISSIONS, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        assertNull(val("appgroups/" + GID + "/sessionId"));

        detail.getView().findViewById(R.id.img_notification).performClick();
        TestHost.idle();
        View info = visible().getView();
        info.findViewById(R.id.imgEditImage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_group_name)).setText("");
        dialog.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter group name.", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.btnCancle).performClick();
        info.findViewById(R.id.ll_leave_group).performClick();
        // Answering "No" to both leave and delete must leave the group unchanged.
        answer(DialogInterface.BUTTON_NEGATIVE);
        info.findViewById(R.id.ll_delete_group).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Friends", val("appgroups/" + GID + "/groupName"));
        assertEquals(3, ((Map<?, ?>) val("appgroups/" + GID + "/members")).size());

        info.findViewById(R.id.ll_add_participant).performClick();
        TestHost.idle();
        // Pressing next with no contact selected shows a toast and stays on the add screen.
        home.findViewById(R.id.textnext).performClick();
        assertEquals("Please select at least one contact.", ShadowToast.getTextOfLatestToast());
        assertTrue(visible() instanceof AddParticipantFragment);
        // None of the refusals wrote any history.
        assertNull(val("history/" + GID));
    }
}
