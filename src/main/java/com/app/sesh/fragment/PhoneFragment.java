/*
 * Handles the phone-number step of sign-in with Firebase phone authentication. A number confirmed
 * on the keyboard is normalised and sent for verification. The callbacks then either sign in at
 * once when the code is verified automatically, or store the verification id and hand over to the
 * code-entry fragment. After a successful sign-in, getUser loads the user's record. A valid record
 * updates the device token, saves the user locally and opens the home screen, while a missing or
 * invalid record opens the profile form; a progress dialog spans these asynchronous steps and the
 * branches that end the flow close it.
 */
package com.app.sesh.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.R;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.activity.RegisterActivity;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.utils;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.hbb20.CountryCodePicker;

import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitTextView;

public class PhoneFragment extends BaseFragment implements View.OnClickListener {
    String token;
    /**
     * strPhone first holds the typed number and, once validated, the full number with country code
     * but no plus sign. Sign-in logging, the stored preferences and the user lookup all use that
     * full form.
     */
    String strCountry = "", strPhone = "";
    EditText editPhone;
    CountryCodePicker ccp;
    VideoView videoView;
    AutofitTextView autofitTextView;
    Typeface typeface;
    LinearLayout lay_privacy, lay_terms;
    FrameLayout lay_frame;
    private FirebaseAuth mAuth;
    int mCode;
    private static final String TAG = "PhoneFragment";
    /**
     * Static, so the latest verification id and resend token outlive this fragment instance and
     * are shared by all instances.
     */
    static String mVerificationID;
    static PhoneAuthProvider.ForceResendingToken mResendToken;
    /**
     * Callbacks for verifyPhoneNumber; they run after validPhoneNumber has shown the progress
     * dialog.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            Bundle params = new Bundle();
            params.putString("phoneNumberLogin", strPhone + " in PhoneFragment Verfication completed : " + CommonUtil.getCurrentTime());
            FBEventLog.logevent(getContext(), CustomEvent.NumberInput, params);
            FBEventLog.logevent(getContext(), CustomEvent.PinSuccess, params);
            Log.e(TAG, "onVerificationCompleted: ");
            signInWithPhoneAuthCredential(phoneAuthCredential);
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            Bundle params = new Bundle();
            params.putString("phoneNumberLogin", strPhone + " in PhoneFragment Verfication failed : " + CommonUtil.getCurrentTime() + " " + e.getLocalizedMessage());
            FBEventLog.logevent(getContext(), "login", params);
            Log.e(TAG, "onVerificationFailed: ");
            Log.e(TAG, "" + e.getLocalizedMessage());
            cancelProgressDialog();
            // The toast is chosen by matching the exception message text. Any other wording,
            // including a reworded format error, gets the generic toast.
            if (e.getLocalizedMessage().contains("The format of the phone number provided is incorrect")){
                utils.showToast(getContext(), "The format of the phone number provided is incorrect");
            }else {
                utils.showToast(getContext(), "Phone number verification failed something went wrong");
            }
        }

        @Override
        public void onCodeSent(final String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(s, forceResendingToken);
            Bundle params = new Bundle();
            params.putString("phoneNumberLogin", strPhone + " in PhoneFragment code sent  : " + CommonUtil.getCurrentTime());
            FBEventLog.logevent(getContext(), "login", params);
            // NumberInput is logged here and also on the automatic verification path.
            FBEventLog.logevent(getContext(), CustomEvent.NumberInput, null);
            Log.e(TAG, "onCodeSent: ");
            utils.showToast(getContext(), "Code sent on your phone");
            // Clears every shared preference before storing the new phone number and this
            // install's push token, which the sign-in and sign-up steps read from here.
            SharedPreferences.Editor sharedPref = CommonUtil.getSharedPref(getContext()).edit();
            sharedPref.clear();
            mVerificationID = s;
            mResendToken = forceResendingToken;
            Log.e(TAG, "Code sent");
            // commit persists the clear at once. The same editor is then reused to stage the phone
            // and token, which apply writes in the background.
            sharedPref.commit();
            sharedPref.putString("phone", strPhone);
            // If getToken returns null, putString with null removes the key, leaving no token
            // stored.
            sharedPref.putString("token", FirebaseInstanceId.getInstance().getToken());
            sharedPref.apply();
            Fragment fragment = new VarificationFragment();
            Bundle b = new Bundle();
            // CODE 100 and the verification id go to the next fragment as arguments; mCode records
            // the same value on this instance.
            b.putInt("CODE", 100);
            mCode = 100;
            b.putString("VerificationID", mVerificationID);
            fragment.setArguments(b);
            cancelProgressDialog();
            ((RegisterActivity) getActivity()).replaceFragment(fragment);
        }


    };

    public PhoneFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.fragment_phone);
    }

    @Override
    protected void initView(View v) {

        ccp = (CountryCodePicker) v.findViewById(R.id.ccp);
        editPhone = (EditText) v.findViewById(R.id.edit_phone);
        autofitTextView = (AutofitTextView) v.findViewById(R.id.auto_txt);
        videoView = (VideoView) v.findViewById(R.id.video_view);
        lay_terms = (LinearLayout) v.findViewById(R.id.lay_terms);
        lay_privacy = (LinearLayout) v.findViewById(R.id.lay_privacy);
        lay_frame = (FrameLayout) v.findViewById(R.id.lay_frame);
        lay_terms.setOnClickListener(this);
        lay_privacy.setOnClickListener(this);
        lay_frame.setOnClickListener(this);
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();
        // Preselect the country of the current network when a SIM is present
        if (simState != TelephonyManager.SIM_STATE_ABSENT) {
            String countryCode = tm.getNetworkCountryIso();
            // The ISO code comes from the network the device is registered on, so a roaming phone
            // can preselect a different country than its SIM.
            ccp.setCountryForNameCode(countryCode);
        }

        ccp.setOnCountryChangeListener(() -> {
            strCountry = ccp.getSelectedCountryCode();
        });
        // Only the Done action triggers validation. Returning false leaves the event unconsumed,
        // so the default handling, such as closing the keyboard, still runs.
        editPhone.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validPhoneNumber();
            }
            return false;
        });
        hideKeyboard(getActivity());

        // signInWithPhoneAuthCredential needs this instance, and it can only be reached after
        // initView.
        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    protected void bindControls() {
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "gotham-rounded.otf");
        autofitTextView.setTypeface(typeface);
        // Html.fromHtml turns the font tags into colour spans on the two link phrases.
        autofitTextView.setText(Html.fromHtml("By continuing, you agree to our <font color=\"#0E77BB\">Terms of Use</font> and <font color=\"#0E77BB\">Privacy Policy.</font>"));
        autofitTextView.setTypeface(null, Typeface.NORMAL);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Builds a resource URI for a raw video bundled with the app; the video is set and started
        // again on every resume.
        Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.workout_muted);
        videoView.setVideoURI(uri);
        videoView.start();
        // Looping plus zero volume on both channels makes it a silent background loop.
        videoView.setOnPreparedListener(mp -> {
            mp.setLooping(true);
            mp.setVolume(0, 0);
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the background only hides the keyboard, and the terms and privacy rows only
            // play the click animation.
            case R.id.lay_frame:
                hideKeyboard(getActivity());
                break;
            case R.id.lay_terms:
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                break;
            case R.id.lay_privacy:
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                break;

        }

    }

    /**
     * Worked example: typed "0071234" with country code "44" gives pos 2 and strPhone "71234",
     * which becomes "4471234" and is sent as "+4471234".
     */
    private void validPhoneNumber() {
        strPhone = editPhone.getText().toString().trim();
        // Strip leading zeros from the entered number
        int pos;
        // The empty loop body only advances pos to the first non-zero character. For all-zero
        // input pos reaches the length, strPhone becomes empty and the check below rejects it.
        for (pos = 0; pos < strPhone.length() && strPhone.charAt(pos) == '0'; pos++) {
        }
        StringBuffer b = new StringBuffer(strPhone);
        b.replace(0, pos, "");
        strPhone = b.toString();


        // Read again here rather than relying on the change listener, which never fires if the
        // user keeps the preselected country.
        strCountry = ccp.getSelectedCountryCode();
        if (!strPhone.equalsIgnoreCase("")) {
            if (cd.isConnectingToInternet()) {
                strPhone = strCountry + strPhone;
                hideKeyboard(getActivity());
                showProgressDialog("Sending verification code");
                // 1100 ms is the auto-retrieval timeout. Results come back through mCallbacks,
                // bound to the host activity.
                PhoneAuthProvider.getInstance().verifyPhoneNumber("+" + strPhone, 1100, TimeUnit.MILLISECONDS, getActivity(), mCallbacks);
            }
            else {
                CommonUtil.showLongToast(getActivity(), "Internet not working, Please check your connection");
            }
        } else {
            CommonUtil.showLongToast(getActivity(), "Please enter your phone number.");
        }

    }

