/*
 * Verifies a six-digit SMS code typed into six one-character fields and signs the user in with
 * Firebase phone authentication. Typing a character in a field moves focus to the next one. The
 * sixth digit, or the keyboard's done action, joins the fields and builds a credential from the
 * verification ID. That ID comes from the fragment arguments, or from a newer one sent after a
 * resend. After sign-in succeeds, the user record keyed by the phone number is read once: valid
 * data is saved locally and opens HomeActivity, and anything else switches the host
 * RegisterActivity to InformationFragment. A resend dialog lets the user edit the number and asks
 * for a new code using the resend token kept in PhoneFragment.
 */
package com.app.sesh.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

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

import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitTextView;

/**
 * sharedPref, cd and the progress-dialog and keyboard helpers are not declared here and come from
 * BaseFragment, so this class needs them ready by the time initView runs.
 */
public class VarificationFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "VarificationFragment";
    FrameLayout lay_frame;
    AutofitTextView txt_phone, txt_resend;
    EditText editPin1, editPin2, editPin3, editPin4, editPin5, editPin6;
    /**
     * Holds the last code joined by makeOtp and is rebuilt on every call, so a stale value is
     * never reused.
     */
    String strOtp = "";
    int mCode;

    Dialog dialog;
    /**
     * The phone number used for display, the database lookup and the analytics payloads. It starts
     * as the stored "phone" preference and is replaced by whatever number the resend dialog
     * accepts.
     */
    String number;

    Boolean one = false, two = false, three = false, four = false, five = false;


    private FirebaseAuth mAuth;
    /**
     * Names the pending verification. It starts from the arguments and is overwritten by
     * onCodeSent and onCodeAutoRetrievalTimeOut, so a code is checked against the latest ID
     * received.
     */
    String verificationID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout id is passed to the base class's onCreate overload instead of being inflated
        // here.
        super.onCreate(savedInstanceState, R.layout.fragment_varification);
    }

    @Override
    protected void initView(View rootView) {
        // getArguments() must not be null or this throws. A missing "CODE" key reads as 0, and a
        // missing "VerificationID" key reads as null.
        mCode = getArguments().getInt("CODE");
        verificationID = getArguments().getString("VerificationID");
        lay_frame = (FrameLayout) rootView.findViewById(R.id.lay_frame);
        lay_frame.setOnClickListener(this);
        txt_phone = (AutofitTextView) rootView.findViewById(R.id.txt_phone);
        txt_resend = (AutofitTextView) rootView.findViewById(R.id.txt_resend);

        editPin1 = (EditText) rootView.findViewById(R.id.edit_pin1);
        editPin2 = (EditText) rootView.findViewById(R.id.edit_pin2);
        editPin3 = (EditText) rootView.findViewById(R.id.edit_pin3);
        editPin4 = (EditText) rootView.findViewById(R.id.edit_pin4);
        editPin5 = (EditText) rootView.findViewById(R.id.edit_pin5);
        editPin6 = (EditText) rootView.findViewById(R.id.edit_pin6);

        // All six fields are enabled and the first one gets focus, so typing always starts at the
        // first digit.
        editPin1.setEnabled(true);
        editPin2.setEnabled(true);
        editPin3.setEnabled(true);
        editPin4.setEnabled(true);
        editPin5.setEnabled(true);
        editPin6.setEnabled(true);
        editPin1.requestFocus();
        editPin1.setFocusableInTouchMode(true);



        txt_phone.setOnClickListener(this);
        txt_resend.setOnClickListener(this);
        showKeyboard(getActivity());


        // With no stored number, the default "" leaves the phone label blank.
        number = sharedPref.getString("phone", "");
        txt_phone.setText(number);

        // The default FirebaseAuth instance is used for every sign-in in this fragment, both from
        // typed codes and from automatic verification.
        mAuth = FirebaseAuth.getInstance();


    }

    @Override
    protected void bindControls() {
        // On the keyboard's next action, focus moves on only when the field already holds one
        // character. Returning false lets the keyboard run its own handling as well.
        editPin1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (editPin1.getText().length() == 1) {
                        editPin2.requestFocus();
                        editPin1.clearFocus();

                    }
                }
                return false;
            }
        });
        editPin2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (editPin2.getText().length() == 1) {
                        editPin3.requestFocus();
                        editPin2.clearFocus();
                    }

                }
                return false;
            }
        });
        editPin3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (editPin3.getText().length() == 1) {
                        editPin4.requestFocus();
                        editPin3.clearFocus();
                    }

                }
                return false;
            }
        });
        editPin4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (editPin4.getText().length() == 1) {
                        editPin5.requestFocus();
                        editPin4.clearFocus();
                    }

                }
                return false;
            }
        });
        editPin5.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (editPin5.getText().length() == 1) {
                        editPin6.requestFocus();
                        editPin5.clearFocus();
                    } else {
                        // Unlike the earlier fields, pressing next on an empty fifth field hides
                        // the keyboard instead of staying put.
                        hideKeyboard(getActivity());
                    }
                }
                return false;
            }
        });
        editPin6.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the last field submits the code. Typing the sixth digit also submits
                // through the watcher below, so done is only needed when the last field was
                // already filled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(getActivity());
                    makeOtp();
                }
                return false;
            }
        });
        editPin1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count == 1 means one character was just inserted. For example, typing "4" into
                // the first field moves focus to the second. Deleting (count 0) or pasting several
                // characters (count above 1) leaves focus where it is.
                if (count == 1) {
                    editPin2.requestFocus();
                    editPin1.clearFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editPin2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1) {
                    editPin3.requestFocus();
                    editPin2.clearFocus();
                    one = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editPin3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1) {
                    editPin4.requestFocus();
                    editPin3.clearFocus();
                    two = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editPin4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1) {
                    three = true;
                    editPin5.requestFocus();
                    editPin4.clearFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editPin5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1) {
                    four = true;
                    editPin6.requestFocus();
                    editPin5.clearFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editPin6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing the sixth digit submits at once. When onCodeSent clears the fields, each
                // clear reports count 0, so no empty code is submitted.
                if (count == 1) {
                    hideKeyboard(getActivity());
                    makeOtp();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the resend label and the background frame have cases here. Tapping the background
        // dismisses the keyboard.
        switch (v.getId()) {
            case R.id.txt_resend:
                // The click animation starts on the resend label before the dialog opens.
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                resendDialog();
                break;
            case R.id.lay_frame:
                hideKeyboard(getActivity());
                break;

        }
    }

    void makeOtp() {
        // Each field adds its text in order. With one digit in each field, "1","2","3","4","5","6"
        // gives "123456".
        strOtp = editPin1.getText().toString() + editPin2.getText().toString() + editPin3.getText().toString() + editPin4.getText().toString() + editPin5.getText().toString() + editPin6.getText().toString();
        // Only a code of exactly six characters reaches Firebase. If just five fields are filled,
        // the length is 5, so a toast is shown and no network call is made.
        if (!strOtp.equalsIgnoreCase("") && strOtp.length() == 6)
            otpValidation1(verificationID, strOtp);
        else if (strOtp.equalsIgnoreCase("") || strOtp.length() != 6)
            CommonUtil.showShortToast(getActivity(), "Please enter a valid OTP.");
    }

    private void otpValidation1(String verificationId, String otp) {
        Log.e(TAG, "otpValidation1: opt validation starts");
        // The progress dialog opened here stays up through sign-in and getUser. Each exit path in
        // those methods closes it.
        showProgressDialog("Verifying code");
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, otp);
        signInWithPhoneAuthCredential(credential);

    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        // The listener is registered with the activity, so the Tasks API drops it when that
        // activity stops.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), task -> {
                    // The success path leaves the progress dialog open on purpose. getUser changes
                    // its message and closes it.
                    if (task.isSuccessful()) {
                        FBEventLog.logevent(getContext(), CustomEvent.PinSuccess, null);
                        Bundle bundle = new Bundle();
                        bundle.putString("authSuccess", number + " in verification  success : " + CommonUtil.getCurrentTime());
                        FBEventLog.logevent(getContext(), "login", bundle);

                        Log.e(TAG, "signInWithPhoneAuthCredential: opt valid");
                        hideKeyboard(getActivity());
                        getUser();
                    } else {
                        FBEventLog.logevent(getContext(), CustomEvent.PinFailure, null);
                        Bundle bundle = new Bundle();
                        bundle.putString("authSuccess", number + " in verification  failed : " + CommonUtil.getCurrentTime());
                        FBEventLog.logevent(getContext(), "login", bundle);
                        Log.e(TAG, "signInWithPhoneAuthCredential: opt invalid");
                        utils.showToast(getContext(), "Invalid Code.");
                        // A failed code stores is_verified false with verified_code 300. The
                        // successful login in getUser stores true with the same code.
                        sharedPref.edit()
                                .putBoolean("is_verified", false)
                                .putInt("verified_code", 300)
                                .apply();
                        Log.e(TAG, "signInWithCredential:failure", task.getException());
                        if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        }
                        // Closing the dialog lets the user correct the digits and submit again.
                        cancelProgressDialog();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void resendDialog() {
        // A new dialog is built on each resend tap. The field keeps the latest one so the inner
        // listeners can dismiss it.
        dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of that line.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        dialog.setCancelable(false);
        // Setting cancel-on-touch-outside to true also makes the dialog cancelable again. After
        // these two calls, both outside taps and the back key dismiss it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.resend_dialogue_layout);
        TextView resend = (TextView) dialog.findViewById(R.id.resend);
        TextView canceldailog = (TextView) dialog.findViewById(R.id.cancel);
        final EditText edit_phone = (EditText) dialog.findViewById(R.id.edit_phone);
        // The phone field is prefilled with the stored number so it only needs editing when the
        // number changed.
        final String phone = sharedPref.getString("phone", "");

        edit_phone.setText(phone);
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field gets its own message. Twelve or more characters are accepted, and
                // anything shorter is rejected; for example, ten characters show "Please enter a
                // valid number."
                if (edit_phone.getText().length() == 0) {
                    CommonUtil.showShortToast(getActivity(), "Please enter your number.");
                } else if (edit_phone.getText().length() == 12 || edit_phone.getText().length() > 12) {
                    String token = sharedPref.getString("token", " ");
                    Log.e("number log", " number: " + edit_phone.getText().toString().trim());
                    // The accepted number replaces the field before resending, so the later
                    // display, database lookup and saved "phone" preference all use it.
                    number = edit_phone.getText().toString().trim();
                    resendCode(number, token);
                    dialog.dismiss();
                } else {
                    CommonUtil.showShortToast(getActivity(), "Please enter a valid number.");
                }
            }
        });
        canceldailog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Any exception from show is swallowed, and in that case the dialog simply does not
        // appear.
        try {
            dialog.show();
        } catch (Exception e) {

        }
    }


    /**
     * This is only called from the resend dialog, which has just set the field number to the same
     * trimmed text. Prefixing this.number therefore gives the argument with a plus sign, e.g.
     * "123456789012" becomes "+123456789012".
     */
    private void resendCode(String number, String token) {
        showProgressDialog("Sending verification code");
        // Firebase expects the number in international format
        if (!number.startsWith("+"))
            number = "+" + this.number;
        // The resend token is a static field of PhoneFragment that both fragments share.
        // onCodeSent below replaces it after each successful send.
        resendVerificationCode(number, PhoneFragment.mResendToken);

    }

    /**
     * Firebase reports the outcome of a resend request through these callbacks. They update the
     * verification ID, the stored number and the UI.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            hideKeyboard(getContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("phone", number);
            editor.apply();
            signInWithPhoneAuthCredential(credential);
            Log.e("Phone", "Verification Complete");
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            // A send failure logs the pin-failure event and closes the dialog opened by
            // resendCode, so the user can try again.
            FBEventLog.logevent(getContext(), CustomEvent.PinFailure, null);
            cancelProgressDialog();
            utils.showToast(getContext(), "Unable to send code! Please check your phone number, or internet connection.");
            Log.e(TAG, "" + e.toString());
        }

        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(verificationId, forceResendingToken);
            // Codes typed after this point are checked against the new ID, and the new token is
            // kept for the next resend.
            verificationID = verificationId;
            hideKeyboard(getContext());
            PhoneFragment.mResendToken = forceResendingToken;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("phone", number);
            editor.apply();
            // The old digits are cleared and focus returns to the first field so the new code can
            // be typed from the start.
            editPin1.getText().clear();
            editPin2.getText().clear();
            editPin3.getText().clear();
            editPin4.getText().clear();
            editPin5.getText().clear();
            editPin6.getText().clear();
            editPin1.requestFocus();
            txt_phone.setText(number);
            Log.e(TAG, "Code resent");
            Log.e(TAG, "" + verificationId);
            Log.e(TAG, "" + forceResendingToken.toString());
        }

        @Override
        public void onCodeAutoRetrievalTimeOut(String s) {
            super.onCodeAutoRetrievalTimeOut(s);
            hideKeyboard(getContext());
            // The ID passed to the timeout callback is stored as the current one, and the progress
            // dialog opened by resendCode is closed here.
            verificationID = s;
            cancelProgressDialog();
            Log.e("PhoneFFFFF AutoRe", "" + s);
        }

    };

    private void resendVerificationCode(String phone, PhoneAuthProvider.ForceResendingToken resendingToken) {
        // The activity bounds the callbacks' lifetime. The resend token asks Firebase to send a
        // fresh SMS for a number it has already handled.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phone,
                0,
                TimeUnit.SECONDS,
                this.getActivity(),
                mCallbacks,
                resendingToken);
    }


    /**
     * Needs a stored device token. Without one, it logs an event, closes the progress dialog and
     * returns. The user record is looked up by the phone number last set in this
     * fragment.
     */
    private void getUser() {
        // A missing token reads as "" and takes the early return below.
        String token = sharedPref.getString("token", "");
        if (token.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("authSuccess", number + " in varification  token not found : " + CommonUtil.getCurrentTime());
            FBEventLog.logevent(getContext(), "login", bundle);
            cancelProgressDialog();
            return;
        }
        // The record is keyed by number, which may be the one just entered in the resend dialog
        // rather than the originally stored one.
        DatabaseReference pathToFetch = FirebaseListeners.getRawUserPath(number);
        // When offline, a toast is shown and the progress dialog opened for verification is
        // closed.
        if (cd.isConnectingToInternet()) {
            updateProgressMessage("Fetching your data ..");

            // This is a single read. The listener fires once and is not kept for later changes.
            pathToFetch.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        Log.e(TAG, "onDataChange: " + dataSnapshot.toString());
                        Fragment fragment = new VarificationFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("VerificationID", verificationID);
                        fragment.setArguments(bundle);
                        // There are three outcomes: a record that passes
                        // CommonUtil.validateUserFBData logs in, a record that fails validation
                        // goes to InformationFragment, and no record at all also goes to
                        // InformationFragment.
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            MyDataModel data = dataSnapshot.getValue(MyDataModel.class);
                            if (data != null) {
                                if (CommonUtil.validateUserFBData(data, getContext())) {
                                    Bundle bundle1 = new Bundle();
                                    bundle1.putString("userData", number + " in varification  old user : " + CommonUtil.getCurrentTime());
                                    FBEventLog.logevent(getContext(), "login", bundle1);
                                    updateProgressMessage("Logging you in .. ");
                                    // These writes store the device token, platform and verified
                                    // marker on the user node. They are not awaited before the
                                    // screen changes.
                                    pathToFetch.child("devicetoken").setValue(token);
                                    pathToFetch.child("type").setValue("android");
                                    pathToFetch.child("verified").setValue("verified");

                                    MyDataModel myDataModel = dataSnapshot.getValue(MyDataModel.class);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    // Both user_id and uid are taken from getQbid, so the two
                                    // preferences always hold the same value after login.
                                    editor.putString("user_id", String.valueOf(myDataModel.getQbid()));
                                    editor.putString("name", myDataModel.getName());
                                    editor.putString("email", myDataModel.getEmail());
                                    editor.putString("uid", String.valueOf(myDataModel.getQbid()));
                                    editor.putString("number", number);
                                    editor.apply();
                                    // The AgoraUser carries the device token as its custom data
                                    // and is saved through CommonUtil for later use.
                                    AgoraUser agoraUser = new AgoraUser();
                                    agoraUser.setId(String.valueOf(myDataModel.getQbid()));
                                    agoraUser.setPhone(number);
                                    agoraUser.setName(myDataModel.getAppname());
                                    agoraUser.setEmail(myDataModel.getEmail());
                                    agoraUser.setCustomData(token);
                                    CommonUtil.saveCurrentUser(getContext(), agoraUser);
                                    updateAppUserNodeAlso(token);
                                    Log.e(TAG, "onDataChange: agorauser" + agoraUser.toString());
                                    Log.e(TAG, "onDataChange: userdata" + myDataModel.toString());

                                    cancelProgressDialog();
                                    FBEventLog.logevent(getContext(), CustomEvent.oldUser, null);

                                    // Writing is_verified true here is the counterpart of the
                                    // false value stored when sign-in fails.
                                    sharedPref.edit()
                                            .putBoolean("is_verified", true)
                                            .putInt("verified_code", 300)
                                            .apply();
                                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                                    startActivity(intent);
                                    // Finishing the host activity keeps the back key from
                                    // returning to registration.
                                    getActivity().finish();
                                } else {
                                    Bundle bundle1 = new Bundle();
                                    bundle1.putString("userData", number + " in varification  old user data  is not valid : " + CommonUtil.getCurrentTime());
                                    FBEventLog.logevent(getContext(), "login", bundle1);

                                    // The cast assumes the host is RegisterActivity. Any other
                                    // host throws, and the catch below then closes the dialog
                                    // without moving on.
                                    cancelProgressDialog();
                                    ((RegisterActivity) getActivity()).replaceFragment(new InformationFragment());

                                }
                            } else {
                                Bundle bundle1 = new Bundle();
                                bundle1.putString("userData", number + " in varification  new user : " + CommonUtil.getCurrentTime());
                                FBEventLog.logevent(getContext(), "login", bundle1);
                                Log.e(TAG, "New User " + number);
                                cancelProgressDialog();
                                ((RegisterActivity) getActivity()).replaceFragment(new InformationFragment());
                                return;
                            }
                            Log.e(TAG, "signInWithCredential:_success");
                        } else {
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("userData", number + " in varification  new user : " + CommonUtil.getCurrentTime());
                            FBEventLog.logevent(getContext(), "login", bundle1);
                            cancelProgressDialog();
                            Log.e(TAG, "New User " + number);
                            ((RegisterActivity) getActivity()).replaceFragment(new InformationFragment());

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        cancelProgressDialog();
                    }


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("userData", number + " in varification  getting user data failed : " + CommonUtil.getCurrentTime());
                    FBEventLog.logevent(getContext(), "login", bundle1);
                    utils.showToast(getContext(), "Error try again");
                    cancelProgressDialog();
                }
            });
        } else {
            utils.showToast(getContext(), "Internet not working, Please check your connection");
            cancelProgressDialog();
        }

    }

    /**
     * Copies the device token and platform to the current app user node as well. Exceptions are
     * only printed, so a failure here does not stop the login that called it.
     */
    private void updateAppUserNodeAlso(String token) {
        try {
            DatabaseReference pathToUpdate = FirebaseListeners.getCurrentAppUserNode();
            pathToUpdate.child("devicetoken").setValue(token);
            pathToUpdate.child("type").setValue("android");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
