package com.app.sesh;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.fragment.HomeFragment;
import com.app.sesh.utils.CommonUtil;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: waiting for the main looper and the back end, and users as sign-up writes them. */
public final class TestHost {

    private TestHost() {
    }

    /** Runs the main looper's due tasks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, giving the replacement server's and the
     * messaging threads time in between; fails after 10 s.
     */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10_000;
        try {
            while (true) {
                idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A finger's tap at the view's centre on the screen: down and up through the activity's window,
     * a frame's time before (the screen laid out) and after (the click that follows).
     */
    public static void tap(Activity activity, View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** The screen draws the activity's window, as a frame does: scrolls under way move on to the clock's time. */
    public static void draw(Activity activity) {
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The phone's contacts provider (the host's): the rows phoneBook gave, as ContactService reads them. */
    public static class PhoneBook extends ContentProvider {
        private static String[][] rows;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] row : rows) {
                c.newRow().add(Phone.DISPLAY_NAME, row[0]).add(Phone.NUMBER, row[1]);
            }
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The phone book holds these {name, number} rows. */
    public static void phoneBook(String[]... rows) {
        PhoneBook.rows = rows;
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    public static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /**
     * A registered user's records as sign-up writes them (appusers/&lt;qbid&gt; and
     * users/&lt;number&gt;), with the given device token.
     */
    public static void registerUser(int qbid, String number, String name, String token) {
        Map<String, Object> user = new HashMap<>();
        user.put("appname", name);
        user.put("name", name);
        user.put("number", number);
        user.put("qbid", qbid);
        user.put("devicetoken", token);
        user.put("type", "android");
        user.put("image", "null");
        db("appusers/" + qbid).setValue(user);
        Map<String, Object> raw = new HashMap<>(user);
        raw.remove("name");
        raw.put("verified", "verified");
        db("users/" + number).setValue(raw);
    }

    /**
     * This install signed in as the given user: the records with this install's push token, and
     * the preferences that the sign-in code saves.
     */
    public static AgoraUser signIn(int qbid, String number, String name) {
        String token = FirebaseInstanceId.getInstance().getToken();
        registerUser(qbid, number, name, token);
        AgoraUser me = new AgoraUser();
        me.setId(String.valueOf(qbid));
        me.setPhone(number);
        me.setName(name);
        me.setCustomData(token);
        CommonUtil.saveCurrentUser(RuntimeEnvironment.getApplication(), me);
        CommonUtil.getSharedPref(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("is_verified", true).putString("uid", String.valueOf(qbid))
                .putString("user_id", String.valueOf(qbid)).putString("number", number).commit();
        return me;
    }

    /**
     * HomeActivity as a signed-in start opens it, set up, with the looper run. The host's part:
     * the process is new (HomeFragment's static group list empty). Close it with closeHome.
     */
    public static ActivityController<HomeActivity> startHome() {
        HomeFragment.mGroupList.clear();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        return home;
    }

    /** Stops and destroys Home, so that its screens leave the app's static bus. */
    public static void closeHome(ActivityController<HomeActivity> home) {
        home.pause().stop().destroy();
    }
}
