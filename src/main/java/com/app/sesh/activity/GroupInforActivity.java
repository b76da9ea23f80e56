/*
 * Hosts the group-info screens for the one group passed in the intent, stacking fragments in a
 * single container with back-stack entries. It shows GroupInfo for groups of type video and
 * SafetySeshGroupInfo for all others. Back navigation pops fragments until one remains and then
 * closes the activity. Leaving a group ends the activity with a distinct result for the caller
 * instead.
 */
package com.app.sesh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.app.sesh.R;
import com.app.sesh.fragment.GroupInfo;
import com.app.sesh.fragment.SafetySeshGroupInfo;
import com.app.sesh.utils.FirebaseGroup;

public class GroupInforActivity extends BaseActivity {

    private FirebaseGroup firebaseGroup;
    private Boolean isFromLiveCall = false;
    /**
     * Sent back as the result code, not used as a request code, when the group is left.
     */
    private static final int LIVE_CALL_GROUP_MANAGEMENT = 625;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_infor);
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            firebaseGroup = (FirebaseGroup) bundle.getSerializable("firebaseGroup");
            isFromLiveCall = bundle.getBoolean("isFromLiveCall", false);
            // An intent without a group cannot be shown, so the activity closes.
            if (firebaseGroup == null) {
                finish();
                return;
            }
        }
        // After recreation the fragment manager restores the shown fragment, so adding one again
        // would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }
        if ("video".equals(firebaseGroup.getGroupType())) {
            replaceFragment(GroupInfo.getInstance(firebaseGroup, isFromLiveCall));
        } else {
            // The live-call flag is always false for this screen type.
            replaceFragment(SafetySeshGroupInfo.getInstance(firebaseGroup, false));
        }
    }

    public FirebaseGroup getFirebaseGroup() {
        return firebaseGroup;
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * Each fragment goes on the back stack under its class's simple name. Committing with state
     * loss allowed keeps the call from throwing after state is saved, but such a transaction may
     * not be restored.
     */
    public void replaceFragment(Fragment fragment) {
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.ly_group_info, fragment).addToBackStack(fragment.getClass().getSimpleName())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        for (int i = 0; i < count; ++i) {
            Log.i("GroupInfoActivity", "backpress Found fragment: " + fm.getBackStackEntryAt(i).getName());
        }
        // The first fragment is also a back-stack entry, so popping it would leave an empty
        // container; with one entry left the activity finishes instead.
        if (count > 1) {
            getSupportFragmentManager().popBackStack();
        } else finish();
    }

    public void closeEveryThingOnLeaveGroup() {
        Intent i = new Intent();
        i.putExtra("killEveryThing", true);
        // Result code 625 with killEveryThing set to true tells the caller that this activity
        // ended by leaving the group.
        setResult(LIVE_CALL_GROUP_MANAGEMENT, i);
        finish();
    }
}
