/*
 * Robolectric tests of the notifications list opened from Home's bell icon. Each test signs in Ann
 * through TestHost, registers other users, writes notifications under Ann's number with notify,
 * then starts Home and opens the list. The list's RecyclerView is laid out by hand so that its
 * rows can be read. The tests check the badge count, newest-first order, read marks written back
 * to the database, the filter on "joined" news, live updates after the activity restarts, and date
 * text for old items.
 */
package com.app.sesh.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.app.sesh.R;
import com.app.sesh.TestHost;
import com.app.sesh.activity.HomeActivity;
import com.google.firebase.database.DatabaseReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    /**
     * Each test sets this controller, and closeHome hands it to TestHost.closeHome after every
     * test.
     */
    private ActivityController<HomeActivity> home;

    @After
    public void closeHome() {
        TestHost.closeHome(home);
    }

    /** A notification as another member's device pushes it (SelectContactFragment, GroupInfo). */
    private static String notify(String to, String doneBy, String groupName, String message, long timestamp, String type) {
        Map<String, Object> data = new HashMap<>();
        data.put("doneBy", doneBy);
        // The group name is stored only when given. Row text appends it, so type "3" reads "...
        // removed you from the group Trip".
        if (groupName != null) {
            data.put("groupName", groupName);
        }
        data.put("message", message);
        data.put("timestamp", timestamp);
        data.put("type", type);
        // push() makes a new child key under the recipient's number. The key is returned so the
        // test can read that notification's status later.
        DatabaseReference ref = TestHost.db("notifications/" + to).push();
        ref.setValue(data);
        return ref.getKey();
    }

    @Test
    public void listsNewestFirstAndMarksThemRead() {
        TestHost.signIn(11, "15550001111", "Ann");
        TestHost.registerUser(22, "15550002222", "Bob", "bob-token");
        TestHost.registerUser(33, "15550003333", "Cat", "cat-token");
        // Bob's item is 60,000 ms older than Cat's, so Cat's row must come first at index 0.
        long now = System.currentTimeMillis();
        String older = notify("15550001111", "15550002222", null, " added you as an emergency contact ", now - 60_000, "4");
        String newer = notify("15550001111", "15550003333", "Trip", " removed you from the group ", now, "3");
        // "joined" news only shows for people in the phone's contacts: Dan is not there.
        TestHost.registerUser(44, "15550004444", "Dan", "dan-token");
        notify("15550001111", "15550004444", null, " has joined Sesh!", now, "5");

        home = TestHost.startHome();
        TextView count = home.get().findViewById(R.id.notification_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        // The badge counts all three stored notifications, including Dan's, which the list itself
        // leaves out.
        assertEquals("3", count.getText().toString());

        home.get().findViewById(R.id.img_notification).performClick();
        TestHost.idle();
        assertTrue(home.get().getSupportFragmentManager().findFragmentById(R.id.frag_container) instanceof NotificationFragment);
        RecyclerView list = home.get().findViewById(R.id.recyclerSeshDependants);
        // Without a measured size and a layout pass the RecyclerView creates no child rows for
        // getChildAt to return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        TestHost.idle();
        assertEquals(2, list.getChildCount());
        // Row text is the sender's registered name, then the message, then any group name.
        assertEquals("Cat removed you from the group Trip", text(list, 0));
        assertEquals("Bob added you as an emergency contact ", text(list, 1));
        // The status field is only checked for the two notifications that are shown.
        for (String key : new String[]{older, newer}) {
            assertEquals("read", TestHost.db("notifications/15550001111/" + key + "/status").getSnapshotNow().getValue());
        }

        home.get().onBackPressed();
        TestHost.idle();
        assertEquals(View.GONE, home.get().findViewById(R.id.notification_count).getVisibility());
    }

    /** A notification that arrives after the user leaves the app and comes back still shows in the open list. */
    @Test
    public void listUpdatesAfterHomeReturns() {
        TestHost.signIn(11, "15550001111", "Ann");
        TestHost.registerUser(22, "15550002222", "Bob", "bob-token");
        home = TestHost.startHome();
        home.get().findViewById(R.id.img_notification).performClick();
        TestHost.idle();
        // Pausing, stopping and restarting Home before writing checks that the open list still
        // receives new data after the activity comes back.
        home.pause().stop();
        home.restart().start().resume();
        TestHost.idle();
        notify("15550001111", "15550002222", null, " added you as an emergency contact ", System.currentTimeMillis(), "4");
        RecyclerView list = shownList();
        assertEquals(1, list.getChildCount());
        assertEquals("Bob added you as an emergency contact ", text(list, 0));
    }

    /** A notification from this day a year ago shows its date, not a time of day. */
    @Test
    public void yearOldNotificationShowsItsDate() {
        TestHost.signIn(11, "15550001111", "Ann");
        TestHost.registerUser(22, "15550002222", "Bob", "bob-token");
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        notify("15550001111", "15550002222", null, " added you as an emergency contact ", yearAgo.getTimeInMillis(), "4");
        home = TestHost.startHome();
        home.get().findViewById(R.id.img_notification).performClick();
        TestHost.idle();
        RecyclerView list = shownList();
        // Expected text is day/month/year with no zero padding. Calendar.MONTH is zero-based, so a
        // MONTH of 2 shows as 3.
        assertEquals(yearAgo.get(Calendar.DAY_OF_MONTH) + "/" + (yearAgo.get(Calendar.MONTH) + 1) + "/" + yearAgo.get(Calendar.YEAR),
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_admin)).getText().toString());
    }

    /** The notifications list, laid out on the screen. */
    private RecyclerView shownList() {
        // Idling first lets pending fragment transactions and database callbacks run before the
        // list is looked up.
        TestHost.idle();
        RecyclerView list = home.get().findViewById(R.id.recyclerSeshDependants);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        TestHost.idle();
        return list;
    }

    private static String text(RecyclerView list, int i) {
        // txt_contact_name holds the row's full notification sentence, not just a contact name.
        return ((TextView) list.getChildAt(i).findViewById(R.id.txt_contact_name)).getText().toString();
    }
}
