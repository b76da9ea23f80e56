/*
 * Robolectric tests that drive the settings screen of HomeActivity as a signed-in user and check
 * what each entry writes to the database, shared preferences, started intents and toasts. Every
 * test begins with openSettings, which signs in user 7, can seed a broadcast group b1, builds Home
 * and taps its gear so SettingsFragment fills frag_container. After that, click and current act on
 * whichever fragment fills that container, so navigation is checked through the fragment manager.
 * val reads a database path as it is right now, and asynchronous saves are awaited with
 * TestHost.idleUntil before asserting.
 */
package com.app.sesh.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.app.sesh.Agora.AGChatApplication;
import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.app.sesh.R;
import com.app.sesh.TestHost;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.activity.SplashActivity;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.LoginUtils;
import com.app.sesh.utils.MyDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and the screens it opens, from Home's gear as a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Phone number of the signed-in user 7; it keys that user's records under users/ and
     * feedback/.
     */
    private static final String ME = "+15550007";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openSettings and read by current, click and pickPhoto, so openSettings must run first
     * in every test.
     */
    private HomeActivity home;

    /** Signed in as 7 (with a Safety Sesh group b1 of mine if asked), Home started, its gear tapped. */
    private SettingsFragment openSettings(boolean withGroup) {
        // Everything is seeded before Home is built, so Home's first load already finds the user
        // and, if asked, the group.
        TestHost.signIn(7, ME, "Ann");
        if (withGroup) {
            TestHost.registerUser(8, "+15550008", "Bob", "t8");
            // The group node lists user 7 as creator and admin and user 8 as a plain member, and
            // each member's appusers entry points back at b1, so the group is written from both
            // sides.
            FirebaseGroup group = new FirebaseGroup();
            group.setGroupQbid("b1");
            group.setGroupName("Ann");
            group.setGroupType("broadcast");
            group.setCreatedBy("7");
            group.getMembers().put("7", member(7, ME, "Ann", true));
            group.getMembers().put("8", member(8, "+15550008", "Bob", false));
            TestHost.db("appgroups/b1").setValue(group);
            TestHost.db("appusers/7/groups/b1/gqbid").setValue("b1");
            TestHost.db("appusers/8/groups/b1/gqbid").setValue("b1");
        }
        // A new process: Home's static group list starts empty.
        HomeFragment.mGroupList.clear();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With a group, waits until Home's list holds b1; without one the condition is true at
        // once and nothing is awaited.
        TestHost.idleUntil(() -> !withGroup || HomeFragment.mGroupList.stream().anyMatch(g -> "b1".equals(g.getGroupQbid())));
        home.findViewById(R.id.imgback).performClick();
        TestHost.idle();
        // The cast fails the test if the gear tap did not leave SettingsFragment in the container.
        return (SettingsFragment) current();
    }

    /**
     * Builds a registered member (isRegistered 1); only the admin flag differs between the creator
     * and the other member.
     */
    private static MyDataModel member(int qbid, String number, String name, boolean admin) {
        MyDataModel m = new MyDataModel();
        m.setQbid(qbid);
        m.setNumber(number);
        m.setName(name);
        m.setIsRegistered(1);
        m.setIsAdmin(admin);
        return m;
    }

    /**
     * Returns null if no fragment is attached to frag_container.
     */
    private Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.frag_container);
    }

    private void click(int id) {
        // Looks the id up in the current fragment's view, then idles so fragment transactions and
        // callbacks finish before the next step looks.
        current().getView().findViewById(id).performClick();
        TestHost.idle();
    }

    private static Object val(String path) {
        // Absent paths read as null, which the tests use to prove nothing was written.
        return TestHost.db(path).getSnapshotNow().getValue();
    }

    /** Picks a small real image from the gallery through the fragment's picker, returned as the host would. */
    private void pickPhoto(int pickerId) throws Exception {
        // Permissions are granted first, so the picker shows its choice dialog at once instead of
        // asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(pickerId);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        // A real 8 by 8 PNG, so decoding the picked image in the app succeeds.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Hands the file URI back to Home as the gallery's result for the pick request.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        TestHost.idle();
    }

    @Test
    public void editProfileSavesNamePhotoGroupsAndPreferences() throws Exception {
        // The group is seeded so that saving the profile must also rename the user inside b1's
        // member list.
        openSettings(true);
        click(R.id.ll_my_profile);
        MyProfileFragment profile = (MyProfileFragment) current();
        EditText name = profile.getView().findViewById(R.id.edit_name);
        assertEquals("Ann", name.getText().toString());
        pickPhoto(R.id.uploadImageText);
        name.setText("Ann B");
        ((EditText) profile.getView().findViewById(R.id.edit_email)).setText("ann@example.com");
        click(R.id.btn_continue);
        // The renamed member in b1 is the value the test waits on before reading the other saved
        // fields.
        TestHost.idleUntil(() -> "Ann B".equals(val("appgroups/b1/members/7/name")));

        String image = (String) val("appusers/7/image");
        // The photo is stored as a file URI that exists on disk and ends in images/7, the user's
        // id.
        assertTrue(image, image.startsWith("file:") && new File(Uri.parse(image).getPath()).isFile());
        assertTrue(image.endsWith("images/7"));
        assertEquals("Ann B", val("appusers/7/appname"));
        assertEquals("ann@example.com", val("appusers/7/email"));
        // The name and image are written both to the number-keyed users record and to the id-keyed
        // appusers record.
        assertEquals("Ann B", val("users/" + ME + "/appname"));
        assertEquals(image, val("users/" + ME + "/image"));
        SharedPreferences pref = CommonUtil.getSharedPref(app);
        assertEquals("Ann B", pref.getString("name", null));
        assertEquals("ann@example.com", pref.getString("email", null));
        assertEquals("User data updated successfully.", ShadowToast.getTextOfLatestToast());
        // A successful save returns to the settings screen.
        assertTrue(current() instanceof SettingsFragment);
    }

    @Test
    public void feedbackWithImageIsStoredUnderMyNumber() throws Exception {
        openSettings(true);
        click(R.id.ll_feedback);
        TestHost.idle();
        pickPhoto(R.id.iv_upload);
        EditText text = current().getView().findViewById(R.id.edit_feedback);
        text.setText("More colours");
        click(R.id.btn_submit);
        TestHost.idleUntil(() -> val("feedback/" + ME) != null);

        // Feedback is stored as a map of entries under the user's number; with one submission
        // there is exactly one entry to take.
        Map<?, ?> entry = (Map<?, ?>) ((Map<?, ?>) val("feedback/" + ME)).values().iterator().next();
        assertEquals("Feedback", entry.get("feedbackType"));
        assertEquals("More colours", entry.get("message"));
        String image = (String) entry.get("feedbackImageURL");
        File stored = new File(Uri.parse(image).getPath());
        assertTrue(image, stored.isFile() && stored.getPath().contains("images/feedback/" + ME + "/"));
        // The message box is emptied after a successful submit.
        assertEquals("", text.getText().toString());
        // The next feedback, with no image picked, carries none.
        text.setText("Thanks");
        click(R.id.btn_submit);
        // Waits until the second submission adds a second entry under the same number.
        TestHost.idleUntil(() -> ((Map<?, ?>) val("feedback/" + ME)).size() == 2);
        for (Object e : ((Map<?, ?>) val("feedback/" + ME)).values()) {
            // For each entry, having no image URL must match being the Thanks message, so only the
            // first entry carries an image.
            assertEquals("Thanks".equals(((Map<?, ?>) e).get("message")), !((Map<?, ?>) e).containsKey("feedbackImageURL"));
        }
    }

    @Test
    public void termsPageLoadsInTheWebView() {
        openSettings(true);
        click(R.id.ll_privacy_policy);
        WebView web = current().getView().findViewById(R.id.webview);
        // Checks the exact URL the web view last loaded.
        assertEquals("https://github.com/example-dev/sesh-privacy/wiki/Sesh-Terms-and-Privacy-Policy",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void inviteSharesTheTextSignedWithMyName() {
        openSettings(true);
        click(R.id.ll_invite_contacts);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must carry the join line and end with three newlines followed by the
        // user's name.
        assertTrue(text, text.contains("Join Sesh: http://onelink.to/sesh") && text.endsWith("\n\n\nAnn"));
    }

    @Test
    public void rateOpensTheAppLink() {
        openSettings(true);
        click(R.id.ll_rate_us);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Rate opens a view intent on the same link the invite text uses.
        assertEquals(Uri.parse("http://onelink.to/sesh"), view.getData());
    }

    @Test
    public void logOutClearsTheSessionAndStartsOver() {
        openSettings(true);
        // A contact row is inserted so that the log out's clearing of the contacts table can be
        // seen.
        ContactsDBHelper contacts = new ContactsDBHelper(app);
        contacts.insertRecord(Collections.singletonList(member(8, "+15550008", "Bob", false)));
        // Logging into chat first gives the log out a chat session to end.
        LoginUtils.agoraLoginToChat(app, "7", new Chat());
        click(R.id.ll_log_out);

        // The device token is overwritten with "logout" on both the number-keyed and id-keyed
        // records.
        assertEquals("logout", val("users/" + ME + "/devicetoken"));
        assertEquals("logout", val("appusers/7/devicetoken"));
        assertEquals(0, contacts.getRowCount());
        assertTrue(CommonUtil.getSharedPref(app).getAll().isEmpty());
        Chat join = new Chat();
        // After log out, joining a channel through the app's chat API must fail, which Chat
        // records as "refused".
        AGChatApplication.the(app).getmAgoraAPI().createChannel("c1", null).join(join);
        TestHost.idleUntil(() -> join.result != null);
        assertEquals("refused", join.result);
        // Log out starts SplashActivity and finishes Home.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // The session guard on my record does not take the log out for another device's sign-in.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Records how a chat call ended. */
    private static class Chat implements ResultCallback<Void> {
        /**
         * Volatile so a result written by a callback thread is seen by the main thread polling in
         * idleUntil.
         */
        volatile String result;

        @Override
        public void onSuccess(Void v) {
            result = "done";
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {
            result = "refused";
        }
    }

    /** The code's own refusals: profile and feedback write nothing; no safety group to show. */
    @Test
    public void profileFeedbackAndSafetyContactsRefusals() {
        // No group is seeded, so the safety contacts entry at the end has nothing to show.
        openSettings(false);

        click(R.id.ll_my_profile);
        View profile = current().getView();
        EditText name = profile.findViewById(R.id.edit_name);
        EditText email = profile.findViewById(R.id.edit_email);
        // The name field starts filled with the stored name and email is empty, so the email check
        // fires.
        click(R.id.btn_continue);
        assertEquals("Please enter your email.", ShadowToast.getTextOfLatestToast());
        email.setText("ann@example");
        click(R.id.btn_continue);
        // An address with no dot after the at sign is refused as invalid.
        assertEquals("Please enter valid email address.", ShadowToast.getTextOfLatestToast());
        name.setText("  ");
        click(R.id.btn_continue);
        // A name of spaces counts as empty, and it is reported while the email is still invalid,
        // so the name check runs before email validity.
        assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());
        name.setText("Ann B");
        email.setText("ann@example.com");
        // With no active network the save stops at the connectivity check, and the asserts below
        // show nothing reached the database.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.btn_continue);
        assertEquals("Internet not working, Please check your connection", ShadowToast.getTextOfLatestToast());
        assertEquals("Ann", val("appusers/7/appname"));
        assertNull(val("appusers/7/email"));

        // Photo permissions refused: an alert pointing to the app's settings.
        click(R.id.uploadImageText);
        // Permissions were not granted in this test, so tapping upload makes Home request them.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Every requested permission is answered as denied.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(alert.getText().toString().startsWith("These Permissions required"));

        // Back returns to settings before the next entry is opened.
        home.onBackPressed();
        TestHost.idle();
        click(R.id.ll_feedback);
        click(R.id.btn_submit);
        assertEquals("Please enter your feedback.", ShadowToast.getTextOfLatestToast());
        // An empty feedback writes no feedback node at all.
        assertNull(val("feedback"));

        home.onBackPressed();
        TestHost.idle();
        click(R.id.ll_my_safety_sesh_contacts);
        assertEquals("Currently there are no active safety sesh groups are present.", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof SettingsFragment);
    }

    /** My Profile's Continue with no user record in the database says to try again instead of crashing. */
    @Test
    public void profileWithoutAUserRecordAsksToTryAgain() {
        openSettings(false);
        // The user's appusers record is removed after sign-in, so the profile has nothing to save
        // into.
        TestHost.db("appusers/7").removeValue();
        click(R.id.ll_my_profile);
        View profile = current().getView();
        ((EditText) profile.findViewById(R.id.edit_name)).setText("Ann B");
        ((EditText) profile.findViewById(R.id.edit_email)).setText("ann@example.com");
        click(R.id.btn_continue);
        assertEquals("Profile not loaded yet, please try again.", ShadowToast.getTextOfLatestToast());
        // The refusal keeps the profile screen open and does not recreate the removed record.
        assertTrue(current() instanceof MyProfileFragment);
        assertNull(val("appusers/7"));
    }

    @Test
    public void versionAndSafetySeshEntries() {
        SettingsFragment settings = openSettings(true);
        // The version label is read from the settings view as first shown.
        assertEquals("Version 1.0", ((TextView) settings.getView().findViewById(R.id.tv_version)).getText().toString());
        click(R.id.ll_my_safety_sesh_contacts);
        // With b1 seeded the safety contacts entry opens the group info screen rather than the
        // no-groups toast.
        assertTrue(current() instanceof SafetySeshGroupInfo);
        assertEquals("My Safety Contacts", ((TextView) current().getView().findViewById(R.id.text_main_title)).getText().toString());
        home.onBackPressed();
        TestHost.idle();
        click(R.id.ll_my_safety_sesh_dependants);
        assertTrue(current() instanceof SafetySeshDependants);
    }
}
