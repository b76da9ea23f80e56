/*
 * Robolectric tests for phone sign-in from the launcher: the phone screen requests a code, the
 * verification screen checks six typed digits, and a new number continues to InformationFragment
 * to give a photo, name and email. Codes are never known in advance; smsCode reads the last code
 * logged under the FirebaseAuth tag for the number. openPhoneScreen pauses the choreographer, so
 * time advances only through step, one 16 ms frame, and waitFor repeats step with real sleeps
 * until a condition holds or 10 s pass. Results are checked in database snapshots through
 * TestHost.db, shared preferences, started activities and services, and toasts.
 */
package com.app.sesh.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.app.sesh.R;
import com.app.sesh.TestHost;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.activity.RegisterActivity;
import com.app.sesh.activity.SplashActivity;
import com.app.sesh.sync_contect.ContactService;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.utils;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.app.sesh.TestHost.db;
import static com.app.sesh.TestHost.registerUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone sign-in from the start: request the code, verify it, resend it, sign up. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Order matters: typeCode puts the code's digit i into the field PINS[i].
     */
    private static final int[] PINS = {R.id.edit_pin1, R.id.edit_pin2, R.id.edit_pin3,
            R.id.edit_pin4, R.id.edit_pin5, R.id.edit_pin6};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void requestCodeOpensVerificationWithThisInstallsToken() throws Exception {
        RegisterActivity a = openPhoneScreen();
        requestCode(a, "US", "2015550123");
        assertTrue(ShadowToast.showedToast("Code sent on your phone"));
        assertTrue(screen(a) instanceof VarificationFragment);
        // The shown number is the country code 1 joined to the ten typed digits, with no plus
        // sign.
        assertEquals("12015550123", ((TextView) a.findViewById(R.id.txt_phone)).getText().toString());
        assertEquals(6, smsCode("12015550123").length());
        // The token saved in preferences is this install's instance token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), CommonUtil.getSharedPref(app).getString("token", ""));
    }

    @Test
    public void knownUserVerifiesAndGoesHome() throws Exception {
        // User 7 is registered with a different device's token, so a successful sign-in must
        // replace it.
        registerUser(7, "12015550123", "Alex", "other-device");
        RegisterActivity a = openPhoneScreen();
        requestCode(a, "US", "2015550123");
        typeCode(a, smsCode("12015550123"));
        waitFor(a::isFinishing);

        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, db("users/12015550123/devicetoken").getSnapshotNow().getValue());
        // The token is replaced on both the number-keyed users record and the id-keyed appusers
        // record.
        assertEquals(token, db("appusers/7/devicetoken").getSnapshotNow().getValue());
        assertEquals(token, CommonUtil.getSharedPref(app).getString("token", ""));
        assertTrue(CommonUtil.getSharedPref(app).getBoolean("is_verified", false));
        assertEquals("7", CommonUtil.getCurrentUser(app).getId());
    }

    @Test
    public void resendSendsANewCodeThatSignsIn() throws Exception {
        RegisterActivity a = openPhoneScreen();
        requestCode(a, "IN", "9876543210");
        a.findViewById(R.id.txt_resend).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The resend dialog is prefilled with country code 91 joined to the number.
        assertEquals("919876543210", ((EditText) dialog.findViewById(R.id.edit_phone)).getText().toString());
        dialog.findViewById(R.id.resend).performClick();
        step();
        // Two code log lines for the number, one for the first request and one for the resend.
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseAuth").stream()
                .filter(l -> l.msg.startsWith("SMS code for +919876543210")).count());
        // smsCode returns the last logged code, so the resent code is the one typed.
        typeCode(a, smsCode("919876543210"));
        waitFor(() -> screen(a) instanceof InformationFragment);
    }

    /** From the start on a new install: each permission allowed when asked, a photo taken, native graphics. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newUserVerifiesAndSignsUp() throws Exception {
        // The phone book holds one contact that is also registered user 5 with its own push token,
        // so the sign-up can notify it.
        TestHost.phoneBook(new String[]{"Ravi", "+91 98000 00001"});
        registerUser(5, "919800000001", "Ravi", "ravi-token");
        Map<String, Object> invite = new HashMap<>();
        invite.put("gqbid", "g1");
        invite.put("groupname", "Hike");
        invite.put("GroupType", "video");
        // The number is invited to group g1 both under invited/ and in g1's invitedmembers, so
        // sign-up has an invitation to accept.
        db("invited/919876543210/groups/g1").setValue(invite);
        Map<String, Object> invited = new HashMap<>();
        invited.put("number", "919876543210");
        invited.put("name", "Priya");
        db("appgroups/g1/invitedmembers/919876543210").setValue(invited);

        RegisterActivity a = openPhoneScreen();
        requestCode(a, "IN", "9876543210");
        typeCode(a, smsCode("919876543210"));
        waitFor(() -> screen(a) instanceof InformationFragment);
        // Contact permissions are asked before camera and audio; allow fails if the order or names
        // differ.
        allow(a, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        allow(a, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The host runs the contact sync the app started, until it has cached the registered contacts.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(ContactService.class.getName(), sync.getComponent().getClassName());
        // Runs the sync service once with the intent the app started.
        Robolectric.buildIntentService(ContactService.class, sync).create().startCommand(0, 1);
        waitFor(() -> utils.getContactDetails(app) != null);

        takePhoto(a);
        ((EditText) a.findViewById(R.id.edit_name)).setText("Priya Sharma");
        ((EditText) a.findViewById(R.id.edit_email)).setText("priya@example.com");
        a.findViewById(R.id.btn_continue).performClick();
        waitFor(a::isFinishing);
        waitFor(() -> ShadowLog.getLogsForTag("PushDelivery").stream()
                .anyMatch(l -> l.msg.startsWith("send to ravi-token") && l.msg.contains("Priya Sharma has joined Sesh!")));

        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        String token = FirebaseInstanceId.getInstance().getToken();
        // The new user is created under appusers/1, and the asserts below read its fields.
        Map<?, ?> me = (Map<?, ?>) db("appusers/1").getSnapshotNow().getValue();
        assertEquals("Priya Sharma", me.get("appname"));
        assertEquals(token, me.get("devicetoken"));
        assertTrue(new File(Uri.parse((String) me.get("image")).getPath()).isFile());
        // The accepted invitation leaves g1 as the user's only group.
        assertEquals(Collections.singleton("g1"), ((Map<?, ?>) me.get("groups")).keySet());
        assertEquals(1L, ((Number) db("users/919876543210/qbid").getSnapshotNow().getValue()).longValue());
        // Accepting marks the new member registered in g1 and removes both invitation records.
        assertEquals(1L, ((Number) db("appgroups/g1/members/1/isRegistered").getSnapshotNow().getValue()).longValue());
        assertNull(db("appgroups/g1/invitedmembers/919876543210").getSnapshotNow().getValue());
        assertNull(db("invited/919876543210").getSnapshotNow().getValue());
        // One notification is stored for the registered contact's number.
        assertEquals(1, db("notifications/919800000001").getSnapshotNow().getChildrenCount());
        assertTrue(CommonUtil.getSharedPref(app).getBoolean("is_verified", false));
        assertEquals("1", CommonUtil.getCurrentUser(app).getId());
    }

    /** A number that was invited but holds no group invitations signs up and lands on Home, with no spinner left. */
    @Test
    public void invitedNumberWithoutGroupsSignsUpAndGoesHome() throws Exception {
        // Granting everything up front means no permission request interrupts the flow.
        grantAll();
        // The invited record holds only the number, with no groups below it.
        db("invited/919876543210/number").setValue("919876543210");
        RegisterActivity a = openPhoneScreen();
        requestCode(a, "IN", "9876543210");
        typeCode(a, smsCode("919876543210"));
        waitFor(() -> screen(a) instanceof InformationFragment);
        pickPhoto(a);
        ((EditText) a.findViewById(R.id.edit_name)).setText("Priya");
        ((EditText) a.findViewById(R.id.edit_email)).setText("priya@example.com");
        a.findViewById(R.id.btn_continue).performClick();
        waitFor(a::isFinishing);

        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The latest dialog, the progress dialog, must have been dismissed before Home opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Priya", db("users/919876543210/appname").getSnapshotNow().getValue());
    }

    @Test
    public void phoneScreenRefusals() throws Exception {
        RegisterActivity a = openPhoneScreen();
        // An empty number is refused before any code is requested.
        requestCode(a, "US", "");
        assertTrue(ShadowToast.showedToast("Please enter your phone number."));
        // Five digits are too short for a US number, so the format check refuses it and the phone
        // screen stays.
        requestCode(a, "US", "12345");
        assertTrue(ShadowToast.showedToast("The format of the phone number provided is incorrect"));
        assertTrue(screen(a) instanceof PhoneFragment);
    }

    @Test
    public void codeAndSignUpRefusals() throws Exception {
        grantAll();
        RegisterActivity a = openPhoneScreen();
        requestCode(a, "IN", "9876543210");
        a.findViewById(R.id.txt_resend).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_phone)).setText("98765");
        dialog.findViewById(R.id.resend).performClick();
        assertTrue(ShadowToast.showedToast("Please enter a valid number."));

        String code = smsCode("919876543210");
        // Picks a six-digit code that differs from the real one: if the real code is 000000 it
        // types 111111.
        typeCode(a, code.equals("000000") ? "111111" : "000000");
        assertTrue(ShadowToast.showedToast("Invalid Code."));
        assertTrue(screen(a) instanceof VarificationFragment);
        // The default is true, so this passes only if is_verified is stored and false.
        assertFalse(CommonUtil.getSharedPref(app).getBoolean("is_verified", true));

        typeCode(a, code);
        waitFor(() -> screen(a) instanceof InformationFragment);
        // Continue with nothing filled is refused for the photo first.
        a.findViewById(R.id.btn_continue).performClick();
        assertTrue(ShadowToast.showedToast("Please upload your image."));
        pickPhoto(a);
        ((EditText) a.findViewById(R.id.edit_email)).setText("priya@example.com");
        a.findViewById(R.id.btn_continue).performClick();
        // With photo and email but no name, the name check fires.
        assertTrue(ShadowToast.showedToast("Please enter your name."));
        // One more frame shows the refusal did not finish the activity or create a users record.
        step();
        assertFalse(a.isFinishing());
        assertNull(db("users/919876543210").getSnapshotNow().getValue());
    }

    /**
     * The launcher, then the intro's Skip: the phone screen as the app opens it. From then on
     * frames wait for the clock (see step), or a progress dialog left showing, its dots animating
     * for ever, would keep the looper busy and a broken job would hang instead of failing.
     */
    private static RegisterActivity openPhoneScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.textSkipp).performClick();
        // RegisterActivity is built from the intent Skip started, so it gets whatever extras that
        // intent carries.
        Intent next = shadowOf(splash).getNextStartedActivity();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        ShadowChoreographer.setPaused(true);
        return register;
    }

    /** Runs the main looper for one frame's time. */
    private static void step() {
        // Advances the paused clock by 16 ms and runs every main-looper task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Steps until the condition holds, giving the server's threads time; fails after 10 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock, separate from the looper's clock that step advances.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step();
            // The real sleep gives background threads time to deliver results to the main looper.
            Thread.sleep(10);
        }
    }

    /** Picks the country in the picker, types the number and presses Done. */
    private static void requestCode(Activity a, String country, String number) {
        a.findViewById(R.id.ccp).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter countries = picker.getListView().getAdapter();
        for (int i = 0; i < countries.getCount(); i++) {
            // Matches items whose text ends in a space and the country code; every match is
            // clicked.
            if (countries.getItem(i).toString().endsWith(" " + country)) {
                shadowOf(picker).clickOnItem(i);
            }
        }
        EditText phone = a.findViewById(R.id.edit_phone);
        phone.setText(number);
        // The code is requested from the keyboard's Done action, not a button.
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        step();
    }

    /** The last code the sign-in stand-in "sent" to +number. */
    private static String smsCode(String number) {
        String prefix = "SMS code for +" + number + ": ";
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAuth")) {
            if (item.msg.startsWith(prefix)) {
                // Later lines overwrite earlier ones, so the last code wins; with no line the
                // result is null.
                code = item.msg.substring(prefix.length());
            }
        }
        return code;
    }

    private static void typeCode(Activity a, String code) {
        // The code needs at least six characters, one per field; a null code throws here.
        for (int i = 0; i < PINS.length; i++) {
            ((EditText) a.findViewById(PINS[i])).setText(code.substring(i, i + 1));
        }
        step();
    }

    private static Fragment screen(RegisterActivity a) {
        // Returns the fragment filling RegisterActivity's fragment_container, which the tests use
        // to tell which sign-in screen is showing.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Upload photo, Choose from Gallery, and the gallery answers with a small real image. */
    private void pickPhoto(Activity a) throws Exception {
        a.findViewById(R.id.uploadImageText).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File image = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 16 by 16 PNG, so decoding the picked file in the app succeeds.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        step();
    }

    /** The user allows the app's pending permission request, which asks for these; the system answers. */
    private void allow(Activity a, String... asked) {
        // The pending permission request appears as an activity started for result; its names must
        // equal the asked list in order.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList(asked), Arrays.asList(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        shadowOf(app).grantPermissions(asked);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
        step();
    }

    /** Upload photo, Take Photo, storage allowed, and the camera writes a small real photo. */
    private void takePhoto(Activity a) throws Exception {
        a.findViewById(R.id.uploadImageText).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Storage permissions are asked after choosing Take Photo and before the camera intent is
        // started.
        allow(a, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written where the app looks for it: a Sesh folder under the external
        // pictures directory, named by the last segment of the output URI.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Sesh/" + output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No result data is sent, since the camera wrote its photo to the output URI.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        step();
    }

    private void grantAll() {
        // Grants all six permissions the sign-in flow asks for, so none of them shows a request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }
}
