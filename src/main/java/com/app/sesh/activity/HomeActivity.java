/*
 * Main screen that hosts the fragment container and watches the signed-in user's Firebase record.
 * onCreate loads the current user, shows HomeFragment, writes the messaging token and platform
 * type to two user nodes, sets up the sync account and logs background restriction. Between
 * onStart and onStop the activity is on the Otto bus and listens to the user's raw path. Invalid
 * data, or a token from another device, logs the user out and returns to SplashActivity.
 * replaceFragment keeps one back-stack entry per fragment class, and back on the home fragment
 * needs two presses to exit.
 */
package com.app.sesh.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.app.sesh.Agora.AgoraChatDialog;
import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.R;
import com.app.sesh.SeshApp;
import com.app.sesh.fragment.HomeFragment;
import com.app.sesh.model.UserList;
import com.app.sesh.newcontactssync.SyncConstants;
import com.app.sesh.utils.BusProvider;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.FirebaseGroup;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.GroupChangeListenerService;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.ServiceUtils;
import com.app.sesh.utils.utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends AppCompatActivity {
    private static final String TAG = "HomeActivity";
    public static boolean typeBroadcast = false, typeVideo = false;
    private AgoraUser currentUser;
    boolean closeApp = false;



    /**
     * Each change to the user's raw record is checked twice: first by
     * CommonUtil.validateUserFBData, then by comparing the token saved in preferences with the one
     * in the record. Either failure detaches this listener before logging out, so it stops firing
     * for an activity that is finishing.
     */
    ValueEventListener rootUserInformation = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            Log.e(TAG, "user onDataChange: " + dataSnapshot.toString());
            Log.e(TAG, "onDataChange: " + dataSnapshot.toString());
            MyDataModel replceDataModel = dataSnapshot.getValue(MyDataModel.class);
            boolean isUserValid = CommonUtil.validateUserFBData(replceDataModel, HomeActivity.this);

            if (!isUserValid) {

                removeListners();
                CommonUtil.logout(HomeActivity.this, false);
                Intent mainIntent = new Intent(HomeActivity.this, SplashActivity.class);
                startActivity(mainIntent);
                finish();
            } else {
                String token = CommonUtil.getSharedPref(HomeActivity.this).getString("token", "");
                // An empty saved token counts as a mismatch, so that device is logged out the same
                // way as one whose token was replaced. Logout gets true here but false for invalid
                // data.
                if (token.isEmpty() || !token.equals(replceDataModel.getToken())) {
                    Log.e(TAG, "validateUserFBData:user logging from another account token " + replceDataModel.getToken());
                    utils.showToast(HomeActivity.this, "This account is logged in from another device");
                    removeListners();
                    CommonUtil.logout(HomeActivity.this, true);
                    Intent mainIntent = new Intent(HomeActivity.this, SplashActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
            }
        }

        // Cancelled reads are ignored, so a cancel leaves the current session as it is.
        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    /**
     * Process-wide map that keeps insertion order through LinkedHashMap. The synchronized wrapper
     * makes single get and put calls atomic, but iterating over it still needs a lock on the map
     * itself.
     */
    public static Map<String, FirebaseGroup> mGroups = Collections.synchronizedMap(new LinkedHashMap<String, FirebaseGroup>());

    public static Map<String, FirebaseGroup> getGroups() {
        return mGroups;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e(TAG, "onSaveInstanceState: ");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.e(TAG, "onRestoreInstanceState: ");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate: ");
        setContentView(R.layout.activity_home);

        // From API 26 the system is asked to dismiss the keyguard. The null callback means success
        // or failure is never reported back.
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            myKM.requestDismissKeyguard(this, null);
        }

        // currentUser has to be set before onStart, because attachListners reads the phone number
        // from it. The null checks there reload it if it is missing.
        currentUser = CommonUtil.getCurrentUser(this);
        replaceFragment(new HomeFragment());
        FBEventLog.logevent(this, CustomEvent.mainScreenOpen, null);
        updateTokenInAppUsersNode();
        // The sync account (a second add is a no-op): the system's sync runs SyncAdapter for it.
        Account account = new Account(SyncConstants.ACCOUNT, SyncConstants.ACCOUNT_TYPE);
        AccountManager.get(this).addAccountExplicitly(account, null, null);
        // Marks the account syncable (1) for the authority held in AUTHTOKEN_TYPE and lets that
        // authority sync automatically.
        ContentResolver.setIsSyncable(account, SyncConstants.AUTHTOKEN_TYPE, 1);
        ContentResolver.setSyncAutomatically(account, SyncConstants.AUTHTOKEN_TYPE, true);


        // From API 28 background restriction comes from ActivityManager; older versions use
        // Context.isRestricted() instead. The result is sent as text, for example "Value: true".
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        Boolean isBackgroundRestricted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isBackgroundRestricted = activityManager.isBackgroundRestricted();
        } else {
            isBackgroundRestricted = isRestricted();
        }
        ((SeshApp) this.getApplication()).updateBackgroundRestrictedEnableInFirebaseNodeLogs(
                "BackgroundRestriction",
                "Value: "+isBackgroundRestricted,
                this
        );


        // These two values only feed the log line below, along with the navigation bar height.
        Boolean key = ViewConfiguration.get(this).hasPermanentMenuKey();
        Boolean bool = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        Log.e(TAG, bool + "  Key: " + key+height());

    }

    /**
     * Reads the platform dimen navigation_bar_height and returns it in pixels, truncated to int,
     * or 0 when the resource is not found. Example: a 48dp bar at density 2.625 gives 126.0, which
     * is returned as 126.
     */
    private int height() {
        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return (int) resources.getDimension(resourceId);
        }
        return 0;
    }



    /**
     * Otto routes posted events by parameter type: FirebaseGroup events come here, and any String
     * posted on the bus goes to onNoGroupReceived. Both handlers only log.
     */
    @Subscribe
    public void onGroupReceived(FirebaseGroup group) {
        Log.e(TAG, "onGroupReceived ,Groupname: " + group.getGroupName());

    }
    @Subscribe
    public void onNoGroupReceived(String errorMessage) {
        Log.e(TAG, "onNoGroupReceived " + errorMessage);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // An exception from registering is logged instead of aborting onStart, so attachListners
        // still runs.
        try {
            BusProvider.getInstance().register(this);
        } catch (Exception e) {
            Log.e(TAG, "onStart: ", e);
        }
        attachListners();

    }
    /**
     * Unregistering and detaching here pairs with register and attach in onStart, so
     * callbacks stop while the screen is hidden.
     */
    @Override
    protected void onStop() {
        Log.e(TAG, "onStop: ");
        BusProvider.getInstance().unregister(this);
        removeListners();
        super.onStop();
    }

    /**
     * Removal must pass the same listener instance that attachListners added. If this runs before
     * currentUser is set, the user is loaded first so the path can be built.
     */
    public void removeListners() {
        if (currentUser == null)
            currentUser = CommonUtil.getCurrentUser(this);

        FirebaseListeners.getRawUserPath(String.valueOf(currentUser.getPhone())).removeEventListener(rootUserInformation);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After setIntent, later getIntent calls return this newest intent rather than the one
        // that created the activity.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume: ");
        super.onResume();
        // The listener is attached in onStart and removed in onStop, so a pause and resume
        // without a stop leaves it attached once.

    }

    /**
     * Adds rootUserInformation to the user's raw path, keyed by phone number. Firebase calls it
     * once with the current value and then on every change.
     */
    private void attachListners() {
        if (currentUser == null)
            currentUser = CommonUtil.getCurrentUser(this);
        FirebaseListeners.getRawUserPath(String.valueOf(currentUser.getPhone())).addValueEventListener(rootUserInformation);
    }

    /**
     * Names each back-stack entry after the fragment's class, which keeps one entry per class.
     * popBackStackImmediate with that name and flag 0 pops everything above the matching entry and
     * returns true if one exists; the fragment passed in is then discarded. Example: with stack
     * Home, A, B, a new A pops B and shows the existing A. With no A on the stack, a new entry is
     * pushed instead.
     */
    public void replaceFragment(@NonNull Fragment fragment) {

        if (fragment != null) {
            boolean isFragmentInBackStack = getSupportFragmentManager().popBackStackImmediate(fragment.getClass().getName(), 0);
            Log.e(TAG, "replaceFragment: adding to backstack " + fragment.getClass().getName());

            if (!isFragmentInBackStack) {
                Log.e(TAG, "replaceFragment: not in stack");
                String fragmentTag = fragment.getClass().getName();
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                        .replace(R.id.frag_container, fragment)
                        .addToBackStack(fragmentTag)
                        .commitAllowingStateLoss();
            } else {
                Log.e(TAG, "replaceFragment: in stack");
            }
        }
    }

    /**
     * Unlike replaceFragment, this always pushes a new entry, even for a class already on the
     * stack. The group, dialog, group type and user name are stored as the fragment's arguments.
     */
    public void replaceFragmentForSafetySesh(@NonNull Fragment fragment, FirebaseGroup group, AgoraChatDialog qbDialog, String groupType, String userName) {

        if (fragment != null) {
            String fragmentTag = fragment.getClass().getName();
            Bundle bundle = new Bundle();
            bundle.putSerializable("firebase_group", group);
            bundle.putSerializable("qb_dialog", qbDialog);
            bundle.putString("group_type", groupType);
            bundle.putString("userName", userName);
            fragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.frag_container, fragment)
                    .addToBackStack(fragmentTag)
                    .commitAllowingStateLoss();

        }
    }

    /**
     * Adds the fragment on top without removing the current one, so both stay in the container. It
     * uses commit, which the platform refuses once state has been saved.
     */
    public void addFragment2(@NonNull Fragment fragment) {

        if (fragment != null) {
            String fragmentTag = fragment.getClass().getName();
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                    .add(R.id.frag_container, fragment)
                    .addToBackStack(fragmentTag)
                    .commit();
        }
    }
    private void popStack() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed() {
        // With more than one entry, back pops one. With one or none, a visible fragment other than
        // HomeFragment is swapped for home, and the double-press exit applies only on home.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            popStack();
        } else {
            Fragment fragment = getVisibleFragment();
            if (fragment != null) {
                if (!(fragment instanceof HomeFragment)) {
                    replaceFragment(new HomeFragment());
                    return;
                }
            }

            if (closeApp) {
                finish();
                super.onBackPressed();
            } else {
                // A second back press while the timer runs closes the app
                CommonUtil.showLongToast(this, "Press back button again to exit ");
                // closeApp turns true on the first tick, right after start, and back to false when
                // the ten seconds end. Each press made while closeApp is false starts another
                // timer.
                new CountDownTimer(10000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        closeApp = true;
                    }

                    @Override
                    public void onFinish() {
                        closeApp = false;
                    }
                }.start();
            }
        }
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        // The "update" action reaches only receivers registered with LocalBroadcastManager in this
        // process. It is sent before super.onRestart runs.
        Intent intent = new Intent("update");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy: ");
        // The group listener service is stopped only if it is running, so it ends together with
        // the activity.
        if (ServiceUtils.isListenerServiceRunning(this, GroupChangeListenerService.class))
            stopService(new Intent(this, GroupChangeListenerService.class));
        super.onDestroy();
    }


    /**
     * This receiver is an inner, non-static class so it can pass the enclosing activity to
     * setUpUserListener. Both CONNECTED and DISCONNECTED rebuild the user listener; other states,
     * such as CONNECTING, are ignored.
     */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                if (netInfo != null && netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    Log.d("Network", "Internet YAY");
                    FirebaseListeners.setUpUserListener(HomeActivity.this);
                } else if (netInfo != null && netInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                    Log.d("Network", "No internet :(");
                    FirebaseListeners.setUpUserListener(HomeActivity.this);
                }
            }
        }
    }



    /**
     * Returns the first visible fragment in FragmentManager order, or null when the list is null
     * or no fragment is visible.
     */
    public Fragment getVisibleFragment() {
        FragmentManager fragmentManager = HomeActivity.this.getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    /**
     * The direct getToken call only logs the token. The async instance-id result is written as
     * devicetoken to both the app-user node and the current-user node. That listener is bound to
     * this activity, so the Tasks API drops it if the activity stops first. The type writes below
     * run at once, whatever happens to the token.
     */
    private void updateTokenInAppUsersNode() {

        Log.e(TAG, "Tokenn:  " +FirebaseInstanceId.getInstance().getToken());

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(this,   (task) -> {
            // getResult() throws if the task failed, so a failed token request is skipped.
            if (!task.isSuccessful() || task.getResult() == null) return;
            String tokenlisnter = task.getResult().getToken();
            Log.e(TAG, "Tokenn inside completeListner:  " +tokenlisnter);
            if (tokenlisnter != null && !tokenlisnter.isEmpty()) {
                FirebaseListeners.getCurrentAppUserNode().child("devicetoken").setValue(tokenlisnter).addOnCompleteListener((task2) -> {
                    Log.e(TAG, "Appusers Token updated");
                });
                FirebaseListeners.getCurrentUserNode().child("devicetoken").setValue(tokenlisnter).addOnCompleteListener((task2) -> {
                    Log.e(TAG, "Current  App User Token updated");
                });

            }
        });


        FirebaseListeners.getCurrentAppUserNode().child("type").setValue("android").addOnCompleteListener((task2) -> {
            Log.e(TAG, "App User Type updated");
        });
        FirebaseListeners.getCurrentUserNode().child("type").setValue("android").addOnCompleteListener((task2) -> {
            Log.e(TAG, "Current  App User Type updated");
        });

    }

    /**
     * Reads the whole users node once, maps each child to UserList, and logs the app name of
     * entries whose qbid equals the constant.
     */
    private void recordDeleteQuery() {
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("users/");
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e("USER_LIST", dataSnapshot.exists() + "  inside data ");
                for (DataSnapshot userdata : dataSnapshot.getChildren()) {
                    UserList user = userdata.getValue(UserList.class);
                    if (user.getQbid()==1483){
                        Log.e("USER_LIST", "name:  " + user.getAppname());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("USER_LIST", "error   " + databaseError.getMessage());

            }
        });

    }

}
