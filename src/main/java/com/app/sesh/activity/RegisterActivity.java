package com.app.sesh.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.app.sesh.R;
import com.app.sesh.fragment.PhoneFragment;

/**
 * Hosts the sign-in flow: it opens on the phone number screen, and the fragments move on to the
 * code and profile screens through replaceFragment.
 */
public class RegisterActivity extends AppCompatActivity {
    private static final String TAG = "RegisterActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // After a re-creation the fragment manager restores the current screen itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, new PhoneFragment())
                    .commit();
        }
    }

    /**
     * Shows the next screen; back returns to the previous one, e.g. from the code screen to the
     * phone number. Allowing state loss lets a sign-in callback that arrives while the activity
     * is stopped still move on.
     */
    public void replaceFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }
}
