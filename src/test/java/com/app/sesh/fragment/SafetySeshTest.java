/*
 * Robolectric tests drive HomeActivity through the Safety Sesh screens (own and others' detail,
 * group info, the contacts and dependants lists in Settings) against TestHost's database. setUp
 * seeds two broadcast groups: g1, created by the signed-in user 1 (Ann) with Bob and Cy, and g4,
 * created by Dan with Ann and Cy. Each test clicks views, lets the main looper run with
 * TestHost.idle or idleUntil, then reads database paths through val and checks the writes,
 * notifications, history entries, PushDelivery log lines and started intents. The helpers share
 * the controller and home fields and read the static HomeFragment.mGroupList, so openHome must run
 * before indexOf or row.
 */
package com.app.sesh.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.app.sesh.R;
import com.app.sesh.TestHost;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.newvideoconf.SafetySeshCallActivityNew;
import com.app.sesh.utils.DateTimeUtils;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.GroupHistoryUtils;
import com.app.sesh.utils.MyDataModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SafetySeshTest {

    /**
     * Stays null until openHome runs, which is why closeHome checks it before tearing anything
     * down.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    /** Home leaves the app's bus, so that the next test's Home alone hears it. */
    @After
    public void closeHome() {
        if (controller != null) TestHost.closeHome(controller);
    }

    @Before
    public void setUp() {
        // Ann (qbid 1) is the signed-in user; the others get tokens "tok" plus their qbid, which
        // matches the token safetySesh writes, so pushesTo("tok2") finds Bob's pushes.
        TestHost.signIn(1, "15550001", "Ann");
        TestHost.registerUser(2, "15550002", "Bob", "tok2");
        TestHost.registerUser(3, "15550003", "Cy", "tok3");
        TestHost.registerUser(4, "15550004", "Dan", "tok4");
        // g1 is Ann's own Safety Sesh with Bob and Cy as contacts; g4 is Dan's, where Ann and Cy
        // are contacts, so Ann sees both groups from opposite roles.
        safetySesh("g1", 1, "15550001", "Ann", 2, "15550002", "Bob", 3, "15550003", "Cy");
        safetySesh("g4", 4, "15550004", "Dan", 1, "15550001", "Ann", 3, "15550003", "Cy");
        // Granting these up front lets opening one's own detail start the broadcast with no
        // permission prompt; detailRefusals denies CAMERA again for its own case.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /**
     * A Safety Sesh as SelectContactFragment writes it (the group node, each member's entry), from
     * (qbid, number, name) triples: the creator, its admin, first, then the contacts.
     */
    private static void safetySesh(String gid, Object... m) {
        // Members are keyed by their qbid as a string, because the key becomes a database path
        // segment.
        Map<String, MyDataModel> members = new HashMap<>();
        // m is read in steps of three: m[i] is the Integer qbid, m[i+1] the number, m[i+2] the
        // name; for g1 the steps are i=0 Ann, i=3 Bob, i=6 Cy.
        for (int i = 0; i < m.length; i += 3) {
            MyDataModel member = new MyDataModel();
            member.setName((String) m[i + 2]);
            member.setQbid((Integer) m[i]);
            member.setIsOnline("3");
            member.setNumber((String) m[i + 1]);
            // Only the first triple (i == 0), the creator, gets the other colour and admin flag.
            member.setColorCode(i == 0 ? "#f24059" : "#FF4081");
            member.setIsRegistered(1);
            member.setToken("tok" + m[i]);
            member.setIsAdmin(i == 0);
            members.put(String.valueOf(m[i]), member);
        }
        FirebaseGroup group = new FirebaseGroup();
        // The creator is the first qbid, and the group name is the creator's number m[1], e.g.
        // "15550001" for g1.
        group.setCreatedBy(String.valueOf(m[0]));
        group.setGroupName((String) m[1]);
        group.setGroupQbid(gid);
        group.setGroupType("broadcast");
        group.setMembers(members);
        group.setDate(System.currentTimeMillis());
        group.setInvitedmembers(new HashMap<>());
        group.setLastModified(System.currentTimeMillis());
        // setValue replaces the whole group node, so reseeding a gid drops anything written there
        // before.
        db("appgroups/" + gid).setValue(group);
        for (String qbid : members.keySet()) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("GroupType", "broadcast");
            entry.put("badge", 1);
            // The member entry's date is in seconds, while the group's date and lastModified are
            // in milliseconds.
            entry.put("date", System.currentTimeMillis() / 1000);
            entry.put("gqbid", gid);
            entry.put("groupname", m[1]);
            // updateChildren merges into each member's link, the creator's included, so every
            // member starts with badge 1; safetySeshDetail then expects 0 for the opener and 2 for
            // the creator after a leave.
            db("appusers/" + qbid + "/groups/" + gid).updateChildren(entry);
        }
    }

    private Fragment top() {
        // Tests check the type of this fragment after each navigation to know which screen is
        // showing.
        return home.getSupportFragmentManager().findFragmentById(R.id.frag_container);
    }

    /** Home, once every Safety Sesh of this user is on its list. */
    private void openHome() {
        controller = TestHost.startHome();
        home = controller.get();
        // Rows are found by index in mGroupList, so both seeded groups must be loaded before any
        // lookup.
        TestHost.idleUntil(() -> indexOf("g1") >= 0 && indexOf("g4") >= 0);
    }

    private void openSafetyRow(String gid) {
        // Home opens only once per test; later calls, e.g. after back presses, reuse it.
        if (home == null) openHome();
        RecyclerView list = home.findViewById(R.id.recycler_group);
        // Scrolling first lets the RecyclerView bind a holder at that position, which row then
        // waits for.
        list.scrollToPosition(indexOf(gid));
        row(list, indexOf(gid)).findViewById(R.id.ll_item).performClick();
        TestHost.idle();
    }

    /** Settings, from Home's gear. */
    private void openSettings() {
        // A new Home starts on each call, replacing controller and home, so a test opens Settings
        // before anything else.
        openHome();
        home.findViewById(R.id.imgback).performClick();
        TestHost.idle();
    }

    private static int indexOf(String gid) {
        // Linear scan of Home's static list; -1 means the group is gone, which tests use to check
        // that a leave or delete reached Home.
        for (int i = 0; i < HomeFragment.mGroupList.size(); i++) {
            if (gid.equals(HomeFragment.mGroupList.get(i).getGroupQbid())) return i;
        }
        return -1;
    }

    /** Presses the positive button of the confirmation on screen. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the dialog's handler finish its database writes before the
        // test reads them.
        TestHost.idle();
    }

    private static Object val(String path) {
        // A synchronous snapshot read; null means the path is absent, which is how deletions are
        // asserted.
        return db(path).getSnapshotNow().getValue();
    }

    private static View row(RecyclerView list, int position) {
        // Waits until the position is laid out and bound, since findViewHolderForAdapterPosition
        // returns null before that.
        TestHost.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The creator opens their Safety Sesh from Home: the broadcast starts at once (session,
     * groupsession, the call screen); a long press deletes a history entry. A contact opens
     * someone else's Safety Sesh and leaves it from the menu.
     */
    @Test
    public void safetySeshDetail() {
        // History is grouped by this day string, the same helper the app uses, so seeded and
        // app-written entries land in one day node.
        String day = DateTimeUtils.getGroupHistoryDate();
        Map<String, Object> sesh = new HashMap<>();
        // Seeds one finished session, 60 s long (1000 to 61000 ms); the "members/1/1" key writes a
        // nested path through updateChildren.
        sesh.put("type", "2");
        sesh.put("startTime", 1000L);
        sesh.put("endTime", 61000L);
        sesh.put("messagesCount", 3);
        sesh.put("timestamp", 1000L);
        sesh.put("members/1/1", "1");
        db("history/g1/" + day + "/session:1000").updateChildren(sesh);
        // A second entry for the same day, a leave by Dan's number, gives the history list the two
        // rows waited for below.
        GroupHistoryUtils.updateHistoryOnLeftFromGroup("left the group", "g1",
                new ArrayList<>(Collections.singletonList("15550004")), "15550004");

        openSafetyRow("g1");
        assertTrue(top() instanceof SafetySeshGroupDetailFragment);
        // Opening one's own Safety Sesh starts a session at once, so the test waits for the
        // groupsession node instead of clicking anything.
        TestHost.idleUntil(() -> val("groupsession/g1") != null);
        String session = (String) val("appgroups/g1/sessionId");
        assertTrue(session.startsWith("session:"));
        // Only the creator is marked joined; the contacts 2 and 3 start not-joined.
        Map<String, Object> joined = new HashMap<>();
        joined.put("1", "joined");
        joined.put("2", "not-joined");
        joined.put("3", "not-joined");
        assertEquals(joined, val("groupsession/g1/" + session));
        // Opening the group clears Ann's badge from the seeded 1 to 0.
        assertEquals(0L, val("appusers/1/groups/g1/badge"));
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(SafetySeshCallActivityNew.class.getName(), call.getComponent().getClassName());
        assertEquals("g1", call.getStringExtra("dialog_id"));

        RecyclerView history = top().getView().findViewById(R.id.recycler_history);
        TestHost.idleUntil(() -> history.getAdapter().getItemCount() == 2);
        // Long-pressing the seeded session row and choosing the dialog option removes it, leaving
        // only the leave entry in the day node.
        row(history, 0).findViewById(R.id.lay_group_detail).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog_leave).performClick();
        TestHost.idle();
        assertNull(val("history/g1/" + day + "/session:1000"));
        assertEquals(1, ((Map<?, ?>) val("history/g1/" + day)).size());

        // On one's own detail this icon opens group info; on someone else's (g4 below) it asks for
        // confirmation to leave.
        top().getView().findViewById(R.id.img_notification).performClick();
        TestHost.idle();
        assertTrue(top() instanceof SafetySeshGroupInfo);
        // Two back presses go from group info to the detail and then to Home.
        home.onBackPressed();
        home.onBackPressed();
        TestHost.idle();
        openSafetyRow("g4");
        top().getView().findViewById(R.id.img_notification).performClick();
        // Confirming the leave unlinks Ann both ways, sends creator Dan a type "4" notification
        // done by Ann, logs "left the group" and raises Dan's badge from 1 to 2.
        confirm();
        TestHost.idleUntil(() -> val("notifications/15550004") != null);
        assertNull(val("appusers/1/groups/g4"));
        assertNull(val("appgroups/g4/members/1"));
        Map<?, ?> note = (Map<?, ?>) ((Map<?, ?>) val("notifications/15550004")).values().iterator().next();
        assertEquals("4", note.get("type"));
        assertEquals("15550001", note.get("doneBy"));
        Map<?, ?> left = (Map<?, ?>) ((Map<?, ?>) val("history/g4/" + day)).values().iterator().next();
        assertEquals("left the group", left.get("message"));
        assertEquals("15550001", left.get("doneBy"));
        assertEquals(2L, val("appusers/4/groups/g4/badge"));
        assertTrue(top() instanceof HomeFragment);
        TestHost.idle();
        // An extra idle lets Home drop g4 from its list.
        assertEquals(-1, indexOf("g4"));
    }

    private static MyDataModel contact(String name, String number, int qbid) {
        MyDataModel c = new MyDataModel();
        c.setName(name);
        c.setAppname(name);
        c.setNumber(number);
        c.setQbid(qbid);
        // qbid 0 marks an unregistered phone contact: no token and isRegistered 0, as for Eve.
        c.setToken(qbid == 0 ? null : "tok" + qbid);
        c.setIsRegistered(qbid == 0 ? 0 : 1);
        return c;
    }

    private static View rowNamed(RecyclerView list, String name) {
        // Binds each position in turn and matches the shown name; an AssertionError ends the test
        // when no row has it.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (name.equals(((TextView) row.findViewById(R.id.txt_contact_name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /** The names the rows show, sorted. */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.txt_contact_name)).getText().toString());
        }
        // Sorting makes the comparison independent of the adapter's order.
        Collections.sort(names);
        return names;
    }

    /** The texts of the pushes the replacement server sent to the token. */
    private static List<String> pushesTo(String token) {
        List<String> bodies = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushDelivery")) {
            // Log lines read "send to <token>: ... body=<text>"; the greedy ".*" strips everything
            // up to the last " body=".
            if (item.msg.startsWith("send to " + token + ":")) bodies.add(item.msg.replaceAll(".* body=", ""));
        }
        return bodies;
    }

    /**
     * From Settings, the creator's Safety Sesh contacts: both are listed; one is removed; two are
     * added (one on Sesh, one invited); then the Safety Sesh is deleted through the server.
     */
    @Test
    public void safetySeshContacts() {
        // The phone-book table gets Bob, Cy and Dan as registered users and Eve as unregistered,
        // which the add screen lists below.
        new ContactsDBHelper(RuntimeEnvironment.getApplication()).insertRecord(Arrays.asList(contact("Bob", "15550002", 2),
                contact("Cy", "15550003", 3), contact("Dan", "15550004", 4), contact("Eve", "15550005", 0)));
        openSettings();
        top().getView().findViewById(R.id.ll_my_safety_sesh_contacts).performClick();
        TestHost.idle();
        assertTrue(top() instanceof SafetySeshGroupInfo);
        RecyclerView list = top().getView().findViewById(R.id.recyclerGroupinfo);
        // Only g1's contacts are listed; Ann, the creator, is not.
        assertEquals(Arrays.asList("Bob", "Cy"), names(list));
        rowNamed(list, "Bob").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestHost.idleUntil(() -> val("notifications/15550002") != null);
        // Removal unlinks Bob both ways, sends him a type "4" notification, logs "removed" in g1's
        // history and pushes to his token.
        assertNull(val("appgroups/g1/members/2"));
        assertNull(val("appusers/2/groups/g1"));
        Map<?, ?> removed = (Map<?, ?>) ((Map<?, ?>) val("notifications/15550002")).values().iterator().next();
        assertEquals(" removed you as an emergency contact ", removed.get("message"));
        assertEquals("4", removed.get("type"));
        Map<?, ?> history = (Map<?, ?>) ((Map<?, ?>) val("history/g1/" + DateTimeUtils.getGroupHistoryDate())).values().iterator().next();
        assertEquals("removed", history.get("message"));
        TestHost.idleUntil(() -> pushesTo("tok2").contains("Ann has removed you from emergency contact"));

        top().getView().findViewById(R.id.img_notification).performClick();
        TestHost.idle();
        assertTrue(top() instanceof AddParticipantFragment);
        RecyclerView contacts = top().getView().findViewById(R.id.recycler_contacts);
        // The add screen lists phone contacts not in g1: Bob (just removed), Dan and Eve; Cy is
        // still a member.
        assertEquals(Arrays.asList("Bob", "Dan", "Eve"), names(contacts));
        rowNamed(contacts, "Dan").findViewById(R.id.lay_main).performClick();
        rowNamed(contacts, "Eve").findViewById(R.id.lay_main).performClick();
        top().getView().findViewById(R.id.textnext).performClick();
        // Waits both for the return to group info and for Eve's invitation, the last write of the
        // add.
        TestHost.idleUntil(() -> top() instanceof SafetySeshGroupInfo && val("invited/15550005/groups/g1") != null);
        // Dan, registered, becomes a member and gets a link; Eve, unregistered, goes to
        // invitedmembers and invited/<number>; both are notified.
        assertEquals("15550004", val("appgroups/g1/members/4/number"));
        assertEquals("broadcast", val("appusers/4/groups/g1/GroupType"));
        assertEquals("Eve", val("appgroups/g1/invitedmembers/15550005/name"));
        assertNotNull(val("notifications/15550004"));
        assertNotNull(val("notifications/15550005"));
        // Eve has no token, so she is invited through an SMS intent to her number.
        assertEquals("smsto:15550005", shadowOf(home).getNextStartedActivity().getDataString());
        TestHost.idleUntil(() -> pushesTo("tok4").contains("Ann added you as an emergency contact "));

        // Deleting removes the group, Ann's link and Eve's invitation, then returns to Home.
        top().getView().findViewById(R.id.ll_delete_group).performClick();
        confirm();
        TestHost.idleUntil(() -> val("appgroups/g1") == null && top() instanceof HomeFragment);
        assertNull(val("appusers/1/groups/g1"));
        assertNull(val("invited/15550005/groups/g1"));
        for (String number : new String[]{"15550003", "15550004"}) {
            boolean deleted = false;
            // Dan also holds the earlier add notification, so all notifications are scanned for a
            // type "2" instead of taking the first.
            for (Object note : ((Map<?, ?>) val("notifications/" + number)).values()) {
                deleted |= "2".equals(((Map<?, ?>) note).get("type"));
            }
            assertTrue(number, deleted);
        }
        TestHost.idleUntil(() -> pushesTo("tok3").contains("Ann deleted the safety sesh"));
        assertEquals(-1, indexOf("g1"));
    }

    /**
     * From Settings, the people who have this user as an emergency contact: Dan and Cy are
     * listed; the user stops being Dan's contact, Dan is told through the send endpoint and a
     * notification, and Cy stays listed.
     */
    @Test
    public void dependantsStopBeingContact() {
        // A third group created by Cy makes Ann an emergency contact of both Cy and Dan, the two
        // dependants listed.
        safetySesh("g3", 3, "15550003", "Cy", 1, "15550001", "Ann", 2, "15550002", "Bob");
        openSettings();
        top().getView().findViewById(R.id.ll_my_safety_sesh_dependants).performClick();
        TestHost.idle();
        assertTrue(top() instanceof SafetySeshDependants);
        RecyclerView list = top().getView().findViewById(R.id.recyclerSeshDependants);
        // The adapter is set only once the dependants have loaded.
        TestHost.idleUntil(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Cy", "Dan"), names(list));
        rowNamed(list, "Dan").findViewById(R.id.tv_admin).performClick();
        confirm();
        TestHost.idleUntil(() -> val("notifications/15550004") != null);
        // Only the g4 link goes; Ann's own g1 is untouched.
        assertNull(val("appusers/1/groups/g4"));
        assertNull(val("appgroups/g4/members/1"));
        assertNotNull(val("appgroups/g1/members/1"));
        Map<?, ?> note = (Map<?, ?>) ((Map<?, ?>) val("notifications/15550004")).values().iterator().next();
        // Stopping from this list sends type "1", while leaving from the detail menu sends type
        // "4".
        assertEquals("1", note.get("type"));
        assertEquals(" is no longer your emergency contact ", note.get("message"));
        Map<?, ?> left = (Map<?, ?>) ((Map<?, ?>) val("history/g4/" + DateTimeUtils.getGroupHistoryDate())).values().iterator().next();
        assertEquals("left the group", left.get("message"));
        TestHost.idleUntil(() -> pushesTo("tok4").contains("Ann has left the group."));
        // The extra idle lets the list reload, leaving only Cy.
        TestHost.idle();
        assertEquals(Collections.singletonList("Cy"), names(list));
        home.onBackPressed();
        home.onBackPressed();
        TestHost.idle();
        assertTrue(top() instanceof HomeFragment);
        assertEquals(-1, indexOf("g4"));
    }

    /**
     * The creator without camera, microphone and location: no broadcast starts, and a denial sends
     * them to the app's settings. A contact who answers No stays in the Safety Sesh.
     */
    @Test
    public void detailRefusals() {
        // Only CAMERA is denied, so it is the only permission requested.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        openSafetyRow("g1");
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA), Arrays.asList(asked));
        // The result callback is called directly with a denial, as the system would deliver it,
        // using request code 404.
        top().onRequestPermissionsResult(404, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // A denied permission leaves no session id and no groupsession node.
        assertNull(val("appgroups/g1/sessionId"));
        assertNull(val("groupsession/g1"));

        home.onBackPressed();
        TestHost.idle();
        openSafetyRow("g4");
        top().getView().findViewById(R.id.img_notification).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertNotNull(val("appgroups/g4/members/1"));
        assertTrue(top() instanceof SafetySeshGroupDetailFragment);
    }

    /** A live Safety Sesh can't be deleted; adding nobody is refused. */
    @Test
    public void contactsRefusals() {
        openSettings();
        top().getView().findViewById(R.id.ll_my_safety_sesh_contacts).performClick();
        TestHost.idle();
        // Marking the creator online makes g1 live, which blocks the delete below.
        db("appgroups/g1/members/1/isOnline").setValue("1");
        TestHost.idle();
        top().getView().findViewById(R.id.ll_delete_group).performClick();
        assertEquals("Live group cannot be deleted", ShadowToast.getTextOfLatestToast());
        assertNotNull(val("appgroups/g1"));

        top().getView().findViewById(R.id.ll_add_participant).performClick();
        TestHost.idle();
        top().getView().findViewById(R.id.textnext).performClick();
        assertEquals("Please select at least one contact.", ShadowToast.getTextOfLatestToast());
        // The empty add changed nothing: g1 still has Ann, Bob and Cy.
        assertEquals(3, ((Map<?, ?>) val("appgroups/g1/members")).size());
    }
}
