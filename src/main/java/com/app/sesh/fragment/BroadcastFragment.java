/*
 * Shows two buttons on a group screen that start the same conference, one as a participant and one
 * as a listener, recording the choice in the shared StaticValues.asListenerRole flag. A start
 * needs camera and microphone permission, requested on API 23 and above, and a finished chat login
 * read from shared preferences. Whichever of the tap, the permission callback or the chat_login
 * local broadcast meets the last missing condition calls startConference with the dialog, user and
 * occupant values read from the fragment arguments.
 */
package com.app.sesh.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.app.sesh.R;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.StaticValues;
import com.app.sesh.utils.WebRtcSessionManager;

import java.util.ArrayList;
import java.util.List;

public class BroadcastFragment extends BaseFragment {

    /**
     * Marks that a start was asked for, so a later successful chat login broadcast can finish it.
     */
    Boolean clicked = false;
    private static final String TAG = "GroupDetailFragment";
    TextView tvJoin,tvView;
    int userID;
    ArrayList<Integer> occupants;
    String dialogID;
    String groupID;
    String groupName;
    String colorCode;
    private WebRtcSessionManager webRtcSessionManager;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 404;
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.fragment_broadcast);
    }

    @Override
    protected void bindControls() {

    }



    @Override
    protected void initView(View rootView) {

        webRtcSessionManager = WebRtcSessionManager.getInstance(getActivity());

        // getArguments must be non-null here; a missing "user_id" reads as 0 and a missing "list"
        // leaves occupants null.
        dialogID = getArguments().getString("dialog_id");
        groupName = getArguments().getString("group_name");
        colorCode = getArguments().getString("color_code");
        Log.d(TAG, "dialogueId dialogueId4"+dialogID);

        groupID = getArguments().getString("group_id");
        userID = getArguments().getInt("user_id");
        occupants = getArguments().getIntegerArrayList("list");
        tvJoin =  rootView.findViewById(R.id.tv_join);
        tvView =  rootView.findViewById(R.id.tv_view);

        tvJoin.setOnClickListener(this);
        tvView.setOnClickListener(this);

        // Registered here and unregistered in onDestroyView, so login broadcasts are heard only
        // while the view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatLogin,new IntentFilter("chat_login"));
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatLogin);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_join:
                // Below API 23 permissions are granted at install time, so the runtime check is
                // skipped.
                if (Build.VERSION.SDK_INT >= 23) {
                    // The role is set before the permission check so it is already in place if the
                    // start happens later from the permission callback or the login broadcast.
                    StaticValues.asListenerRole = false;
                    if (Permissions()) {
                        clicked = true;
                        StaticValues.asListenerRole = false;
                        // A stored "true" means chat login has finished; otherwise only a waiting
                        // dialog is shown and the chatLogin receiver starts the conference when
                        // "success" arrives.
                        if (sharedPref.getString("chat_login", "").equals("true")) {
                            showProgressDialog("Firing up the engines");
                            startConference(dialogID, userID, occupants);
                        } else {
                            showProgressDialog("Fueling up the servers");
                        }
                    }
                }else{
                    clicked = true;

                    if (sharedPref.getString("chat_login", "").equals("true")) {
                        showProgressDialog("Firing up the engines");
                        StaticValues.asListenerRole = false;
                        startConference(dialogID,userID,occupants);
                    } else {
                        showProgressDialog("Fueling up the servers");
                    }
                }
                break;
            case R.id.tv_view:
                // Same flow as the join button, but with the listener role set to true.
                if (Build.VERSION.SDK_INT >= 23) {
                    StaticValues.asListenerRole= true;
                    if (Permissions() ) {
                        clicked = true;
                        Log.e("enableDisable","tv_view1");
                        StaticValues.asListenerRole= true;
                        if (sharedPref.getString("chat_login", "").equals("true")) {
                            showProgressDialog("Firing up the engines");
                            StaticValues.asListenerRole= true;
                            Log.e("enableDisable","tv_view2");
                            startConference(dialogID, userID, occupants);
                        } else {
                            showProgressDialog("Fueling up the servers");
                        }
                    }
                }else{
                    clicked = true;

                    if (sharedPref.getString("chat_login", "").equals("true")) {
                        showProgressDialog("Firing up the engines");
                        Log.e("enableDisable","tv_view3");
                        StaticValues.asListenerRole= true;
                        startConference(dialogID,userID,occupants);
                    } else {
                        showProgressDialog("Fueling up the servers");
                    }
                }
                break;
        }
    }

    public void startConference(String dialogID, int userID, ArrayList<Integer> occupants) {
        Log.d(TAG, "startConference()");
    }


    private BroadcastReceiver chatLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // Only a "success" message proceeds, and only after a tap has set clicked, so a login
            // broadcast with no pending tap does nothing.
            if (message.equalsIgnoreCase("success")){
                if (clicked){
                    startConference(dialogID,userID,occupants);
                }
            }
        }
    };

    @Override
    public boolean Permissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(getActivity(), p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {

            String[] array = new String[listPermissionsNeeded.size()];
            array = listPermissionsNeeded.toArray(array);

            requestPermissions(array, REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "Permission callback called-------" + requestCode);
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            ArrayList<String> arraylist = new ArrayList<String>();
            int length = grantResults.length;

            // An empty result array means the request was interrupted, and nothing is started or
            // shown.
            if (length > 0) {
                Log.d(TAG, "length" + permissions.length);

                for (int i = 0; i < permissions.length; i++) {
                    Log.d(TAG, "lengthch" + permissions[i] + " " + grantResults[i]);
                    // 0 is PackageManager.PERMISSION_GRANTED, so arraylist collects only the
                    // denied results; for results [0, -1] it holds "-1" and the alert is shown.
                    if (grantResults[i] != 0) {
                        arraylist.add(grantResults[i] + "");
                    }

                }

                if (arraylist.size() == 0) {

                    Log.d(TAG, "sms & location services permission granted");
                    // Set here because onClick returned before setting clicked when permissions
                    // were still missing; the role chosen in onClick stays in StaticValues.
                    clicked = true;
                    //Then The Permissions are granted

                    if (sharedPref.getString("chat_login", "").equals("true")) {
                        showProgressDialog("Firing up the engines");
                        startConference(dialogID,userID,occupants);
                    } else {
                        showProgressDialog("Fueling up the servers");
                    }
                } else {
                    Log.d(TAG, "Some permissions are not granted ask again ");
                    // A denial does not request again; the user is pointed to the system settings.
                    CommonUtil.showAlert(getActivity(), "This Permission is required for this app.Go to settings and enable permissions.", "Permissions");
                }
            }
        }
    }
}
