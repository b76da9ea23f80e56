/*
 * Builds the settings screen: initView looks up the toolbar, the version label and each clickable
 * row, and bindControls then fills in the version and attaches one action per row. bindControls
 * reads fields that initView assigns, so it must run after it. Rows either open another fragment
 * through the hosting HomeActivity, hand work to another app with an intent, or log out. The
 * arguments "firebase_group" and "qb_dialog" decide what the safety contacts row opens.
 */
package com.app.sesh.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sesh.Agora.AgoraChatDialog;
import com.app.sesh.R;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.activity.SplashActivity;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.FirebaseGroup;

public class SettingsFragment extends BaseFragment {

    private TextView version;
    /**
     * Row containers from the layout. They are assigned in initView and only become clickable once
     * bindControls attaches listeners.
     */
    LinearLayout ll_my_profile,ll_invite_contacts,ll_log_out, ll_my_safety_sesh_contacts, ll_my_safety_sesh_dependants, ll_feedback,ll_privacy_policy,ll_rate_us;
    /**
     * groupInfo is read from the "firebase_group" argument and is passed on to the safety contacts
     * screen only when dialog is non-null.
     */
    FirebaseGroup group, groupInfo;
    private String groupId;
    private AgoraChatDialog dialog;
    private String groupType,  adminUserName;
    String TAG = "GroupInfo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hands the layout resource to the base class's onCreate overload instead of inflating it
        // here.
        super.onCreate(savedInstanceState, R.layout.fragment_settings);
    }

    @Override
    protected void initView(View view) {
        // Runs before the toolbar image and title are set below, so those views are ready when
        // they are configured.
        initToolBar();
        imgBack.setImageResource(R.drawable.back_icon);
        textMainTitle.setText("Settings");
        version=view.findViewById(R.id.tv_version);
        ll_my_profile=view.findViewById(R.id.ll_my_profile);
        ll_my_safety_sesh_contacts=view.findViewById(R.id.ll_my_safety_sesh_contacts);
        ll_my_safety_sesh_dependants=view.findViewById(R.id.ll_my_safety_sesh_dependants);
        ll_invite_contacts=view.findViewById(R.id.ll_invite_contacts);
        ll_feedback=view.findViewById(R.id.ll_feedback);
        ll_rate_us=view.findViewById(R.id.ll_rate_us);
        ll_privacy_policy=view.findViewById(R.id.ll_privacy_policy);
        ll_log_out=view.findViewById(R.id.ll_log_out);



    }

    @Override
    protected void bindControls() {
        try {
            // Flags of 0 fetch only the basic package info, which is enough for versionName. On
            // any failure the label keeps its layout text and the error is only logged.
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            version.setText("Version "+ versionName);

        }catch (Exception e) {
            Log.e(TAG, " "+e.toString());
        }

        // This line and the three after it sit outside the try, so getArguments() must be
        // non-null. The stored values must also be of these Serializable types, or the casts
        // throw.
        groupInfo = (FirebaseGroup) getArguments().getSerializable("firebase_group");
        dialog = (AgoraChatDialog) getArguments().getSerializable("qb_dialog");
        groupType = getArguments().getString("group_type");
        adminUserName = getArguments().getString("userName");
        // Every row handler casts getActivity() to HomeActivity, so this fragment must be hosted
        // by that activity or a click throws ClassCastException.
        ll_my_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).replaceFragment(new MyProfileFragment());
            }
        });
        ll_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).replaceFragment(new FeedbackAndSuggestionsFragment());
            }
        });
        ll_privacy_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).replaceFragment(new TermsAndPrivacyPolicyFragment());
            }
        });

        ll_privacy_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).replaceFragment(new TermsAndPrivacyPolicyFragment());
            }
        });
        ll_rate_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain ACTION_VIEW on a web link lets the system pick a browser or store app.
                // If nothing can handle it, startActivity throws ActivityNotFoundException.
                Intent playStoreIntent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse("http://onelink.to/sesh"));
                startActivity(playStoreIntent);
            }
        });
        // Both branches open SafetySeshGroupInfo with addFragment2 instead of replaceFragment. A
        // non-null dialog passes groupInfo; a null dialog passes null and also shows a toast
        // saying no group is active.
        ll_my_safety_sesh_contacts.setOnClickListener(view -> {
            if (dialog!=null){
                Fragment safetySeshGroupInfoFragment = SafetySeshGroupInfo.getInstance(groupInfo,true);
                ((HomeActivity) getActivity()).addFragment2(safetySeshGroupInfoFragment);
            }else {
                Fragment safetySeshGroupInfoFragment = SafetySeshGroupInfo.getInstance(null,true);
                ((HomeActivity) getActivity()).addFragment2(safetySeshGroupInfoFragment);
                Toast.makeText(getContext(), "Currently there are no active safety sesh groups are present.", Toast.LENGTH_SHORT).show();

            }


        });
        ll_my_safety_sesh_dependants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).replaceFragment(new SafetySeshDependants());
            }
        });
        ll_invite_contacts.setOnClickListener(view -> {
            // The share message ends with the current user's name, so CommonUtil.getCurrentUser
            // must return a user here.
            String text = "\uD83C\uDF89Let's hang out more! Join Sesh: http://onelink.to/sesh\n" +
                    "\n" + "\n" + "Sesh is a video chat app for group hangouts and personal safety. We can " +
                    "hang out in large groups on video chat and also share broadcasts with our emergency contacts " +
                    "when we are in unsafe situations.\n\n\n"+
                    (CommonUtil.getCurrentUser(getContext()).getName());
            // ACTION_SEND with type text/plain, wrapped in a chooser, lets the user choose any app
            // that accepts shared text.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(sharingIntent, "Sesh"));
        });
        ll_log_out.setOnClickListener(view -> {
            // Order matters: activity listeners are removed before CommonUtil.logout clears the
            // session. The splash screen is started, then this activity finishes so Back cannot
            // return to it.
            try {
                ((HomeActivity) getActivity()).removeListners();
                CommonUtil.logout(getContext(),true);
                startActivity(new Intent(getContext(), SplashActivity.class));
                getActivity().finish();

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }



    private void clearAppData() {
        try {
            // clearing app data
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                ((ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData(); // note: it has a return value!
            } else {
                String packageName = getContext().getPackageName();
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("pm clear "+packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the toolbar back image is handled; clicks on any other view fall through and do
        // nothing.
        switch (view.getId()) {
            case R.id.imgback:
                getActivity().onBackPressed();
                break;
        }
    }
}
