/*
 * Runs the profile step of sign-up: the user picks or shoots a profile photo, enters a name and
 * email, and the fragment then chains asynchronous steps, each started from the previous step's
 * callback. validate gets a numeric id from a cloud function and stores it in shared preferences.
 * uploadImageAndSignUp then puts the photo in Firebase Storage, signUpFirebaseDirect reads any
 * pending group invites for the phone number, and createUserAndGoAhead writes the user records and
 * notifies cached contacts. deleteFromInvitedMembersNode moves the user from invited to member in
 * each group before HomeActivity opens. The bitmap and imageFile fields carry the chosen photo
 * from onActivityResult to the upload, and contact permissions start ContactService, whose cached
 * contact list is read at the end of sign-up.
 */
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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.R;
import com.app.sesh.SeshApp;
import com.app.sesh.activity.HomeActivity;
import com.app.sesh.pojo.AtomicIdPojo;
import com.app.sesh.sync_contect.ContactService;
import com.app.sesh.utils.CloudFunctionHelper;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.Constant;
import com.app.sesh.utils.CustomEvent;
import com.app.sesh.utils.FBEventLog;
import com.app.sesh.utils.FireBaseUser;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.utils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InformationFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Request code used by contactPermissions and matched in onRequestPermissionsResult to decide
     * whether a contact fetch should follow.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS_CONTACT=303;
    Animation animation;
    Button btnContinue;
    TextView uploadImageText;
    String deviceToken, contactDetails;
    RelativeLayout lay_frame;
    EditText editName, editEmail;
    /**
     * phoneNo keeps its placeholder only until initView reads the "phone" preference. strName and
     * strEmail are filled by validate, and strEmail is read again inside the upload callback.
     */
    String strName = "", strEmail = "", phoneNo = "x";
    /**
     * Saved in onAttach and used as the context for the HomeActivity intents built in
     * deleteFromInvitedMembersNode.
     */
    Context activityContext;

    CircleImageView imgProfile;
    /**
     * Decoded and rotated profile photo. While it is null, validate stops with the "Please upload
     * your image." toast.
     */
    Bitmap bitmap = null;

    /**
     * Points first at the picked or captured file, then at the compressed copy written by
     * persistImage. Whatever it points to when validate succeeds is the file uploaded.
     */
    File imageFile = null;
    private static final String TAG="InformationFragment";

    /**
     * Contacts parsed from the cached JSON in createUserAndGoAhead. It stays the empty initial
     * list when nothing is cached, which selects the no-notification branch.
     */
    List<MyDataModel> users = new ArrayList<>();
    /**
     * Cleared on the first invite read in signUpFirebaseDirect, so createUserAndGoAhead runs at
     * most once per fragment instance.
     */
    private boolean isDataUpdated = true;

    /**
     * Both permissions must be granted before contacts are fetched; contactPermissions and
     * isContactPermissionGivenOrNot check the same array.
     */
    String[] contactPermission={
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.WRITE_CONTACTS
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.fragment_information);
        // onActivityCreated runs after this and replaces this soft input mode with visible plus
        // resize.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onAttach(Context context) {
        // Kept before super so activityContext is set for later navigation, even after getContext
        // might return null.
        activityContext = context;
        super.onAttach(context);
    }

    @Override
    protected void initView(View view) {
        SharedPreferences sharedPref = CommonUtil.getSharedPref(getActivity());
        // Phone and token come from preferences written before this screen; validate rereads both
        // when building the user.
        phoneNo = sharedPref.getString("phone", "");
        deviceToken = sharedPref.getString("token", "");
        imgProfile = (CircleImageView) view.findViewById(R.id.img_profile);
        editName = (EditText) view.findViewById(R.id.edit_name);
        editEmail = (EditText) view.findViewById(R.id.edit_email);
        btnContinue = (Button) view.findViewById(R.id.btn_continue);
        uploadImageText = (TextView) view.findViewById(R.id.uploadImageText);
        lay_frame = (RelativeLayout) view.findViewById(R.id.lay_frame);
        lay_frame.setOnClickListener(this);
        imgProfile.setOnClickListener(this);
        btnContinue.setOnClickListener(this);
        uploadImageText.setOnClickListener(this);
    }

    @Override
    protected void bindControls() {
        hideKeyboard(getActivity());
        // Fetches contacts right away only when both contact permissions are already held.
        // Otherwise contactPermissions requests them, and the fetch waits for
        // onRequestPermissionsResult with code 303.
        if (contactPermissions()) fetchUserContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /**
     * Returns the current time in epoch milliseconds. It is used as the "timestamp" of each
     * notification entry.
     */
    public static long getTimeStamp() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return cal.getTimeInMillis();
    }

    /**
     * Builds the notifications/<id> reference and keeps it synced locally. A fresh reference is
     * made on each call.
     */
    public DatabaseReference getFeedBackPath(String qbid) {
        String path= "notifications/"+qbid;
        DatabaseReference usersPath = FirebaseDatabase.getInstance().getReference(path);
        usersPath.keepSynced(true);
        return usersPath;
    }

    /**
     * Appends one notification record under the given key. groupName is only written when
     * non-null, so the join notification from createUserAndGoAhead has no groupName field.
     */
    public void updateNotificationData(String qbId, String my_qbid, String groupName, String message, String type) {

        Map<String, Object> notificationMap = new HashMap<>();
        notificationMap.put("doneBy", my_qbid);
        if (groupName != null)
            notificationMap.put("groupName", groupName);
        notificationMap.put("message", message);
        notificationMap.put("timestamp", getTimeStamp());
        notificationMap.put("type", type);
        // push() creates a new unique child key, so repeated calls add entries rather than
        // overwrite one.
        getFeedBackPath(qbId).push()
                .setValue(notificationMap, (databaseError, dbref) -> {
                    // This completion runs on success too, with databaseError null; failures are
                    // only logged and nothing is retried.
                    Log.e(TAG, "onComplete: dadabaseError: " + databaseError + " , databaseReference: " + dbref);
                });
    }

    @Override
    public void onClick(View v) {
        // Every click first starts a slight fade. For the image and continue targets, it is then
        // replaced by the click_animation resource.
        AlphaAnimation alpha = new AlphaAnimation(1F, 0.8F);
        v.startAnimation(alpha);
        switch (v.getId()) {
            case R.id.uploadImageText:
            case R.id.img_profile:
                // Both the photo and its caption open the same picker dialog, whose result comes
                // back through onActivityResult with code 2 or 3.
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                OpenCustomdialogImage();
                break;
            case R.id.btn_continue:
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                validate();
                break;
            case R.id.lay_frame:
                // Tapping the background only dismisses the keyboard.
                hideKeyboard(getActivity());
                break;
        }
    }

    @Override
    public void onResume() {
        hideKeyboard(getActivity());
        super.onResume();
    }

    /**
     * Stores the built user locally so createUserAndGoAhead can read its id back through
     * CommonUtil.getCurrentUser.
     */
    final void saveUserData(AgoraUser user) {
        // save user data
        CommonUtil.saveCurrentUser(getActivity(), user);
    }

    /**
     * Checks in a fixed order: photo, non-blank name, non-blank email, email format, then
     * connectivity. Only the first failing check shows a toast. When all pass, it opens the
     * progress dialog and asks the cloud function for a new id; everything after that happens in
     * the Retrofit callbacks.
     */
    public void validate() {
        strName = editName.getText().toString().trim();
        strEmail = editEmail.getText().toString().trim();
        if (bitmap != null) {
            if (!strName.equalsIgnoreCase("")) {
                if (!strEmail.equalsIgnoreCase("")) {
                    if (Constant.checkEmail(strEmail)) {
                        // The checks are local only. The network call is not made until all input
                        // is valid.
                        if (cd.isConnectingToInternet()) {
                            showProgressDialog("Signing you up");
                            // enqueue runs the request in the background, and on Android Retrofit
                            // delivers onResponse or onFailure on the main thread.
                            CloudFunctionHelper.getRetrofitInstance().getAtomicId()
                                    .enqueue(new Callback<AtomicIdPojo>() {
                                        @Override
                                        public void onResponse(Call<AtomicIdPojo> call, Response<AtomicIdPojo> response) {
                                            Log.e(TAG, "onResponse: " + response.toString() + "\n" + String.valueOf(response.body()));
                                            String qbid = "";
                                            try {
                                                // A missing body throws inside the try and takes the
                                                // catch path, as does any other failure to read the
                                                // snapshot value. The id is whatever String.valueOf
                                                // gives for that value.
                                                qbid = String.valueOf(response.body().getSnapshot());
                                                Log.e(TAG, "onResponse: user id generated " + qbid);
                                                utils.showToast(getContext(),"your user id generated "+qbid);
                                            } catch (Exception e) {
                                                Log.e(TAG, "onResponse: error while generating user id");
                                                cancelProgressDialog();
                                                getActivity().runOnUiThread(() -> utils.showToast(getActivity(),
                                                        "Unable to get atomic id try again"));
                                                return;
                                            }
                                            // we got the user id get rest of the details
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            // The id is saved as "uid" and "haveAC" is set before
                                            // the token check below, so these keys are written
                                            // even when sign-up stops there.
                                            editor.putString("name", strName);
                                            editor.putString("uid", qbid);
                                            editor.putBoolean("haveAC", true);
                                            editor.apply();

                                            // build the Agora user
                                            final AgoraUser user = new AgoraUser();
                                            user.setId(qbid);
                                            user.setName(strName);
                                            // Phone and token are reread from preferences rather
                                            // than taken from the values initView loaded.
                                            user.setPhone(sharedPref.getString("phone", ""));
                                            deviceToken = sharedPref.getString("token", "");
                                            // An empty token stops sign-up here, after the id was
                                            // obtained, and the progress dialog is closed.
                                            if (deviceToken.isEmpty()) {
                                                cancelProgressDialog();
                                                utils.showToast(getContext(),"Failed to get your device token, try again ");
                                                return;
                                            }
                                            // The device token becomes the user's custom data, and
                                            // createUserAndGoAhead also writes it as
                                            // "devicetoken".
                                            user.setCustomData(deviceToken);
                                            saveUserData(user);

                                            // Marks the number verified in preferences before the
                                            // upload starts, so these flags are set even if a
                                            // later step fails.
                                            sharedPref.edit().putBoolean("is_verified", true)
                                                    .putInt("verified_code", 300)
                                                    .apply();

                                            // upload profile to fb and get url
                                            uploadImageAndSignUp(strName, qbid);
                                        }

                                        @Override
                                        public void onFailure(Call<AtomicIdPojo> call, Throwable t) {
                                            // Network or conversion failure: the dialog is closed,
                                            // the user is told, and a signupFailure event records
                                            // the cause.
                                            cancelProgressDialog();
                                            utils.showToast(getContext(), "Unable to get your id, try again");
                                            Bundle params = new Bundle();
                                            params.putString("issue", "unable to get id");
                                            FBEventLog.logevent(getContext(), CustomEvent.signupFailure, params);
                                            getActivity().runOnUiThread(() -> {});
                                        }
                                    });

                        } else
                            CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
                    } else
                        CommonUtil.showShortToast(getActivity(), "Please enter valid email address.");
                } else
                    CommonUtil.showShortToast(getActivity(), "Please enter your email.");
            } else
                CommonUtil.showShortToast(getActivity(), "Please enter your name.");
        } else
            CommonUtil.showShortToast(getActivity(), "Please upload your image.");
    }

    /**
     * Reads invited/<number> once. If anything is stored there, the children of its "groups" node
     * become a map keyed by group key. Otherwise createUserAndGoAhead gets null. Either way
     * createUserAndGoAhead is the next step; only a cancelled read ends the chain here.
     */
    private void signUpFirebaseDirect(String name, String qbId, Uri urlImage, String email, String number) {
        updateProgressMessage("Checking you in invited groups");
        utils.showToast(getContext(), "Checking you in invited groups");
        FirebaseListeners.getInvitedPath().child(number)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // addListenerForSingleValueEvent delivers once per call. The flag adds a
                        // per-instance guard on top of that.
                        if (isDataUpdated) {
                            isDataUpdated = false;
                            Map<String, Object> groupsMapInvited = new HashMap<>();
                            if (dataSnapshot.getValue() != null) {            // user present in one or many groups, getting all the groups if present
                                try {
                                    // If the invite exists but has no "groups" child, the loop
                                    // adds nothing and an empty, non-null map is passed on.
                                    // deleteFromInvitedMembersNode then takes its empty branch and
                                    // goes straight home.
                                    for (DataSnapshot groupGetSnapshot : dataSnapshot.child("groups").getChildren()) {
                                        groupsMapInvited.put(groupGetSnapshot.getKey(), groupGetSnapshot.getValue());
                                    }
                                }catch (Exception e){
                                    utils.showToast(getContext(), "Error while fetching your invited groups");
                                    Log.e(TAG, "getGroupsIfExist exception: "+e);
                                }
                                // The size is reported even when the loop above threw part-way, so
                                // the map may hold only the groups read before the error.
                                utils.showToast(getContext(), "You were already invited in " + groupsMapInvited.size() + "groups");
                                createUserAndGoAhead(name, qbId,urlImage,email,number,groupsMapInvited);
                                Log.e(TAG, "already invited user");
                            } else {                                         // totally a new user
                                createUserAndGoAhead(name, qbId,urlImage,email,number,null);
                                Log.e(TAG, "new user");
                            }
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(TAG, "getGroupsIfExist DatabaseError: " + databaseError);
                        cancelProgressDialog();
                        utils.showToast(getContext(), "Error while fetching your invited groups");
                    }
                });
    }

    /**
     * Uploads imageFile to images/<qbId>/ in Firebase Storage. On success it fetches the download
     * URL and passes it to signUpFirebaseDirect along with the email and phone number. imageFile
     * must be set, which onActivityResult ensures whenever it leaves a decoded bitmap.
     */
    final void uploadImageAndSignUp(String name, String qbId) {
        updateProgressMessage("Uploading profile image");
        utils.showToast(getContext(), "Uploading profile image");
        Uri file = Uri.fromFile(imageFile);
        // The id from validate names the storage path, so each user's photo has its own location.
        StorageReference reference = SeshApp.getFirebaseStorageRef().child("images/" + qbId + "/");

        // Connectivity is checked again because the id request ran in between.
        if (cd.isConnectingToInternet()) {
            InformationFragment informationFragment=this;
            reference.putFile(file).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    updateProgressMessage("profile image uploaded");
                    utils.showToast(getContext(), "Uploading profile image");

                    // The public URL is only known after the upload finishes, so the next step
                    // starts from this nested callback.
                    taskSnapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            signUpFirebaseDirect(name, qbId,uri,strEmail,phoneNo);
                            Log.e("imageUpload", taskSnapshot.toString());
                        }
                    });
                }
            }).addOnFailureListener(e -> {
                // The failure path closes the dialog, logs a signupFailure event, and shows a
                // toast; the sign-up chain stops here.
                informationFragment.cancelProgressDialog();
                Bundle params = new Bundle();
                params.putString("issue","unable to upload image");
                FBEventLog.logevent(informationFragment.getContext(),CustomEvent.signupFailure,params);
                Log.e("imageUpload", e.toString());
                utils.showToast(informationFragment.getContext(), "Error while uploading your profile image");
            });
        }else
            CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the picker dialog's two results. Code 2 is a gallery pick resolved to a file
        // path from the returned Uri, and code 3 is a camera shot read from fileUri. Both decode
        // at a reduced size chosen from the file size, undo EXIF rotation, show the result, and
        // write a compressed copy through persistImage.
        switch (requestCode) {

            // Gallery result: the picked content Uri is in data and is turned into a file path
            // with getPathKitKat.
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        imgProfile.setImageBitmap(bitmap);
                        // A null intent or unresolvable Uri throws here and is caught below, so
                        // the user sees the failure toast.
                        imageFile = new File(getPathKitKat(getActivity(), data.getData()));
                        Log.e("size before", String.valueOf(getImageLength(imageFile)));
                        Log.v("img_path", imageFile.getPath());
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Sizes are in whole KB from getImageLength. For example, a 3500 KB file
                        // fails the 5120 and 4120 tests and passes the 3120 one, so inSampleSize
                        // is 7. Files under 1120 KB keep the default and decode at full size.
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
                        // A file that cannot be decoded returns null. The check below then clears
                        // imageFile and throws, which leaves bitmap null so validate blocks until
                        // a new image is chosen.
                        bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
                        if (bitmap == null) {
                            imageFile = null;
                            throw new IOException("Could not decode image");
                        }
                        try {
                            // Orientation defaults to 1 when the tag is absent. Only the three
                            // rotation values are undone, and flipped orientations are left as
                            // decoded. A failure to read EXIF keeps the unrotated bitmap.
                            ExifInterface exif = new ExifInterface(imageFile.getPath());
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                            switch (orientation) {
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    bitmap = rotateBitmap(bitmap, 180);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    bitmap = rotateBitmap(bitmap, 90);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    bitmap = rotateBitmap(bitmap, 270);
                                    break;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        new BitmapDrawable(getResources(), bitmap);
                        imgProfile.setImageBitmap(bitmap);
                        // Writes the compressed copy and repoints imageFile at it, so the upload
                        // sends the smaller file.
                        persistImage(imageFile,bitmap);
                        Log.e("size After", String.valueOf(getImageLength(imageFile)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Sorry! Failed to select image.", Toast.LENGTH_SHORT).show();
                    }

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                } else {
                    Toast.makeText(getActivity(), "Sorry! Failed to select image.", Toast.LENGTH_SHORT).show();
                }
                break;
            }

            // Camera result: the image was written to fileUri by the camera app, so data is not
            // read here.
            case 3: {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        imgProfile.setImageBitmap(bitmap);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        imageFile = new File(fileUri.getPath());
                        Log.e("size Before", String.valueOf(getImageLength(imageFile)));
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
                        // Decodes from fileUri with the same size table as the gallery branch.
                        bitmap = BitmapFactory.decodeFile(fileUri.getPath(), options);
                        Log.d("Camera_img_path", "here" + fileUri.getPath());
                        try {
                            Log.d(TAG, "onActivityResult: ");
                            ExifInterface exif = new ExifInterface(fileUri.getPath());
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

                            switch (orientation) {
                                case ExifInterface.ORIENTATION_ROTATE_180: {
                                    bitmap = rotateBitmap(bitmap, 180);
                                    Log.d(TAG, "onActivityResult: 3");
                                    break;
                                }
                                case ExifInterface.ORIENTATION_ROTATE_90: {
                                    bitmap = rotateBitmap(bitmap, 90);
                                    Log.d(TAG, "onActivityResult: 2");
                                    break;
                                }
                                case ExifInterface.ORIENTATION_ROTATE_270: {
                                    bitmap = rotateBitmap(bitmap, 270);
                                    Log.d(TAG, "onActivityResult: 1");
                                    break;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();

                        }
                        new BitmapDrawable(getResources(), bitmap);
                        imgProfile.setImageBitmap(bitmap);
                        persistImage(imageFile,bitmap);
                        Log.e("Size After", String.valueOf(getImageLength(imageFile)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling the picker or camera leaves any earlier photo and file as they
                    // were.
                    return;
                } else {
                    Toast.makeText(getActivity(), "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG,"Permission callback called-------");
        // Code 303 comes from contactPermissions. Only the first result is checked before the
        // contact fetch starts.
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS_CONTACT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fetchUserContacts();
            }
        } else if (requestCode == 404) {
            // Code 404 carries results for a request that covers the camera, gallery, and contact
            // paths. perm collects the results that were not granted.
            ArrayList<String> perm = new ArrayList<>();
            if (grantResults.length > 0) {
                Log.d(TAG, "length" + permissions.length);
                for (int i = 0; i < permissions.length; i++) {
                    Log.d(TAG, "lengthch" + permissions[i] + " " + grantResults[i]);
                    // PERMISSION_GRANTED is 0, so any non-zero result counts as a denial.
                    if (grantResults[i] != 0) {
                        perm.add(grantResults[i] + "");
                    }
                }

                if (perm.size() == 0) {
                    Log.d(TAG, "sms & location services permission granted");
                    // Continues whichever action triggered the request: camera takes precedence
                    // over gallery; with neither pressed it was fetchUserContacts' request.
                    if (isUserPressedCamera) {
                        openCamera();
                    } else if (isUserPressedGallery) {
                        openGallery();
                    } else {
                        fetchUserContacts();
                    }
                } else {
                    Log.d(TAG, "Some permissions are not granted ask again ");
                    Boolean showRationale = false;
                    for (int i = 0; i < permissions.length; i++) {
                        // A denied permission for which the system no longer offers a rationale
                        // means asking again shows no prompt, so the user is pointed to settings
                        // instead.
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                                && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i])) {
                            showRationale = true;
                        }
                    }

                    if (showRationale) {
                        CommonUtil.showAlert(getActivity(), "These Permissions required for this app." +
                                "Go to settings and enable permissions.", "Permissions");
                    }
                }
            }
        }
    }

    // returns the file size in KB
    private long getImageLength(File file) {
        // Returns the size in whole kilobytes, truncated: 1023 bytes gives 0 and 5,243,000 bytes
        // gives 5120. A missing file gives a length of 0, not an exception.
        long imgLength = 0;
        try {
            long length = file.length();
            length = length / 1024;
            imgLength = length;
            Log.e("File Size: ", " File size : " + length + " KB");
        } catch (Exception e) {
            Log.e("File not found : ", e.getMessage() + e);

        }
        return imgLength;
    }

    /**
     * Saves a JPEG copy of the bitmap in a Sesh folder on external storage, under the source
     * file's name. An existing file with that name is replaced. If storage is not mounted or the
     * write fails, imageFile keeps pointing at the source file.
     */
    private void persistImage(File fileImage, Bitmap bitmap) {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            File root = Environment.getExternalStorageDirectory();
            // mkdir's result is not checked. If it fails, the open below throws and is caught,
            // leaving imageFile unchanged.
            File mediaDir = new File(root.getAbsolutePath() + "/Sesh");
            if (!mediaDir.exists()) {
                mediaDir.mkdir();
            }
            File file = new File(mediaDir, fileImage.getName());
            if (file.exists ()) file.delete();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality falls as the size of the file in imageFile grows, which at call time is
                // the source image. For example, a 2500 KB source passes the 2120 test and is
                // written at quality 25, and anything under 1120 KB at 100.
                if (getImageLength(imageFile) >= 5120) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 5, out);
                } else if (getImageLength(imageFile) >= 4120) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 10, out);
                } else if (getImageLength(imageFile) >= 3120) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, out);
                } else if (getImageLength(imageFile) >= 2120) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 25, out);
                } else if (getImageLength(imageFile) >= 1120) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                } else
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                out.flush();
                out.close();
                // From here on, the upload uses the compressed copy.
                imageFile = new File(file.getAbsolutePath());
            } catch (Exception e) {
                Log.e("Information frag", "Error writing bitmap", e);
            }
        }
    }


    /**
     * Removes invited/<number>. Then, for every invited group, it reads that group's
     * invitedmembers entry for the number, copies it into members under the new id with
     * isRegistered set to 1, and deletes the invited entry. Navigation to HomeActivity waits until
     * every group's read has answered, whether by data or by cancellation.
     */
    private void deleteFromInvitedMembersNode(String number, Map<String, Object> groups, String qbId) {

        // A one-element array so the listener callbacks can increment a shared counter of answered
        // groups.
        int[] k = {0};

        updateProgressMessage("Deleting your entry from invited members");
        utils.showToast(getContext(), "Deleting your entry from invited members");
        // The top-level invite is removed at once, without waiting for the per-group moves.
        FirebaseListeners.getInvitedPath().child(number).removeValue();
        if (groups != null && !groups.isEmpty()) {
            for (Object value : groups.values()) {
                // Each value must be a map with a "gqbid" entry. A missing key throws a
                // NullPointerException here, outside any try.
                Map<String, Object> mGroup = (Map<String, Object>) value;
                FirebaseListeners.getGroupPath().child(mGroup.get("gqbid").toString())
                        .child("invitedmembers")
                        .child(number)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                // The count rises before the data check, so a group with no
                                // invited entry still counts toward completion.
                                k[0]++;
                                if (snapshot.getValue() != null) {
                                    try {
                                        MyDataModel md = snapshot.getValue(MyDataModel.class);
                                        md.setIsRegistered(1L);
                                        // The id must parse as an int. If it does not, the catch
                                        // logs it and that group is skipped, but it still counts.
                                        md.setQbid(Integer.parseInt(qbId));
                                        // The member is keyed by the new id. The invited entry is
                                        // removed only after this write is requested.
                                        FirebaseListeners.getGroupPath()
                                                .child(mGroup.get("gqbid").toString())
                                                .child("members")
                                                .child(String.valueOf(md.getQbid()))
                                                .setValue(md);
                                        FirebaseListeners.getGroupPath()
                                                .child(mGroup.get("gqbid").toString())
                                                .child("invitedmembers")
                                                .child(number).removeValue();
                                    }catch (Exception e){
                                        Log.e(TAG, "deleteFromInvitedMembersNode Exception: "+e);
                                    }
                                }
                                // Only the last answer to arrive, whichever group it is for,
                                // closes the dialog and opens HomeActivity.
                                if (k[0] == groups.size()) {
                                    cancelProgressDialog();
                                    Intent intent = new Intent(activityContext, HomeActivity.class);
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                utils.showToast(getContext(), "Error while removing you from invited member ");
                                // Cancelled reads count too, so one failing group does not block
                                // navigation; it only adds a toast and a signupFailure event.
                                k[0]++;

                                if (k[0] == groups.size()) {
                                    cancelProgressDialog();
                                    Intent intent = new Intent(activityContext, HomeActivity.class);
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                                Bundle params = new Bundle();
                                params.putString("issue","Error while removing you from invited member");
                                FBEventLog.logevent(getContext(),CustomEvent.signupFailure,params);
                                Log.e(TAG, "deleteFromInvitedMembersNode databaseError: " + databaseError);
                            }
                        });
            }
        } else {
            // No invited groups, or an empty map: nothing to move, so go straight home.
            cancelProgressDialog();
            Intent intent = new Intent(activityContext, HomeActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }
    /**
     * Writes the full FireBaseUser under the id path. Once that succeeds, it merges a subset of
     * fields, plus "verified", into the raw node keyed by phone number. It then saves the profile
     * to preferences, sends join notifications to cached contacts, and either moves the invites or
     * goes home. A null groups map means no invites and skips deleteFromInvitedMembersNode.
     */
    private void createUserAndGoAhead(String name,String qbId,Uri urlImage,String email,String number, Map<String, Object>groups){

        updateProgressMessage("Updating your data in FB");
        utils.showToast(getContext(), "Updating your data in FB");
        DatabaseReference dbRefUser = FirebaseListeners.getUserPath(qbId);
        AgoraUser currentUser = CommonUtil.getCurrentUser(getActivity());
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        FireBaseUser newUser = new FireBaseUser();
        String imageProfile = String.valueOf(urlImage);
        newUser.setAppname(name);
        newUser.setName(name);
        newUser.setDevicetoken(deviceToken);
        newUser.setEmail(email);
        newUser.setNumber(number);
        newUser.setType("android");
        newUser.setDate(cal.getTimeInMillis());
        // The numeric id is read back from the user stored by saveUserData and parsed as an int.
        // An id that is not a valid int throws here.
        newUser.setQbid(Integer.parseInt(currentUser.getId()));
        newUser.setImage(imageProfile);
        if (groups != null) {
            newUser.setGroups(groups);
        }
        // The raw node is keyed by phone number rather than id, so it can be found by number.
        DatabaseReference rawDBRefUser = FirebaseListeners.getRawUserPath(newUser.getNumber());

        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put(qbId, newUser);

        InformationFragment fragment=this;

        // The second write starts only after the first completes without error. An error ends the
        // chain with the dialog closed and a signupFailure event.
        dbRefUser.setValue(newUser, (error, ref) -> {
            Log.e("isCompleted", "error: "+error+" ,ref: " +ref );
            // On this error the progress dialog is closed and the user gets no toast. The event
            // is logged.
            if (error != null) {
                cancelProgressDialog();
                Bundle params = new Bundle();
                params.putString("issue","Error while saving user data in root FB");
                FBEventLog.logevent(fragment.getContext(),CustomEvent.signupFailure,params);
                Log.e("signup", error.toString());
            } else {
                // updateChildren merges these keys into the raw node and leaves any other keys
                // already there untouched.
                Map<String, Object> childUpdates = new HashMap<>();
                childUpdates.put("appname", newUser.getAppname());
                childUpdates.put("email", newUser.getEmail());
                childUpdates.put("devicetoken", deviceToken);
                childUpdates.put("image", newUser.getImage());
                childUpdates.put("qbid", newUser.getQbid());
                childUpdates.put("number", newUser.getNumber());
                childUpdates.put("type", "android");
                childUpdates.put("verified", "verified");
                // On failure of this merge, the event is logged and a toast shown, but the dialog
                // stays open and navigation does not happen.
                rawDBRefUser.updateChildren(childUpdates).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        updateProgressMessage("Data updated successfully");
                        utils.showToast(getContext(), "Data updated successfully");
                        // "user_id" and "uid" both get the id, and the name and email entered now
                        // replace earlier values.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("user_id",qbId );
                        editor.putString("name", name);
                        editor.putString("email", newUser.getEmail());
                        editor.putString("uid", qbId);
                        editor.apply();


                        // The contact JSON is cached elsewhere, by the contact fetch this fragment
                        // starts. When it is absent, users stays as it was.
                        if (utils.getContactDetails(getContext()) != null) {
                            contactDetails = utils.getContactDetails(getContext());
                            Log.e(TAG, "initView: contactDetails= " + contactDetails);
                            Gson gson = new Gson();
                            users = gson.fromJson(contactDetails, new TypeToken<List<MyDataModel>>() {
                            }.getType());
                        }

                        // sending notification to all the registered member if exists
                        if (users.size() > 0) {
                            updateProgressMessage("Sending joined notification to you contacts");
                            List<String> qbIds = new ArrayList<>();
                            for (int i = 0; i < users.size(); i++) {
                                // Each contact's phone number is used as the notifications key,
                                // and the new user's number as doneBy. The message text starts
                                // with a space because the doneBy user is prepended to it.
                                updateNotificationData(users.get(i).getNumber(),
                                        number,
                                        null,
                                        " has joined Sesh! Add them to a group!",
                                        "2");
                                qbIds.add(String.valueOf(users.get(i).getQbid()));
                            }

                            Log.e(TAG, "onComplete: sending joined notificatoin " + qbIds.toString());
                            // The push text is built from the name field's current contents, not
                            // the name passed in.
                            String message = editName.getText().toString().trim() + " has joined Sesh! Add them to a group!";
                            CommonUtil.sendCustomNotfication(message, "Sesh", qbIds);
                            // After notifying, the pending-notification flag is cleared.
                            utils.setFlagToSendNotificationToRegisteredUsers(false,getContext());
                        } else {
                            // With no cached contacts, the flag is set only when contact
                            // permission is missing, so notification can be sent once contacts
                            // become readable.
                            if(!isContactPermissionGivenOrNot()) {
                                utils.setFlagToSendNotificationToRegisteredUsers(true,getContext());
                            }else {
                                utils.setFlagToSendNotificationToRegisteredUsers(false,getContext());
                            }
                        }

                        FBEventLog.logevent(getContext(),CustomEvent.NewUser,null);
                        // Only successful users without invites log sign_up_Successfull here. The
                        // invite path navigates from deleteFromInvitedMembersNode without logging
                        // it.
                        if (groups != null) {
                            deleteFromInvitedMembersNode(number, groups, String.valueOf(newUser.getQbid()));
                        } else {
                            cancelProgressDialog();
                            FBEventLog.logevent(getContext(),CustomEvent.sign_up_Successfull,null);
                            startActivity(new Intent(getContext(), HomeActivity.class));
                            getActivity().finish();
                        }
                    } else {
                        Bundle params = new Bundle();
                        params.putString("issue","Error while saving user data in FB");
                        FBEventLog.logevent(fragment.getContext(),CustomEvent.signupFailure,params);
                        utils.showToast(getContext(), "Error while saving user data in FB");
                    }
                });
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate, so this mode is the one in effect while the fragment is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Returns true only when both contact permissions are already granted. Otherwise it requests
     * the missing ones and returns false, and the caller continues from
     * onRequestPermissionsResult.
     */
    public boolean contactPermissions(){
        List<String> permissions=new ArrayList<>();
        for (String val:contactPermission){
            if (ContextCompat.checkSelfPermission(getActivity(),val)!=PackageManager.PERMISSION_GRANTED)
                permissions.add(val);
        }

        if (!permissions.isEmpty()){
            requestPermissions(permissions.toArray(new String[permissions.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS_CONTACT);
            return false;
        }

        return true;
    }

    private void fetchUserContacts(){

        // From Android M, runtime permissions must pass the Permissions check first. Below M they
        // are granted at install, so that check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Permissions()){
                // The service is started only when no contact list is cached and it is not already
                // running, so repeated calls do not start it twice.
                if (utils.getContactDetails(getContext())==null && !isMyServiceRunning(ContactService.class)) {
                    getContext().startService(new Intent(getActivity(),ContactService.class));
                }
            }else {
                return;
            }
        }else {

            if (utils.getContactDetails(getContext())==null && !isMyServiceRunning(ContactService.class)) {
                getContext().startService(new Intent(getActivity(),ContactService.class));
            }
        }

    }

    /**
     * Checks the same two permissions as contactPermissions without requesting them. It returns
     * true only when both are granted.
     */
    public boolean isContactPermissionGivenOrNot(){
        List<String> permissions=new ArrayList<>();
        for (String val:contactPermission){
            if (ContextCompat.checkSelfPermission(getContext(),val)!=PackageManager.PERMISSION_GRANTED)
                permissions.add(val);
        }

        if (!permissions.isEmpty())
            return false;

        return true;
    }

}