    /**
     * Called only after a successful sign-in. It reads the user record under the full phone number
     * once and picks the next screen from what it finds.
     */
    private void getUser() {
        SharedPreferences.Editor Editor = sharedPref.edit();
        Editor.putString("phone", strPhone);
        Editor.apply();
        String token = sharedPref.getString("token", "");
        // Without a device token the progress dialog is closed and the user is asked to try again.
        if (token.isEmpty()) {
            cancelProgressDialog();
            utils.showToast(getContext(), "Something went wrong, Please try again");
            return;
        }
        // The dialog opened in validPhoneNumber stays up; only its text changes as the lookup
        // proceeds.
        updateProgressMessage("Fetching your information");
        final DatabaseReference reff = FirebaseListeners.getRawUserPath(strPhone);

        reff.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.e(TAG, "onDataChange: " + snapshot.toString());
                // A null value means no record exists for this number, which the else branch
                // treats as a new user.
                if (snapshot != null && snapshot.getValue() != null) {
                    MyDataModel myDataModel = snapshot.getValue(MyDataModel.class);
                    if (myDataModel == null) {
                        Bundle params = new Bundle();
                        params.putString("userData", strPhone + " in phonefragment new User :" + CommonUtil.getCurrentTime());
                        FBEventLog.logevent(getContext(), "login", params);
                    } else {
                        updateProgressMessage("Validating your information");
                    }
                    // The result of validateUserFBData alone decides between the home screen and
                    // the profile form.
                    if (CommonUtil.validateUserFBData(myDataModel, getContext())) {
                        Bundle params = new Bundle();
                        params.putString("userData", strPhone + " in phonefragment old User :" + CommonUtil.getCurrentTime());
                        FBEventLog.logevent(getContext(), "login", params);
                        // These writes are not awaited; the navigation below goes ahead whatever
                        // their outcome.
                        reff.child("devicetoken").setValue(token);
                        reff.child("type").setValue("android");
                        reff.child("verified").setValue("verified");
                        MyDataModel user = snapshot.getValue(MyDataModel.class);
                        SharedPreferences.Editor Editor = sharedPref.edit();
                        // user_id and uid both hold the qbid value.
                        Editor.putString("user_id", String.valueOf(user.getQbid()));
                        Editor.putString("name", user.getName());
                        Editor.putString("email", user.getEmail());
                        Editor.putString("uid", String.valueOf(user.getQbid()));
                        Editor.putString("number", strPhone);
                        Editor.apply();
                        AgoraUser agoraUser = new AgoraUser();
                        agoraUser.setId(String.valueOf(user.getQbid()));
                        agoraUser.setPhone(strPhone);
                        agoraUser.setName(user.getAppname());
                        agoraUser.setEmail(user.getEmail());
                        // The device token is saved along with the current user as its custom
                        // data.
                        agoraUser.setCustomData(token);
                        CommonUtil.saveCurrentUser(getContext(), agoraUser);
                        updateAppUserNodeAlso(token);
                        Log.e(TAG, "onDataChange: agorauser" + agoraUser.toString());
                        Log.e(TAG, "onDataChange: userdata" + user.toString());
                        // Marks the session verified. verified_code 300 is also written on the
                        // failed sign-in path, where is_verified is false instead.
                        sharedPref.edit().putBoolean("is_verified", true).putInt("verified_code", 300).apply();
                        FBEventLog.logevent(getContext(), CustomEvent.oldUser, null);
                        Intent i = new Intent(getActivity(), HomeActivity.class);
                        startActivity(i);
                        // Finishing the host activity ends the registration flow, so Back does not
                        // return to it.
                        getActivity().finish();
                    } else {
                        Bundle params = new Bundle();
                        params.putString("userData", strPhone + " in phonefragment  old user data is not valid : " + CommonUtil.getCurrentTime());
                        FBEventLog.logevent(getContext(), "login", params);
                        ((RegisterActivity) getActivity()).replaceFragment(new InformationFragment());
                    }
                    Log.e(TAG, "signInWithCredential:_success");
                } else {
                    Bundle params = new Bundle();
                    params.putString("userData", strPhone + " in phonefragment new User :" + CommonUtil.getCurrentTime());
                    FBEventLog.logevent(getContext(), "login", params);
                    Log.e(TAG, "New User " + strPhone);
                    ((RegisterActivity) getActivity()).replaceFragment(new InformationFragment());
                }
                // Runs after every branch of the lookup, including after the home screen has been
                // started.
                cancelProgressDialog();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Bundle params = new Bundle();
                params.putString("userData", strPhone + " in phoneFragment getting user data  failed : " + CommonUtil.getCurrentTime());
                FBEventLog.logevent(getContext(), "login", params);
                cancelProgressDialog();
            }
        });
    }

    /**
     * Shows "Authenticating..." before checking the network, and the offline branch cancels it.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        Log.e(TAG, credential.toString());
        updateProgressMessage("Authenticating...");
        if (cd.isConnectingToInternet()) {
            // Passing the activity scopes the listener to it, so the result is not delivered once
            // that activity has stopped.
            mAuth.signInWithCredential(credential).addOnCompleteListener(getActivity(), task -> {
                if (task.isSuccessful()) {
                    Bundle params = new Bundle();
                    params.putString("authSuccess", strPhone + " in PhoneFragment sigin with auth success : "+CommonUtil.getCurrentTime() );
                    FBEventLog.logevent(getContext(), "login", params);
                    Log.e(TAG, "Auth Success");
                    getUser();
                } else {
                    Bundle params = new Bundle();
                    params.putString("authSuccess", strPhone + " in PhoneFragment sigin with auth failed : "+CommonUtil.getCurrentTime() );
                    FBEventLog.logevent(getContext(), "login", params);
                    cancelProgressDialog();
                    utils.showToast(getContext(), "Authentication failed, Invalid Code.");
                    sharedPref.edit().putBoolean("is_verified", false).putInt("verified_code", 300).apply();
                    Log.e(TAG, "signInWithCredential:failure", task.getException());
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        // The verification code entered was invalid
                    }
                }
            });
        } else {
            cancelProgressDialog();
            utils.showToast(getContext(),"Internet not working, Please check your connection");
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop: " );
    }

    /**
     * Copies the token and platform onto the current app-user node. Any exception is printed and
     * swallowed, so it cannot stop the navigation that follows in getUser.
     */
    private void updateAppUserNodeAlso(String strToken) {
        try {
            DatabaseReference ref = FirebaseListeners.getCurrentAppUserNode();
            ref.child("devicetoken").setValue(strToken);
            ref.child("type").setValue("android");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
