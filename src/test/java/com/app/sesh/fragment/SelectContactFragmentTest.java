/*
 * Robolectric tests cover the contact sync and group creation behind SelectContactFragment. setUp
 * sets the phone's country to the US, fills the phone book with five entries including a duplicate
 * and a short number, signs in user 1, registers Ann and Bob, and records the local
 * "contacts_synchronization" and "stop_loader" broadcasts. open starts Home, clicks one of its
 * create buttons and runs the ContactService the app started until the sync reports success; the
 * tests then check the stored contacts, the screen's list and selection, and the groups, links,
 * history, notifications, pushes and SMS intents written on Done.
 */
package com.app.sesh.fragment;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.app.sesh.R;
import com.app.sesh.TestHost;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.sync_contect.ContactService;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.utils;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class SelectContactFragmentTest {

    /**
     * The numbers the sync is expected to store for the phone-book entries, asserted in the first
     * test.
     */
    private static final String ME = "14155550100", ANN = "14155550101", BOB = "14155550102", CAT = "14155550103";

    private Application app;
    /**
     * Each received broadcast is kept as "action:message", e.g.
     * "contacts_synchronization:success".
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HomeActivity home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With a US country the national forms, such as "(415) 555-0101", are stored as
        // 14155550101; the duplicate "Ann again" and the short "555-0104" leave only three stored
        // contacts.
        shadowOf(tm).setNetworkCountryIso("us");
        shadowOf(tm).setSimCountryIso("us");
        TestHost.phoneBook(new String[]{"Ann", "(415) 555-0101"}, new String[]{"Bob", "+1 415-555-0102"},
                new String[]{"Cat", "415 555 0103"}, new String[]{"Ann again", "4155550101"}, new String[]{"Short", "555-0104"});
        TestHost.signIn(1, ME, "Me");
        // Ann and Bob are registered (qbids 2 and 3); Cat is not, which sets whether each is
        // stored as registered.
        TestHost.registerUser(2, ANN, "Ann S", "token-ann");
        TestHost.registerUser(3, BOB, "Bob S", "token-bob");
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction() + ":" + intent.getStringExtra("message"));
            }
        };
        // One receiver records both actions, so ordering across them is kept in a single list.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, new IntentFilter("contacts_synchronization"));
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, new IntentFilter("stop_loader"));
    }

    /** Home, one of its create buttons clicked: the contact screen, its first sync run. */
    private SelectContactFragment open(int button) {
        // A fresh Home on each call replaces the home field.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestHost.idle();
        home.findViewById(button).performClick();
        TestHost.idle();
        runStartedSync();
        return (SelectContactFragment) home.getSupportFragmentManager().findFragmentById(R.id.frag_container);
    }

    /** The host runs the ContactService that the app started, until its sync is done. */
    private void runStartedSync() {
        Intent started = shadowOf(app).getNextStartedService();
        // Home starts its group listener first.
        while (started != null && !ContactService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        while (shadowOf(app).getNextStartedService() != null) ;
        // Clearing lets the wait below match this run's success broadcast, not an earlier one.
        broadcasts.clear();
        // Runs the service in-process with the captured intent; idleUntil then waits for its
        // success broadcast.
        Robolectric.buildIntentService(ContactService.class, started).create().startCommand(0, 1);
        TestHost.idleUntil(() -> broadcasts.contains("contacts_synchronization:success"));
    }

    private View view(SelectContactFragment screen, int id) {
        return screen.getView().findViewById(id);
    }

    /** The row's view at the position, laid out. */
    private View row(SelectContactFragment screen, int list, int position) {
        // Idling first lets the RecyclerView lay out and bind the holder that is looked up.
        TestHost.idle();
        return ((RecyclerView) view(screen, list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowName(SelectContactFragment screen, int position) {
        return ((TextView) row(screen, R.id.recycler_contacts, position).findViewById(R.id.txt_contact_name)).getText().toString();
    }

    private static Object value(String path) {
        return TestHost.db(path).getSnapshotNow().getValue();
    }

    /** The bodies of the pushes sent to the token. */
    private static List<String> pushes(String token) {
        List<String> bodies = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushDelivery")) {
            if (item.msg.startsWith("send to " + token + ":")) {
                // "body=" has 5 characters, so the substring starts right after the first "body=".
                bodies.add(item.msg.substring(item.msg.indexOf("body=") + 5));
            }
        }
        return bodies;
    }

    /** The only group written under appgroups. */
    private static DataSnapshot onlyGroup() {
        DataSnapshot groups = TestHost.db("appgroups").getSnapshotNow();
        // Exactly one group must exist, which also proves a creation did not write twice.
        assertEquals(1, groups.getChildrenCount());
        return groups.getChildren().iterator().next();
    }

    private void select(SelectContactFragment screen, int... positions) {
        for (int position : positions) {
            row(screen, R.id.recycler_contacts, position).findViewById(R.id.lay_main).performClick();
        }
    }

    private void done(SelectContactFragment screen) {
        // Idling after Done lets the creation's writes and navigation finish.
        view(screen, R.id.laynext).performClick();
        TestHost.idle();
    }

    @Test
    public void contactSyncStoresNormalisedContactsAndAnnouncesTheJoin() {
        // With the flag set, the sync notifies the registered contacts of the join and then clears
        // the flag, as the last assert checks.
        utils.setFlagToSendNotificationToRegisteredUsers(true, app);
        open(R.id.fab);
        assertTrue(broadcasts.contains("stop_loader:done"));
        List<String> stored = new ArrayList<>();
        for (MyDataModel c : new ContactsDBHelper(app).getAllRecords()) {
            stored.add(c.getName() + " " + c.getNumber() + " " + c.getIsRegistered() + " " + c.getQbid());
        }
        // Each entry is name, number, isRegistered and qbid, in the order Ann, Bob, Cat.
        assertEquals("[Ann " + ANN + " 1 2, Bob " + BOB + " 1 3, Cat " + CAT + " 0 0]", stored.toString());
        DataSnapshot joined = TestHost.db("notifications/" + ANN).getSnapshotNow().getChildren().iterator().next();
        assertEquals(ME, joined.child("doneBy").getValue());
        // Registered contacts get a type "2" notification done by the user; Cat, unregistered,
        // gets none.
        assertEquals("2", joined.child("type").getValue());
        assertTrue(TestHost.db("notifications/" + BOB).getSnapshotNow().exists());
        assertFalse(TestHost.db("notifications/" + CAT).getSnapshotNow().exists());
        TestHost.idleUntil(() -> pushes("token-bob").size() == 1);
        assertEquals("Me has joined Sesh! Add them to a group!", pushes("token-ann").get(0));
        assertFalse(utils.getFlagToSendNotificationToRegisteredUsers(app));
    }

    @Test
    public void pickContactsListsSearchesRefreshesSelectsAndDeselects() throws Exception {
        SelectContactFragment screen = open(R.id.fab);
        // Once the sync has ended the loader is hidden and three rows are listed: Ann, Bob, Cat.
        assertEquals(View.GONE, view(screen, R.id.ll_loading).getVisibility());
        assertEquals("Ann", rowName(screen, 0));
        assertEquals("Cat", rowName(screen, 2));
        EditText search = (EditText) view(screen, R.id.edit_search);
        // The search filters as the text changes: "bo" leaves only Bob, and "zz" shows the
        // not-found view.
        search.setText("bo");
        assertEquals(1, ((RecyclerView) view(screen, R.id.recycler_contacts)).getAdapter().getItemCount());
        assertEquals("Bob", rowName(screen, 0));
        search.setText("zz");
        assertEquals(View.VISIBLE, view(screen, R.id.layNotFound).getVisibility());
        // The search icon clears the filter, bringing back all three rows.
        view(screen, R.id.img_search_icon).performClick();
        assertEquals(3, ((RecyclerView) view(screen, R.id.recycler_contacts)).getAdapter().getItemCount());

        // pull to refresh: the layout calls its listener once the pulled spinner has settled
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(screen, R.id.swipeRefresh))).onRefresh();
        runStartedSync();

        // Position 1 is Bob; selecting shows the participants bar, the count and the row's tick.
        select(screen, 1);
        assertEquals(View.VISIBLE, view(screen, R.id.lay_participants).getVisibility());
        assertEquals("1 Selected Participant(s)", ((TextView) view(screen, R.id.txt_selected_participants)).getText().toString());
        assertEquals(View.VISIBLE, row(screen, R.id.recycler_contacts, 1).findViewById(R.id.img_selected).getVisibility());
        View chip = row(screen, R.id.recycler_participants, 0);
        assertEquals("Bob", ((TextView) chip.findViewById(R.id.txt_participant_name)).getText().toString());
        // Clicking the chip deselects Bob, hiding the bar and the row's tick.
        chip.findViewById(R.id.lay_main).performClick();
        assertEquals(View.GONE, view(screen, R.id.lay_participants).getVisibility());
        assertEquals(View.GONE, row(screen, R.id.recycler_contacts, 1).findViewById(R.id.img_selected).getVisibility());

        // A contact that a sync stores while one is picked is not listed, but a search finds it,
        // and its chip can be dropped again.
        select(screen, 1);
        TestHost.phoneBook(new String[]{"Ann", "(415) 555-0101"}, new String[]{"Bob", "+1 415-555-0102"},
                new String[]{"Cat", "415 555 0103"}, new String[]{"Dee", "415 555 0105"});
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(screen, R.id.swipeRefresh))).onRefresh();
        runStartedSync();
        search.setText("Dee");
        select(screen, 0);
        // The new contact Dee is the second chip, after Bob, so dropping it leaves one
        // participant.
        row(screen, R.id.recycler_participants, 1).findViewById(R.id.lay_main).performClick();
        assertEquals("1 Selected Participant(s)", ((TextView) view(screen, R.id.txt_selected_participants)).getText().toString());
    }

    @Test
    public void createVideoGroupWritesGroupLinksHistoryPushAndSmsInvite() {
        SelectContactFragment screen = open(R.id.video);
        ((EditText) view(screen, R.id.edit_group_name)).setText("Friends");
        // Positions 0 and 2 are Ann, registered, and Cat, not registered.
        select(screen, 0, 2);
        done(screen);
        DataSnapshot group = onlyGroup();
        String id = group.getKey();
        assertEquals("Friends", group.child("groupName").getValue());
        assertEquals("video", group.child("groupType").getValue());
        assertEquals("1", group.child("createdBy").getValue());
        // Two members are expected, the creator and Ann; Cat goes to invitedmembers because she
        // has no account.
        assertEquals(2, group.child("members").getChildrenCount());
        assertEquals(ANN, group.child("members/2/number").getValue());
        assertEquals(CAT, group.child("invitedmembers/" + CAT + "/number").getValue());
        assertEquals("Friends", value("appusers/1/groups/" + id + "/groupname"));
        assertEquals("video", value("appusers/2/groups/" + id + "/GroupType"));
        assertEquals("Friends", value("invited/" + CAT + "/groups/" + id + "/groupname"));
        DataSnapshot day = TestHost.db("history/" + id).getSnapshotNow().getChildren().iterator().next();
        // A video group gets a creation entry in its history under a day node.
        assertEquals(" created group \"Friends\"", day.getChildren().iterator().next().child("message").getValue());
        TestHost.idleUntil(() -> pushes("token-ann").size() == 1);
        assertEquals("Me added you to the group Friends", pushes("token-ann").get(0));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frag_container) instanceof HomeFragment);
        // Cat is invited by an SMS intent whose body names the group.
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + CAT, sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("'Friends'"));
    }

    @Test
    public void createSafetySeshNamesItByMyPhoneNotifiesAndTextsTheEmergencyContacts() {
        // No name is typed: a Safety Sesh is named by the user's own number.
        SelectContactFragment screen = open(R.id.make_safty_group);
        select(screen, 0, 2);
        done(screen);
        DataSnapshot group = onlyGroup();
        assertEquals(ME, group.child("groupName").getValue());
        assertEquals("broadcast", group.child("groupType").getValue());
        assertEquals(CAT, group.child("invitedmembers/" + CAT + "/number").getValue());
        DataSnapshot note = TestHost.db("notifications/" + ANN).getSnapshotNow().getChildren().iterator().next();
        // Contacts get a type "4" notification, and no history is written for a Safety Sesh.
        assertEquals("4", note.child("type").getValue());
        assertEquals(ME, note.child("doneBy").getValue());
        assertFalse(TestHost.db("history/" + group.getKey()).getSnapshotNow().exists());
        TestHost.idleUntil(() -> pushes("token-ann").size() == 1);
        assertEquals("Me added you as an emergency contact ", pushes("token-ann").get(0));
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals("smsto:" + CAT, sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("emergency contact"));
    }

    @Test
    public void groupCreationRefusesAnEmptyNameAndNoSelection() {
        SelectContactFragment screen = open(R.id.video);
        select(screen, 0);
        done(screen);
        // Done with a selection but no name vibrates for 100 ms and shows no toast.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertNull(ShadowToast.getTextOfLatestToast());
        select(screen, 0); // a second tap deselects
        ((EditText) view(screen, R.id.edit_group_name)).setText("Friends");
        // A name with no selection is refused with a toast.
        done(screen);
        assertEquals("Please select at least one contact.", ShadowToast.getTextOfLatestToast());

        home.onBackPressed();
        TestHost.idle();
        home.findViewById(R.id.make_safty_group).performClick();
        TestHost.idle();
        // Done on an empty Safety Sesh screen gives the second toast, and no group is written.
        done((SelectContactFragment) home.getSupportFragmentManager().findFragmentById(R.id.frag_container));
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(value("appgroups"));
    }
}
