package com.app.sesh.Agora;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the call activities (through activity.BaseActivity); keeps the support action bar,
 * which is null under a theme without one.
 */
public abstract class AgoraCoreBaseActivity extends AppCompatActivity {
    private static final String TAG = "AgoraCoreBaseActivity";

    protected ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
    }
}
