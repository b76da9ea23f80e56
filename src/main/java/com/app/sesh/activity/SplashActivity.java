package com.app.sesh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.app.sesh.R;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.Constant;

import java.util.ArrayList;

/**
 * The launcher. A user who finished sign-in (the is_verified preference, set by the sign-in
 * fragments) and whose user is saved (CommonUtil.saveCurrentUser) goes straight to HomeActivity;
 * anyone else sees the intro pager, whose Skip opens RegisterActivity (MyAdapter).
 */
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isVerified = CommonUtil.getSharedPref(this).getBoolean(Constant.IS_OTP_VERIFIED, false);
        if (isVerified && !CommonUtil.getCurrentUser(this).getId().isEmpty()) {
            Log.e(TAG, "onCreate: signed in, opening home");
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);
        ArrayList<Integer> images = new ArrayList<>();
        images.add(R.drawable.intro_1);
        images.add(R.drawable.intro_2);
        images.add(R.drawable.intro_3);
        ViewPager pager = findViewById(R.id.intro_pager);
        pager.setAdapter(new MyAdapter(this, images));
    }
}
