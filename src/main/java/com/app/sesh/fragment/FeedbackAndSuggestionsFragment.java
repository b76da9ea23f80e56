package com.app.sesh.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.R;
import com.app.sesh.SeshApp;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.pojo.SignupPojo;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.FireBaseUser;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.GroupChangeListenerService;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.ServiceUtils;
import com.app.sesh.utils.UsersDataModel;
import com.app.sesh.webutils.WebInterface;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackAndSuggestionsFragment extends BaseFragment {

    private static final String TAG = "InformationFragment";
    Context activityContext;
    TextView imgClose;
    ImageView imgUpload, imgUploaded;
    /**
     * Decoded, downsampled and rotated preview of the attached image; null when none is attached
     * or after the close button is tapped.
     */
    Bitmap bitmap = null;
    /**
     * File that submit uploads; after persistImage succeeds it points at the re-encoded copy
     * rather than the picked original.
     */
    File imageFile = null;
    Button btnSubmit;
    EditText editFeedback;
    Spinner spnSuggestions;
    /**
     * Text of the spinner's selected item, refreshed by every validate call and stored as the
     * record's feedbackType.
     */
    String dropDownValue = null;
    RelativeLayout lay_frame;
    AgoraUser currentUser;
    Animation animation;

    String deviceToken;

    String strName = "";
    String strEmail = "";
    /**
     * Starts as "x", but initView overwrites it with the stored "phone" preference, or an empty
     * string when none is saved; signUp sends it as the mobile number part.
     */
    String phoneNo = "x";
    DatabaseReference userDataRef;
    /**
     * Number read from the user's Firebase node by getUserMobileNo; it stays null until that
     * asynchronous read returns, and validate refuses to submit while it is null.
     */
    private String userMobileNo;
    /**
     * Read only by updateUser, which writes nothing while this is null; createUserAndGoAhead uses
     * its own local user instead.
     */
    private FireBaseUser user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hands the feedback layout id to the base class's two-argument onCreate instead of
        // inflating it here.
        super.onCreate(savedInstanceState, R.layout.fragment_feedback_and_suggestion);
    }

    @Override
    protected void bindControls() {


    }

    @Override
    protected void initView(View view) {
        // The toolbar has to be set up before imgBack and textMainTitle are used on the next
        // lines.
        initToolBar();
        imgBack.setImageResource(R.drawable.back_icon);
        textMainTitle.setTextSize(16f);
        textMainTitle.setText("Feedback and Suggestions");
        // The stored token fills deviceToken, which createUserAndGoAhead copies into the user
        // record.
        SharedPreferences sharedPref = CommonUtil.getSharedPref(getActivity());
        phoneNo = sharedPref.getString("phone", "");
        deviceToken = sharedPref.getString("token", "");
        imgUploaded = (ImageView) view.findViewById(R.id.iv_uploaded);
        imgUpload = (ImageView) view.findViewById(R.id.iv_upload);
        imgClose = (TextView) view.findViewById(R.id.tv_close);
        editFeedback = (EditText) view.findViewById(R.id.edit_feedback);
        btnSubmit = (Button) view.findViewById(R.id.btn_submit);
        lay_frame = (RelativeLayout) view.findViewById(R.id.lay_frame);
        spnSuggestions = (Spinner) view.findViewById(R.id.spinner_suggestion);
        // Kept for signUp's response callback, which builds its Intents and starts the service
        // from this context.
        activityContext = getActivity();

        // lay_frame is the background container; tapping it only hides the keyboard.
        lay_frame.setOnClickListener(this);
        imgUpload.setOnClickListener(this);
        imgClose.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Every click first fades the view to 80% opacity; the submit and upload cases then
        // replace it with the shared click animation, since a view runs one animation at a time.
        view.startAnimation(new AlphaAnimation(1F, 0.8F));

        switch (view.getId()) {
            case R.id.imgback:
                getActivity().onBackPressed();
                break;
            case R.id.btn_submit:
                view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                validate();
                break;
            case R.id.iv_upload:
                view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));

                // On M and later the chooser opens here only when checkPermissions returns true;
                // otherwise onRequestPermissionsResult opens it for request code 404 once every
                // result is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkPermissions(getActivity())) {
                        OpenCustomdialogImage();
                    }
                } else {
                    OpenCustomdialogImage();

                }
                break;
            // Clearing both bitmap and imageFile makes the next submit take the no-image branch;
            // only the views are reset, and the copy on disk stays in place.
            case R.id.tv_close:
                bitmap = null;
                imageFile = null;
                hideUploadedImage();
                break;
            case R.id.lay_frame:
                hideKeyboard(getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // currentUser must be refreshed before getUserMobileNo, which reads currentUser.getId(); a
        // fresh lookup on each resume lets userMobileNo follow a change of logged-in user.
        currentUser = CommonUtil.getCurrentUser(getActivity());
        hideKeyboard(getActivity());
        getUserMobileNo();
        super.onResume();
    }

    public void validate() {
        // The label of the selected spinner item becomes the feedback type of the record.
        dropDownValue = spnSuggestions.getSelectedItem().toString();

        if (dropDownValue != null) {
            if (editFeedback.getText() != null && !editFeedback.getText().toString().isEmpty()) {
                // The number keys both the Storage path and the database node; if the lookup has
                // not returned yet, the submit is refused and the lookup is started again, so a
                // later tap can succeed once it returns.
                if (userMobileNo == null) {
                    CommonUtil.showShortToast(getActivity(), "Please try again in a moment.");
                    getUserMobileNo();
                    return;
                }
                // imageFile is set only after a camera or gallery result and cleared by the close
                // button, a submit or an undecodable gallery image, so it decides which path is
                // taken.
                if (imageFile != null) {
                    // Both paths open the dialog first; the no-image path closes it in
                    // updateHistoryOnGroupCreated before the write finishes, and the image path
                    // keeps it until the download URL is known.
                    showProgressDialog("Uploading data...");
                    uploadImageAndSignUp(userMobileNo, dropDownValue, editFeedback.getText().toString());
                } else {
                    showProgressDialog("Uploading data...");
                    updateHistoryOnGroupCreated(userMobileNo, dropDownValue, null, editFeedback.getText().toString());
                }

            } else {
                CommonUtil.showShortToast(getActivity(), "Please enter your feedback.");
            }
        } else {
            CommonUtil.showShortToast(getActivity(), "Please select feedback reason.");
        }
    }


    /**
     * Watches invited/<number> and, when that node exists, copies the key/value pairs of its
     * groups child into a map and creates the user record with them. addValueEventListener stays
     * attached, so onDataChange runs for the current value and again after each later change; once
     * deleteFromInvitedMembersNode removes the node, the next call sees null and only logs.
     */
    private void signUpFirebaseDirect(final String name, final String qbid, final Uri uri, final String email, final String number) {
        FirebaseListeners.getInvitedPath().child(number).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String, Object> groups = new HashMap();
                if (dataSnapshot.getValue() != null) {
                    try {
                        // A failure while reading the groups child is logged, and the user is
                        // still created with whatever groups were copied before it.
                        DataSnapshot dataSnapshot1 = dataSnapshot.child("groups");
                        for (DataSnapshot d : dataSnapshot1.getChildren()) {
                            groups.put(d.getKey(), d.getValue());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getGroupsIfExist exception: " + e);
                    }

                    createUserAndGoAhead(name, qbid, uri, email, number, groups);

                    Log.e(TAG, "already invited user");
                } else {
                    // A number with no invited entry gets no user record from this method.
                    Log.e(TAG, "new user");
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "getGroupsIfExist DatabaseError: " + databaseError);
            }
        });
    }

    /**
     * getTimeInMillis counts milliseconds since the Unix epoch, which does not depend on the time
     * zone, so this equals the current System.currentTimeMillis value; it serves as the record's
     * timeStamp and as the Storage object name.
     */
    public static long getTimeStamp() {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return c.getTimeInMillis();
    }

    /**
     * keepSynced(true) keeps feedback/<number> mirrored in the local cache, so each push through
     * this reference is applied locally at once and sent to the server when a connection exists.
     */
    public DatabaseReference getFeedBackPath(String userMobileNumber) {
        String path = "feedback/" + userMobileNumber;
        DatabaseReference reventFollowingUsersRef = FirebaseDatabase.getInstance().getReference(path);
        reventFollowingUsersRef.keepSynced(true);
        return reventFollowingUsersRef;
    }

    /**
     * Builds the feedback record and appends it under a push() key, so each submit adds a new
     * child instead of overwriting the last one. The arguments go in as given: message becomes
     * feedbackType, senderName the message text, and historyImageUrl is added only when non-null.
     * Example: type "Bug", text "Crash on start" and no image give {feedbackType: "Bug", message:
     * "Crash on start", timeStamp: <ms>} under feedback/<userMobileNo>/<push key>.
     */
    public void updateHistoryOnGroupCreated(String userMobileNumber, String message, String historyImageUrl, String senderName) {

        Map<String, Object> feedbackData = new HashMap();

        feedbackData.put("feedbackType", message);
        feedbackData.put("message", senderName);
        feedbackData.put("timeStamp", getTimeStamp());
        if (historyImageUrl != null) {
            feedbackData.put("feedbackImageURL", historyImageUrl);
        }

        // The dialog is dismissed before the write completes, so the screen does not wait on the
        // network; a failure is reported only by the toast in the completion listener.
        if (progressDialog.isShowing()) {
            cancelProgressDialog();
        }

        // The node key comes from the userMobileNo field, which validate checked for null before
        // either submit path could reach here.
        getFeedBackPath(userMobileNo).push().setValue(feedbackData, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference databaseReferences) {
                // The form is cleared only when the write succeeds.
                if (error != null) {
                    Log.e(TAG, "onComplete: " + "dadabaseError: " + error);
                    CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
                    return;
                }
                // imageFile is cleared, but bitmap keeps the last decoded image until another one
                // is picked or close is tapped.
                editFeedback.setText("");
                imageFile = null;
                hideUploadedImage();
                Log.e(TAG, "onComplete: " + "dadabaseError: " + error + " , databaseReference: " + databaseReferences);
            }
        });
    }


    /**
     * For each group key in the user's groups map, sets <key>/members/<phoneNumber>/name under
     * getGroupPath() to the token argument; with no user or an empty map nothing is written.
     */
    public void updateUser(String token, String phoneNumber) {
        if (user != null && user.getGroups().size() > 0) {
            for (Map.Entry<String, Object> entry : user.getGroups().entrySet()) {
                DatabaseReference ref = FirebaseListeners.getGroupPath().child(entry.getKey());
                ref.keepSynced(true);
                ref.child("members").child(phoneNumber).child("name").setValue(token);
            }
        }
    }


    //GET user mobile NUmber
    public void getUserMobileNo() {

        // Single read of the current user's node; the result arrives later on the main thread, so
        // userMobileNo is still unchanged right after this call returns.
        FirebaseListeners.getUserPath(currentUser.getId()).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {

                            UsersDataModel usersDataModel = dataSnapshot.getValue(UsersDataModel.class);
                            // A missing node maps to null, which leaves userMobileNo as it was.
                            if (usersDataModel != null) {
                                userMobileNo = usersDataModel.getNumber();
                            }
                        }
                    }

                    // A cancelled read leaves userMobileNo unchanged; while it is null, validate
                    // keeps asking the user to retry and starts a new read.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }


    /**
     * Uploads imageFile to Storage under images/feedback/<number>/<timestamp>, asks for its
     * download URL, and only then writes the feedback record with that URL. firstName carries the
     * feedback type and groupName the feedback text, passed on in that order to
     * updateHistoryOnGroupCreated. A failure in either step closes the dialog and shows a toast
     * without touching imageFile, so the same image is sent again on the next submit.
     */
    private void uploadImageAndSignUp(String userPhoneNo, String firstName, String groupName) {

        if (!progressDialog.isShowing()) {
            showProgressDialog("Uploading data");
        }

        Uri file = Uri.fromFile(imageFile);
        StorageReference storageRef = SeshApp.getFirebaseStorageRef();

        // The timestamp suffix gives each upload its own object, so repeated submits from one
        // number keep their earlier images.
        final StorageReference riversRef = storageRef.child("images/feedback/" + userMobileNo + "/" + getTimeStamp());

        riversRef.putFile(file)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        // The snapshot's getStorage() is the uploaded object; fetching its
                        // download URL is a second asynchronous call with its own failure path.
                        taskSnapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {

                                cancelProgressDialog();
                                // The URI's string form becomes feedbackImageURL; the dialog is
                                // already closed here, so updateHistoryOnGroupCreated skips its
                                // own cancel.
                                updateHistoryOnGroupCreated(userPhoneNo, firstName, String.valueOf(uri), groupName);
                                Log.e("imageUpload", taskSnapshot.toString());
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                cancelProgressDialog();
                                Log.e("imageUpload", e.toString());
                                CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        cancelProgressDialog();

                        Log.e("imageUpload", e.toString());

                        CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
                    }
                });
    }


    /**
     * Sends a multipart sign-up request through Retrofit with user id, name, email, image file,
     * device token, phoneNo and the fixed type "android" as form parts. It reads
     * imageFile.getPath(), so an image must be attached. With response code 200 it saves user_id,
     * name, email and uid (uid equal to qbid), starts GroupChangeListenerService when needed,
     * opens HomeActivity and finishes the host activity; any other code shows the server's
     * message.
     */
    void signUp(final String name, final String email, final String qbid, final Bitmap imageBitmap) {
        if (progressDialog != null && !progressDialog.isShowing())
            showProgressDialog("Signing you up");
        WebInterface service = getRetrofitInstance().create(WebInterface.class);
        File imagePath = new File(imageFile.getPath());
        RequestBody userid = RequestBody.create(MediaType.parse("multipart/form-data"), qbid);
        RequestBody strName = RequestBody.create(MediaType.parse("multipart/form-data"), name);
        RequestBody strEmail = RequestBody.create(MediaType.parse("multipart/form-data"), email);
        RequestBody userMobile = RequestBody.create(MediaType.parse("multipart/form-data"), phoneNo);
        RequestBody userType = RequestBody.create(MediaType.parse("multipart/form-data"), "android");
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), imagePath);
        // The token is read straight from preferences with a single space as default, not from the
        // deviceToken field set in initView.
        RequestBody deviceToken = RequestBody.create(MediaType.parse("multipart/form-data"), sharedPref.getString("token", " "));

        // The image part's form field is fileupload and its filename is the last segment of the
        // local path.
        MultipartBody.Part body = MultipartBody.Part.createFormData("fileupload", imagePath.getName(), requestFile);
        Call<SignupPojo> call = service.SignUp(userid, strName, strEmail, body, deviceToken, userMobile, userType);
        call.enqueue(new Callback<SignupPojo>() {
            @Override
            public void onResponse(Call<SignupPojo> call, Response<SignupPojo> response) {
                // getActivity() is null once the fragment is detached, so this guards the
                // dismissal for a response that arrives after the user has left the screen.
                if (getActivity() != null && !getActivity().isDestroyed())
                    cancelProgressDialog();
                if (response.body() != null) {
                    // A null body, as Retrofit gives for a non-2xx status, skips both branches and
                    // shows no message beyond the dismissed dialog.
                    if (response.body().getResponse().getCode() == 200) {


                        // All four keys share one editor and one apply(), so they are stored
                        // together.
                        SharedPreferences.Editor sfpEdit = sharedPref.edit();
                        sfpEdit.putString("user_id", qbid);
                        sfpEdit.putString("name", name);
                        sfpEdit.putString("email", email);
                        sfpEdit.putString("uid", qbid);
                        sfpEdit.apply();


                        Intent intent = new Intent(activityContext, HomeActivity.class);
                        // The service is started when it is not running or when the Firebase
                        // listeners are not attached yet; calling startService on a running
                        // service only delivers the new intent to it.
                        if (!ServiceUtils.isListenerServiceRunning(activityContext, GroupChangeListenerService.class) || !FirebaseListeners.addedListener) {
                            Intent listenerIntent = new Intent(activityContext, GroupChangeListenerService.class);
                            activityContext.startService(listenerIntent);
                        }
                        startActivity(intent);

                        // Finishing the host activity keeps the back button from returning to this
                        // screen after sign-up.
                        getActivity().finish();
                    } else {
                        CommonUtil.showShortToast(getActivity(), response.body().getResponse().getMessage());
                    }
                }
                cancelProgressDialog();
            }

            // Network errors and unparsable bodies end here, and nothing is stored.
            @Override
            public void onFailure(Call<SignupPojo> call, Throwable t) {
                cancelProgressDialog();

                Log.e("imageUpload", t.toString());

                CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
            }
        });


    }

    /**
     * Returns the screen to the no-image state: upload button shown, preview and close button
     * gone.
     */
    public void hideUploadedImage() {
        imgUpload.setVisibility(View.VISIBLE);
        imgUploaded.setVisibility(View.GONE);
        imgClose.setVisibility(View.GONE);
    }

    /**
     * Shows the attached-image state: preview and close button visible, upload button gone.
     */
    public void hideUploadImage() {
        imgUpload.setVisibility(View.GONE);
        imgUploaded.setVisibility(View.VISIBLE);
        imgClose.setVisibility(View.VISIBLE);
    }

    /**
     * Handles request code 3, reading the file at fileUri, and 2, reading data.getData(). Each
     * sets imageFile, decodes a downsampled bitmap, turns it upright from its EXIF orientation,
     * shows it and re-encodes it through persistImage. Any other request code, or a result other
     * than RESULT_OK, returns without changing state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // image captured with the camera
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    try {

                        hideUploadImage();
                        imgUploaded.setImageBitmap(bitmap);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // imageFile comes from the fileUri path; the Intent data is not used in
                        // this case.
                        imageFile = new File(fileUri.getPath());
                        Log.e("size Before", String.valueOf(getImageLength(imageFile)));
                        // Sizes are whole KB from getImageLength. The ladder gives 9 at 5120 KB
                        // and above, 8 from 4120, 7 from 3120, 6 from 2120 and 5 from 1120, and
                        // leaves the default of 1 (full size) below 1120 KB. BitmapFactory rounds
                        // a sample size that is not a power of two down to one, so 5 to 7 decode
                        // at a quarter and 8 or 9 at an eighth of each side. Example: a 3500 KB
                        // file gets 7.
                        if (getImageLength(imageFile) >= 5120) {
                            options.inSampleSize = 9;
                        } else if (getImageLength(imageFile) >= 4120) {
                            options.inSampleSize = 8;
                        } else if (getImageLength(imageFile) >= 3120) {
                            options.inSampleSize = 7;
                        } else if (getImageLength(imageFile) >= 2120) {
                            options.inSampleSize = 6;
                        } else if (getImageLength(imageFile) >= 1120) {
                            options.inSampleSize = 5;
                        }
                        //You can increase or decrease inSampleSize value depend on your requirements
                        bitmap = BitmapFactory.decodeFile(fileUri.getPath(), options);

                        Log.d("Camera_img_path", "here" + fileUri.getPath());

                        try {

                            Log.d(TAG, "onActivityResult: ");
                            ExifInterface exif = null;

                            // Orientation is read from the file's EXIF tags because the decoded
                            // bitmap does not carry them; a file without the tag counts as normal
                            // and is not rotated.
                            exif = new ExifInterface(fileUri.getPath());

                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            // rotate the bitmap as per your requirements
                            switch (orientation) {
                                // 6, 3 and 8 are the EXIF values for 90, 180 and 270 degree
                                // rotation; mirrored orientations match no case and stay
                                // unchanged.
                                case 6:
                                    // Rotate for 90 degree
                                    bitmap = rotateBitmap(bitmap, 90);
                                    Log.d(TAG, "onActivityResult: 2");
                                    break;
                                case 3:
                                    // Rotate for 180 degree
                                    bitmap = rotateBitmap(bitmap, 180);
                                    Log.d(TAG, "onActivityResult: 3");
                                    break;

                                case 8:
                                    // Rotate for 270 degree
                                    bitmap = rotateBitmap(bitmap, 270);
                                    Log.d(TAG, "onActivityResult: 1");
                                    break;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        new BitmapDrawable(getResources(), bitmap);
                        hideUploadImage();
                        imgUploaded.setImageBitmap(bitmap);
                        // persistImage picks its JPEG quality from imageFile, which still names
                        // the original here, then points imageFile at the new copy when the write
                        // succeeds.
                        persistImage(imageFile, bitmap);
                        Log.e("Size After", String.valueOf(getImageLength(imageFile)));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    //user cancelled Image capture
                } else {
                    //failed to capture image
                    Toast.makeText(getActivity(), "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
                }

                break;


            // image picked from the gallery
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    try {

                        hideUploadImage();
                        imgUploaded.setImageBitmap(bitmap);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // getPathKitKat turns the picked content Uri into a filesystem path, so
                        // size and EXIF tags can be read the same way as for the camera file.
                        imageFile = new File(getPathKitKat(getActivity(), data.getData()));
                        Log.e("size before", String.valueOf(getImageLength(imageFile)));
                        Log.v("img_path", imageFile.getPath());
                        if (getImageLength(imageFile) >= 5120) {

                            options.inSampleSize = 9;
                        } else if (getImageLength(imageFile) >= 4120) {

                            options.inSampleSize = 8;
                        } else if (getImageLength(imageFile) >= 3120) {

                            options.inSampleSize = 7;
                        } else if (getImageLength(imageFile) >= 2120) {

                            options.inSampleSize = 6;
                        } else if (getImageLength(imageFile) >= 1120) {

                            options.inSampleSize = 5;
                        }
                        //You can increase or decrease inSampleSize value depend on your requirements
                        bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
                        // BitmapFactory returns null for a file it cannot decode; imageFile is
                        // cleared so a later submit sends no image, and the throw reaches the
                        // catch that shows the failure toast.
                        if (bitmap == null) {
                            imageFile = null;
                            throw new IOException("Could not decode image");
                        }

                        try {
                            ExifInterface exif = new ExifInterface(imageFile.getPath());
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            // rotate the bitmap as per your requirements
                            switch (orientation) {
                                case 6:
                                    // Rotate for 90 degree
                                    bitmap = rotateBitmap(bitmap, 90);
                                    break;
                                case 3:
                                    // Rotate for 180 degree
                                    bitmap = rotateBitmap(bitmap, 180);
                                    break;

                                case 8:
                                    // Rotate for 270 degree
                                    bitmap = rotateBitmap(bitmap, 270);
                                    break;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        new BitmapDrawable(getResources(), bitmap);
                        hideUploadImage();
                        imgUploaded.setImageBitmap(bitmap);
                        // As in the camera case, the copy on external storage becomes the file
                        // that submit uploads.
                        persistImage(imageFile, bitmap);
                        Log.e("size After", String.valueOf(getImageLength(imageFile)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Sorry! Failed to select image.", Toast.LENGTH_SHORT).show();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    //user cancelled Image capture
                } else {
                    //failed to capture image
                    Toast.makeText(getActivity(), "Sorry! Failed to select image.", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles only request code 404: any denied entry in grantResults keeps the chooser closed and
     * shows an alert pointing the user to settings. An empty grantResults, as delivered when the
     * request is interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {

        Log.d(TAG, "Permission callback called-------");
        switch (requestCode) {

            case 404: {
                ArrayList<String> message = new ArrayList<>();
                String mText = "These Permissions required for this app.Go to settings and enable permissions.";

                if (grantResults.length > 0) {
                    Log.d(TAG, "length" + permissions.length);

                    for (int i = 0; i < permissions.length; i++) {
                        Log.d(TAG, "lengthch" + permissions[i] + " " + grantResults[i]);

                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            // Only whether any entry is denied matters; the values are collected
                            // just to test the list for emptiness.
                            message.add("" + grantResults[i]);
                        }
                    }

                    if (message.size() == 0) {
                        Log.d(TAG, "sms & location services permission granted");
                        // process the normal flow

                        OpenCustomdialogImage();
                    } else {
                        Log.d(TAG, "Some permissions are not granted ask again ");
                        CommonUtil.showAlert(getActivity(), mText, "Permissions");
                    }
                }
            }
        }


    }

    /**
     * Returns the file size in whole kilobytes, truncated: 1,150,000 bytes gives 1123.
     * File.length() is 0 for a missing file, and a null file throws inside the try and is also
     * reported as 0, which puts either case below every threshold.
     */
    private long getImageLength(File file) {
        long length = 0;
        try {

            length = file.length();
            length = length / 1024;
            Log.e("File Size: ", " File size : " + length + " KB");

        } catch (Exception e) {
            Log.e("File not found : ", e.getMessage() + e);
        }
        return length;
    }

    /**
     * Persist image.
     *
     * @param file   the source image file
     * @param bitmap the bitmap
     */
    private void persistImage(File file, Bitmap bitmap) {
        // Without mounted external storage nothing is written and imageFile keeps the original
        // path, so the unresized file is uploaded.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }
        File dir = Environment.getExternalStorageDirectory();
        // Copies go to one folder at the root of external storage; mkdir creates just that single
        // level.
        File direct = new File(dir.getAbsolutePath() + "/Sesh");
        if (!direct.exists())
            direct.mkdir();
        File mFile = new File(direct, file.getName());
        // A copy with the same name is deleted first, so picking the same image twice replaces the
        // earlier copy.
        if (mFile.exists()) mFile.delete();
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(mFile);
            // Quality follows the same KB thresholds as the sample size: 5 at 5120 KB and above,
            // 10 from 4120, 20 from 3120, 25 from 2120, 50 from 1120, and 100 below. Example: a
            // 1500 KB original is saved at quality 50. The checks read imageFile, which still
            // names the source file because it is reassigned only after the write.
            if (getImageLength(imageFile) >= 5120) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 5, outputStream);
            } else if (getImageLength(imageFile) >= 4120) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 10, outputStream);
            } else if (getImageLength(imageFile) >= 3120) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, outputStream);
            } else if (getImageLength(imageFile) >= 2120) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 25, outputStream);
            } else if (getImageLength(imageFile) >= 1120) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            }
            outputStream.flush();
            outputStream.close();
            // Only a completed write points imageFile at the copy; on an exception it keeps the
            // original file.
            imageFile = new File(mFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e("Information frag", "Error writing bitmap", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    private void setListenerForThisGroup(String gQBId) {
    }

    /**
     * Reads invitedmembers/<number> in each group listed in invitedMembersNodeEntries, whose
     * values must be maps that hold a gqbid key. Each group is read and updated in its own
     * callback, so a failure logged in one callback leaves the others to run. A null or empty map
     * only removes the invited entry.
     */
    private void deleteFromInvitedMembersNode(final String number, Map<String, Object> invitedMembersNodeEntries, final String qbid) {
        // remove the number from the "invited" node and move it from "invitedmembers" to "members" in each group
        FirebaseListeners.getInvitedPath().child(number).removeValue();

        if (invitedMembersNodeEntries != null && !invitedMembersNodeEntries.isEmpty()) {
            for (Object object : invitedMembersNodeEntries.values()) {
                final Map<String, Object> mGroup = (Map<String, Object>) object;
                DatabaseReference ref2 = FirebaseListeners.getGroupPath().child(mGroup.get("gqbid").toString()).child("invitedmembers").child(number);
                ref2.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            try {
                                MyDataModel allInvitedMemberInGroup = dataSnapshot.getValue(MyDataModel.class);

                                //update member is now registered, isRegister = 1 and qbid
                                allInvitedMemberInGroup.setIsRegistered(1L);
                                // Integer.parseInt throws on a qbid that is not numeric; the catch
                                // logs it and the invited entry stays in place.
                                allInvitedMemberInGroup.setQbid(Integer.parseInt(qbid));
                                // The member is written under members/<qbid> before its
                                // invitedmembers entry is removed, so the record is copied before
                                // the source is deleted.
                                FirebaseListeners.getGroupPath().child(mGroup.get("gqbid").toString()).child("members").child(String.valueOf(allInvitedMemberInGroup.getQbid())).setValue(allInvitedMemberInGroup);

                                //then delete from invited member node
                                FirebaseListeners.getGroupPath().child(mGroup.get("gqbid").toString()).child("invitedmembers").child(number).removeValue();
                            } catch (Exception e) {
                                Log.e(TAG, "deleteFromInvitedMembersNode Exception: " + e);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(TAG, "deleteFromInvitedMembersNode databaseError: " + databaseError);
                    }
                });
            }
        }
    }

    /**
     * Writes a FireBaseUser built from the arguments to the user node for qbid, and once that
     * write completes it copies appname, image and qbid onto the raw user node keyed by the
     * number. On success it also moves the number from the invited nodes into each group's members
     * and stores user_id, name, email and uid in preferences; on error it only shows a toast. The
     * record's date is the current epoch time in milliseconds.
     */
    private void createUserAndGoAhead(final String name, final String qbid, Uri uri, final String email, final String number, final Map<String, Object> groupsIfExist) {

        DatabaseReference reventFollowingUsersRef = FirebaseListeners.getUserPath(qbid);
        AgoraUser currentUser = CommonUtil.getCurrentUser(getActivity());
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        final FireBaseUser user = new FireBaseUser();

        // String.valueOf on a null uri gives the text "null", which is then stored as the image.
        final String uriStr = String.valueOf(uri);

        user.setAppname(name);
        user.setName(name);
        user.setDevicetoken(deviceToken);
        user.setEmail(email);
        user.setNumber(number);
        user.setType("android");
        user.setDate(c.getTimeInMillis());
        // The record's qbid comes from the logged-in user's id, not the qbid argument; parseInt
        // throws NumberFormatException if that id is not a decimal integer, and then nothing is
        // written.
        user.setQbid(Integer.parseInt(currentUser.getId()));
        user.setImage(uriStr);
        user.setGroups(groupsIfExist);

        final Map<String, Object> userMap = new HashMap();
        userMap.put(qbid, user);

        // The raw user node is keyed by phone number, separate from the qbid-keyed node that
        // setValue writes below.
        final DatabaseReference mUserRef = FirebaseListeners.getRawUserPath(user.getNumber());
        reventFollowingUsersRef.setValue(user, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                cancelProgressDialog();
                Map<String, Object> userMapNew = new HashMap();
                userMapNew.put("appname", user.getAppname());
                userMapNew.put("image", user.getImage());
                userMapNew.put("qbid", user.getQbid());
                mUserRef.updateChildren(userMapNew);
                Log.e("isCompleted", "error: " + databaseError + " ,ref: " + databaseReference);
                if (databaseError != null) {
                    Log.e("signup", databaseError.toString());
                    CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
                } else {

                    //After user added successfully, update "invitedmembers" nd invited node
                    deleteFromInvitedMembersNode(number, groupsIfExist, String.valueOf(user.getQbid()));

                    //save user details in shared preferences
                    sharedPref.edit().putString("user_id", qbid).apply();
                    // Each preference is saved with its own apply(), unlike signUp, which writes
                    // its keys in one batch.
                    sharedPref.edit().putString("name", name).apply();
                    sharedPref.edit().putString("email", user.getEmail()).apply();
                    sharedPref.edit().putString("uid", qbid).apply();
                }
            }
        });
    }
}
