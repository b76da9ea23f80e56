/*
 * Drives HomeActivity against the replacement database: each test signs in through TestHost,
 * starts Home, changes the records under users/<number> or appusers/<qbid> and runs the looper. It
 * then checks whether Home signed out back to Splash or kept running with rewritten fields. The
 * home field holds the Home now open; a test that starts Home twice closes the first itself, and
 * the @After closes the last.
 */
package com.app.sesh.activity;

import android.content.Intent;

import com.app.sesh.TestHost;
import com.app.sesh.utils.CommonUtil;
import com.google.firebase.messaging.PushDelivery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static final String NUMBER = "15550001111";
    /**
     * Reassigned on each start; whichever instance it holds at the end is the one closeHome tears
     * down.
     */
    private ActivityController<HomeActivity> home;

    @After
    public void closeHome() {
        TestHost.closeHome(home);
    }

    private static Object value(String path) {
        return TestHost.db(path).getSnapshotNow().getValue();
    }

    /**
     * Three signs of a sign-out, all needed: Splash is the next activity, Home is finishing, and
     * is_verified is false (a removed key also reads false through the default).
     */
    private void assertBackAtTheStart() {
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.get().isFinishing());
        assertFalse(CommonUtil.getSharedPref(RuntimeEnvironment.getApplication()).getBoolean("is_verified", false));
    }

    @Test
    public void signsOutWhenAnotherDeviceTakesTheAccountOrTheRecordTurnsInvalid() {
        TestHost.signIn(11, NUMBER, "Ann");
        home = TestHost.startHome();
        assertFalse(home.get().isFinishing());

        // The same number signs in on another phone, which writes its own token.
        TestHost.db("users/" + NUMBER + "/devicetoken").setValue("other-phone-token");
        // Runs Home's reaction to the changed token on the main looper; without it the toast and
        // the sign-out would not have happened yet.
        TestHost.idle();
        assertEquals("This account is logged in from another device", ShadowToast.getTextOfLatestToast());
        assertBackAtTheStart();
        // On this path both records' tokens are overwritten with "logout", unlike the
        // invalid-record case below.
        assertEquals("logout", value("users/" + NUMBER + "/devicetoken"));
        assertEquals("logout", value("appusers/11/devicetoken"));
        // The first Home is closed before signing in again, so it is not still open while the
        // second one runs.
        TestHost.closeHome(home);

        // A record without its name is invalid: signed out, and the tokens are left as they are.
        String token = TestHost.signIn(11, NUMBER, "Ann").getCustomData();
        home = TestHost.startHome();
        // Removing appname is what makes the record invalid here; the token itself stays the same.
        TestHost.db("users/" + NUMBER + "/appname").removeValue();
        TestHost.idle();
        assertBackAtTheStart();
        assertEquals(token, value("users/" + NUMBER + "/devicetoken"));
    }

    @Test
    public void newPushTokenIsSavedAndWrittenWithTypeAndroid() {
        TestHost.signIn(11, NUMBER, "Ann");
        // Both records are set to ios before Home starts, so the two asserts after the start show
        // that start-up writes type android.
        TestHost.db("appusers/11/type").setValue("ios");
        TestHost.db("users/" + NUMBER + "/type").setValue("ios");
        home = TestHost.startHome();
        assertEquals("android", value("appusers/11/type"));
        assertEquals("android", value("users/" + NUMBER + "/type"));

        // Hands the app a new push token as the messaging host would; the idle then lets the app
        // save it and write it to both records.
        PushDelivery.newToken("fresh-token");
        TestHost.idle();
        assertEquals("fresh-token", CommonUtil.getSharedPref(RuntimeEnvironment.getApplication()).getString("token", ""));
        assertEquals("fresh-token", value("users/" + NUMBER + "/devicetoken"));
        assertEquals("fresh-token", value("appusers/11/devicetoken"));
        assertFalse(home.get().isFinishing());

        // The next start writes this install's token again: still the fresh one, so no sign-out.
        TestHost.closeHome(home);
        home = TestHost.startHome();
        assertEquals("fresh-token", value("users/" + NUMBER + "/devicetoken"));
        assertFalse(home.get().isFinishing());
        // Null shows the restart opened no Splash, since the token it writes matches the stored
        // one.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }
}
