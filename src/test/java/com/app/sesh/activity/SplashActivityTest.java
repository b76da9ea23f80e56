/*
 * Tests the first screen. On a new install, whose preferences TestSeshApp clears, Splash shows a
 * three-page intro, and Skip leads to Register showing PhoneFragment. On a verified install,
 * Splash starts Home and finishes. The first test also checks that SeshApp.isInForeground is true
 * after resume and false after pause.
 */
package com.app.sesh.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.app.sesh.R;
import com.app.sesh.SeshApp;
import com.app.sesh.fragment.PhoneFragment;
import com.app.sesh.utils.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void newInstallShowsIntroAndSkipReachesPhoneScreen() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        assertTrue(SeshApp.isInForeground);
        ViewPager pager = splash.findViewById(R.id.intro_pager);
        assertEquals(3, pager.getAdapter().getCount());

        ((TextView) splash.findViewById(R.id.textSkipp)).performClick();
        // getNextStartedActivity takes the intent off the queue; the same intent then builds
        // RegisterActivity, as the system would deliver it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        controller.pause();
        assertFalse(SeshApp.isInForeground);

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        assertTrue(register.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PhoneFragment);
    }

    @Test
    public void signedInInstallGoesHome() {
        // commit writes synchronously, so both values are stored before SplashActivity is built.
        CommonUtil.getSharedPref(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("is_verified", true).putString("userID", "7").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Finishing shows Splash closed itself after starting Home instead of staying underneath
        // it.
        assertTrue(splash.isFinishing());
    }
}
