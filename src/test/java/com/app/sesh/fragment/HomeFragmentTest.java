/*
 * Robolectric tests of Home's group list and of the screens its buttons, tiles and rows open. Each
 * test signs in, may write groups with putGroup, then starts Home through TestHost and reads the
 * list after forcing a layout. Rows are identified by label, which tells group names,
 * safety-broadcast rows and the two create tiles apart by which views they contain. Navigation
 * checks idle before reading the current fragment and press back to return to Home. The @After
 * method closes home without a null check, so every test must assign it.
 */
package com.app.sesh.fragment;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.app.sesh.R;
import com.app.sesh.TestHost;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.newvideoconf.CallActivityNew;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.GroupChangeListenerService;
import com.app.sesh.utils.MyDataModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private ActivityController<HomeActivity> home;

    @After
    public void closeHome() {
        TestHost.closeHome(home);
    }

    /**
     * appname is set to the same value as name.
     */
    private static MyDataModel member(int qbid, String number, String name, boolean admin) {
        MyDataModel m = new MyDataModel();
        m.setQbid(qbid);
        m.setNumber(number);
        m.setName(name);
        m.setAppname(name);
        m.setIsAdmin(admin);
        return m;
    }

    /**
     * A group as the creator's device writes it (SelectContactFragment): appgroups/&lt;gid&gt; and
     * each member's link with GroupType, badge and date; isOnline as a running sesh sets it.
     */
    private static void putGroup(String gid, String name, String type, String online, long time, long badge,
                                 MyDataModel... members) {
        FirebaseGroup g = new FirebaseGroup();
        Map<String, MyDataModel> map = new HashMap<>();
        for (MyDataModel m : members) {
            map.put(String.valueOf(m.getQbid()), m);
        }
        g.setGroupQbid(gid);
        g.setGroupName(name);
        g.setGroupType(type);
        g.setIsOnline(online);
        // The creator is the first member passed, so at least one member is required.
        g.setCreatedBy(String.valueOf(members[0].getQbid()));
        g.setMembers(map);
        g.setDate(time);
        g.setLastModified(time);
        TestHost.db("appgroups/" + gid).setValue(g);
        for (MyDataModel m : members) {
            Map<String, Object> link = new HashMap<>();
            link.put("GroupType", type);
            link.put("badge", badge);
            link.put("date", time / 1000);
            link.put("gqbid", gid);
            link.put("groupname", name);
            // setValue replaces any existing link for that member.
            TestHost.db("appusers/" + m.getQbid() + "/groups/" + gid).setValue(link);
        }
    }

    /** The home list's rows, laid out: a group's name, "SAFETY BROADCAST" or the tile's text. */
    private List<View> rows() {
        RecyclerView list = home.get().findViewById(R.id.recycler_group);
        // Measuring and laying out within fixed 1000 × 5000 bounds makes the RecyclerView create
        // children for every row; without it getChildCount can be 0.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String label(View row) {
        TextView name = row.findViewById(R.id.txt_group_name);
        TextView safety = row.findViewById(R.id.textView2);
        // Safety-broadcast rows carry textView2, whose text is returned before the name is
        // checked.
        if (safety != null) {
            return safety.getText().toString();
        }
        // Rows with neither view are create tiles, told apart by whether they contain ll_safety.
        return name != null ? name.getText().toString() : row.findViewById(R.id.ll_safety) != null ? "create safety" : "create video";
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (View row : rows()) {
            labels.add(label(row));
        }
        return labels;
    }

    private static String badge(View row) {
        TextView badge = row.findViewById(R.id.txt_badge);
        // A hidden badge reads as an empty string, so a zero badge compares as "".
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private Fragment shown() {
        // Idling first commits pending fragment transactions.
        TestHost.idle();
        return home.get().getSupportFragmentManager().findFragmentById(R.id.frag_container);
    }

    private void back() {
        home.get().onBackPressed();
        TestHost.idle();
    }

    @Test
    public void listsGroupsLiveFirstWithBadgesAndRowsOpenTheirScreens() {
        TestHost.signIn(11, "15550001111", "Ann");
        TestHost.registerUser(22, "15550002222", "Bob", "bob-token");
        MyDataModel ann = member(11, "15550001111", "Ann", false);
        // Old is the oldest group (time 1,000,000) with badge 2; Live below has Bob online and
        // badge 0; Bob's is a broadcast group, the newest, with badge 1.
        putGroup("g1", "Old", "video", "offline", 1_000_000L, 2, ann, member(22, "15550002222", "Bob", false));
        MyDataModel liveBob = member(22, "15550002222", "Bob", false);
        liveBob.setIsOnline("1");
        putGroup("g2", "Live", "video", "online", 2_000_000L, 0, ann, liveBob);
        putGroup("g3", "Bob's", "broadcast", "offline", 3_000_000L, 1, member(22, "15550002222", "Bob", true), ann);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        home = TestHost.startHome();
        // Home starts GroupChangeListenerService; Robolectric does not run it, so the test creates
        // it and delivers the start command by hand.
        Intent service = shadowOf(home.get()).peekNextStartedService();
        assertEquals(GroupChangeListenerService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GroupChangeListenerService.class, service).create().startCommand(0, 1);

        // Live first, then the others newest first; the create-safety tile last (Ann owns none).
        assertEquals(Arrays.asList("Live", "SAFETY BROADCAST", "Old", "create safety"), labels());
        List<View> rows = rows();
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.txt_live).getVisibility());
        // Badges 0, 1 and 2 show as "", "1" and "2" in the list's order of Live, Bob's and Old.
        assertEquals(Arrays.asList("", "1", "2"), Arrays.asList(badge(rows.get(0)), badge(rows.get(1)), badge(rows.get(2))));

        // Row 2 is Old, and its detail receives the group under "firebase_group".
        rows.get(2).findViewById(R.id.ll_click).performClick();
        Fragment detail = shown();
        assertTrue(detail instanceof GroupDetailFragment);
        assertEquals("g1", ((FirebaseGroup) detail.getArguments().getSerializable("firebase_group")).getGroupQbid());
        back();
        // The broadcast row opens its screen through ll_item rather than ll_click.
        rows().get(1).findViewById(R.id.ll_item).performClick();
        assertTrue(shown() instanceof SafetySeshGroupDetailFragment);
        back();

        // Another member deletes Old: the orphan link is dropped and the row leaves the list.
        TestHost.db("appgroups/g1").removeValue();
        TestHost.idle();
        // Home drops the member's link to a group that no longer exists.
        assertNull(TestHost.db("appusers/11/groups/g1").getSnapshotNow().getValue());
        assertEquals(Arrays.asList("Live", "SAFETY BROADCAST", "create safety"), labels());

        // A live group opens its call (no idle after: the "Firing up" spinner never stops here).
        rows().get(0).findViewById(R.id.ll_click).performClick();
        Intent call = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(CallActivityNew.class.getName(), call.getComponent().getClassName());
        assertEquals("g2", call.getStringExtra("dialog_id"));
    }

    /** A live group tapped without camera and microphone asks for them; once they are allowed, the call opens. */
    @Test
    public void liveGroupAsksForCameraAndMicrophoneThenOpensTheCallWhenAllowed() {
        TestHost.signIn(11, "15550001111", "Ann");
        TestHost.registerUser(22, "15550002222", "Bob", "bob-token");
        MyDataModel liveBob = member(22, "15550002222", "Bob", false);
        liveBob.setIsOnline("1");
        putGroup("g2", "Live", "video", "online", 2_000_000L, 0, member(11, "15550001111", "Ann", false), liveBob);
        home = TestHost.startHome();

        // No camera or microphone grant was given in this test, so tapping the live group asks for
        // them.
        rows().get(0).findViewById(R.id.ll_click).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(home.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        home.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Intent call = shadowOf(home.get()).getNextStartedActivity();
        // The component is compared null-safely, so a missing intent fails the assertion instead
        // of throwing.
        assertEquals(new ComponentName(home.get(), CallActivityNew.class), call == null ? null : call.getComponent());
        assertEquals("g2", call.getStringExtra("dialog_id"));
        // The spinner dialog shown while asking is dismissed once the call opens.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void buttonsAndTilesOpenTheirScreens() {
        TestHost.signIn(11, "15550001111", "Ann");
        home = TestHost.startHome();
        // With no groups, only the two create tiles are listed.
        assertEquals(Arrays.asList("create video", "create safety"), labels());

        // The fab asks for the contacts first; the grant opens contact selection.
        home.get().findViewById(R.id.fab).performClick();
        assertTrue(shown() instanceof HomeFragment);
        String[] asked = shadowOf(home.get()).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_CONTACTS));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The grant is delivered to the fragment with its contacts request code.
        shown().onRequestPermissionsResult(HomeFragment.REQUEST_ID_MULTIPLE_PERMISSIONS_CONTACT, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertSelection("video");

        // Each button, paired with its expected group type, is checked; assertSelection returns to
        // Home after every one.
        int[] buttons = {R.id.fab, R.id.video, R.id.make_safty_group};
        String[] types = {"video", "video", "broadcast"};
        for (int i = 0; i < buttons.length; i++) {
            home.get().findViewById(buttons[i]).performClick();
            assertSelection(types[i]);
        }
        // The first tile opens selection for video groups, and the second tile's ll_safety opens
        // it for broadcast groups.
        rows().get(0).performClick();
        assertSelection("video");
        rows().get(1).findViewById(R.id.ll_safety).performClick();
        assertSelection("broadcast");

        // imgback opens Settings rather than going back.
        home.get().findViewById(R.id.imgback).performClick();
        assertTrue(shown() instanceof SettingsFragment);
        back();
        home.get().findViewById(R.id.img_notification).performClick();
        assertTrue(shown() instanceof NotificationFragment);
    }

    /**
     * Checks the selection screen and its group_type argument, then goes back so the next click
     * starts from Home.
     */
    private void assertSelection(String groupType) {
        Fragment f = shown();
        assertTrue(f instanceof SelectContactFragment);
        assertEquals(groupType, f.getArguments().getString("group_type"));
        back();
        assertTrue(shown() instanceof HomeFragment);
    }

    @Test
    public void comingBackOfflineWarnsThroughTheUpdateBroadcast() {
        TestHost.signIn(11, "15550001111", "Ann");
        home = TestHost.startHome();
        // Home is paused and stopped, the network is removed, and Home is brought back; the
        // warning toast must appear on return.
        home.pause().stop();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        home.restart().start().resume();
        TestHost.idle();
        assertEquals("Internet not working, Please check your connection", ShadowToast.getTextOfLatestToast());
    }
}
