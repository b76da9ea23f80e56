/*
 * Lets the current user edit their profile name, email and photo, and saves the result to
 * Firebase. On bind, the fragment reads the user's record once from the Realtime Database into the
 * user field and fills the views; saving is refused until that record has arrived. A picked or
 * captured photo is downsampled on decode, turned upright from its EXIF orientation, recompressed
 * into a Sesh folder on external storage, and that copy becomes imageFile. On save, validate
 * checks the inputs, then either uploads imageFile to Firebase Storage and passes on its download
 * URL, or reuses the stored image URL. signUpFirebaseDirect1 then rewrites the user record,
 * mirrors a few fields under a path keyed by the user's number, renames the user in each group and
 * closes the screen.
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
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.R;
import com.app.sesh.SeshApp;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.Constant;
import com.app.sesh.utils.FireBaseUser;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.MyDataModel;
import com.app.sesh.utils.utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Screen fragment whose four clickable views in initView all report to this class's onClick; the
 * toolbar comes from the base fragment's initToolBar.
 */
public class MyProfileFragment extends BaseFragment {

    private final static String TAG = "InformationFragment";
    Animation animation;
    String strName = "";
    String strEmail = "";
    /**
     * Phone number read from shared preferences in initView, where an unset key gives an empty
     * string; it is passed as the number argument to the save calls.
     */
    String phoneNo = "x";
    Button btnContinue;
    EditText editEmail,editName;
    CircleImageView imgProfile;
    /**
     * Last decoded profile photo, or null until one is picked; validate runs the same checks
     * whichever it is, while the upload decision rests on imageFile instead.
     */
    Bitmap bitmap = null;
    TextView uploadImageText;
    FrameLayout lay_frame;
    /**
     * Photo to upload on save: first the picked or captured file, then its recompressed copy once
     * persistImage writes one; null means the stored image URL is kept.
     */
    File imageFile = null;
    String deviceToken;
    /**
     * Profile record loaded by getUserData; it stays null until that read returns, and
     * signUpFirebaseDirect1 edits and writes back this same object.
     */
    private FireBaseUser user;
    /**
     * Locally stored current user, refreshed in onResume and getUserData; its id names the Storage
     * folder for uploads and, in createUserAndGoAhead, becomes the numeric qbid.
     */
    AgoraUser currentUser;
    DatabaseReference userDataRef;
    Context activityContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.fragment_my_profile);
    }

    @Override
    protected void initView(View view) {
        initToolBar();
        imgBack.setImageResource(R.drawable.back_icon);
        textMainTitle.setText("Profile");
        // Phone number and device token are read before any view work so later save calls have
        // them; missing keys give empty strings.
        SharedPreferences sharedPreferences = CommonUtil.getSharedPref(getActivity());
        phoneNo = sharedPreferences.getString("phone", "");
        deviceToken = sharedPreferences.getString("token", "");

        imgProfile = view.findViewById(R.id.img_profile);
        editName = view.findViewById(R.id.edit_name);
        editEmail = view.findViewById(R.id.edit_email);
        btnContinue = view.findViewById(R.id.btn_continue);
        lay_frame = view.findViewById(R.id.lay_frame);
        uploadImageText = view.findViewById(R.id.uploadImageText);
        // All four views route to onClick; a tap on the surrounding frame only dismisses the
        // keyboard.
        lay_frame.setOnClickListener(this);
        imgProfile.setOnClickListener(this);
        btnContinue.setOnClickListener(this);
        uploadImageText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every click gets a brief fade; the save and photo views then also run the shared click
        // animation.
        v.startAnimation(new AlphaAnimation(1F, 0.8F));
        switch (v.getId()) {
            case R.id.btn_continue:
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                validate();
                break;

            case R.id.lay_frame:
                hideKeyboard(getActivity());
                break;

            case R.id.img_profile:
            case R.id.uploadImageText:
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                // Runtime permissions exist only from Android 6.0 (API 23); there the photo dialog
                // opens only when checkPermissions returns true, and otherwise it can still be
                // opened from onRequestPermissionsResult once every permission is granted.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (checkPermissions(getActivity()))
                        OpenCustomdialogImage();
                } else
                    OpenCustomdialogImage();
                break;
            case R.id.imgback:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    protected void bindControls() {
        // Binding starts the single read of the stored profile that fills the views and sets user.
        getUserData();
    }

    @Override
    public void onResume() {
        // The current user is reread before the base resume, so later uploads use the latest
        // locally stored id.
        currentUser = CommonUtil.getCurrentUser(getContext());
        hideKeyboard(getActivity());
        super.onResume();
    }

    //    Validation of user info
    public void validate() {
        // Inputs are trimmed first, so a name or email made only of spaces counts as empty and is
        // rejected.
        strName = editName.getText().toString().trim();
        strEmail = editEmail.getText().toString().trim();
        // Saving needs the loaded record, because the no-new-photo path reuses its image URL and
        // qbid, and signUpFirebaseDirect1 edits it in place.
        if (user == null) {
            CommonUtil.showShortToast(getActivity(), "Profile not loaded yet, please try again.");
            return;
        }
        // Both branches run the same checks in the same order (name, email, email format,
        // connectivity); only the first failing check shows its toast.
        if (bitmap != null) {
            if (!strName.equalsIgnoreCase("")) {
                if (!strEmail.equalsIgnoreCase("")) {
                    if (Constant.checkEmail(strEmail)) {
                        if (cd.isConnectingToInternet()) {
                            showProgressDialog("Updating data...");
                            // The name is stored locally before the network write starts, so it is
                            // kept even if that write later fails.
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("name", strName);
                            editor.apply();

                            // With a new photo, it is uploaded first under the current user's id
                            // and the record write follows in the upload callback; otherwise the
                            // record is written at once with its stored qbid and image URL.
                            if (imageFile != null)
                                uploadImageAndSignUp(strName, currentUser.getId());
                            else
                                signUpFirebaseDirect1(strName, String.valueOf(user.getQbid()), user.getImage(), strEmail, phoneNo);

                        } else {
                            CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
                        }
                    } else {
                        CommonUtil.showShortToast(getActivity(), "Please enter valid email address.");
                    }
                } else {
                    CommonUtil.showShortToast(getActivity(), "Please enter your email.");
                }
            } else {
                CommonUtil.showShortToast(getActivity(), "Please enter your name.");
            }
        } else {
            // Reached when no photo was decoded this session; the save steps match the branch
            // above.
            if (!strName.equalsIgnoreCase("")) {
                if (!strEmail.equalsIgnoreCase("")) {
                    if (Constant.checkEmail(strEmail)) {
                        if (cd.isConnectingToInternet()) {
                            showProgressDialog("Updating data...");
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("name", strName);
                            editor.apply();
                            if (imageFile != null)
                                uploadImageAndSignUp(strName, currentUser.getId());
                            else
                                signUpFirebaseDirect1(strName, String.valueOf(user.getQbid()), user.getImage(), strEmail, phoneNo);
                        } else {
                            CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
                        }
                    } else {
                        CommonUtil.showShortToast(getActivity(), "Please enter valid email address.");
                    }
                } else {
                    CommonUtil.showShortToast(getActivity(), "Please enter your email.");
                }
            } else {
                CommonUtil.showShortToast(getActivity(), "Please enter your name.");
            }
        }
    }

    /**
     * Looks up the invited entry for a phone number and, if one exists, collects its groups map
     * and creates the user record from it. The listener stays attached, so it runs again each time
     * that node changes; when the node is absent only a log line is written and nothing is
     * created.
     */
    private void signUpFirebaseDirect(final String name, final String qbId, final Uri imageUri, final String email, final String number) {
        FirebaseListeners.getInvitedPath().child(number).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String,Object> mGroup = new HashMap<>();
                // Each child of groups is copied by key; an exception while reading leaves a
                // partial or empty map, and the user is still created with it.
                if (dataSnapshot.getValue() != null) {
                    try {
                        DataSnapshot groups = dataSnapshot.child("groups");
                        for (DataSnapshot mD : groups.getChildren()) {
                            mGroup.put(mD.getKey(), mD.getValue());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getGroupsIfExist exception: " + e);
                    }
                    // Creation happens only for an existing invite, with whatever groups were
                    // collected, possibly none.
                    createUserAndGoAhead(name, qbId, imageUri, email, number,mGroup);
                    Log.e(TAG, "already invited user");
                } else {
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
     * Finishes a save: updates the loaded user in place (app name, name, email, image, date) and
     * replaces the whole record at the user path for qbId. When the write completes, it mirrors
     * app name, image and qbid under the path keyed by the user's stored number. On success it
     * stores ids and name locally, renames the user in each group, toasts and navigates back; on
     * failure it only toasts.
     */
    private void signUpFirebaseDirect1(final String name, final String qbId, final String imageUri, final String email, final String number) {
        DatabaseReference reference = FirebaseListeners.getUserPath(qbId);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        final String imageString = String.valueOf(imageUri);
        user.setAppname(name);
        user.setName(name);
        user.setEmail(email);
        // The stored date is the save time as epoch milliseconds.
        user.setDate(calendar.getTimeInMillis());
        user.setImage(imageString);
        // Adding details to Users node
        final DatabaseReference mUserRef = FirebaseListeners.getRawUserPath(user.getNumber());

        final Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put(qbId, user);
        // setValue replaces the whole node with the user object; the callback runs once the write
        // succeeds or fails.
        reference.setValue(user, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // The dialog closes and the mirror update runs whether or not the write failed;
                // the mirror update's own result is not awaited.
                cancelProgressDialog();
                childUpdates.clear();
                final Map<String, Object> value = new HashMap<>();
                value.put("appname", user.getAppname());
                value.put("image", user.getImage());
                value.put("qbid", user.getQbid());
                mUserRef.updateChildren(value);
                Log.e("isCompleted", "error: " + databaseError + " ,ref: " + databaseReference);
                if (databaseError != null) {
                    Log.e("signup", databaseError.toString());
                    CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
                } else {
                    // Only a successful write stores ids and profile locally; qbId is saved under
                    // both user_id and uid.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("user_id", qbId);
                    editor.putString("name", name);
                    editor.putString("email", user.getEmail());
                    editor.putString("uid", qbId);
                    editor.apply();
                    updateUser(name,qbId);
                    Toast.makeText(getContext(), "User data updated successfully.", Toast.LENGTH_SHORT).show();
                    // Navigation back happens only on success, so a failed save leaves the form
                    // open with the user's input.
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Writes the new name into the members entry for qbId in every group listed on the loaded
     * record; with no record or no groups it does nothing. Group keys serve directly as group ids
     * and each write is not awaited. For example, groups g1 and g2 with qbId 42 set
     * g1/members/42/name and g2/members/42/name under the group path.
     */
    public void updateUser(String strName,String qbId) {
        if(user != null && user.getGroups() != null && user.getGroups().size() > 0) {
            for (Map.Entry<String, Object> entry : user.getGroups().entrySet()) {
                FirebaseListeners.getGroupPath().child(entry.getKey()).child("members").
                        child(qbId).child("name").
                        setValue(strName);
            }
        }
    }

    //    Uploading image to firebase storage
    private void uploadImageAndSignUp(final String name, final String qbId) {
        // A dialog may already be open from validate, so another is shown only when none is
        // visible.
        if(!progressDialog.isShowing()){
            showProgressDialog("Signing you up");
        }
        Uri uriFromPath = Uri.fromFile(imageFile);
        StorageReference storageRef = SeshApp.getFirebaseStorageRef();
        // Each upload goes to the single object images/<id>/, so a new photo replaces the user's
        // previous one in Storage.
        UploadTask uploadTask = storageRef.child("images/" + qbId + "/").putFile(uriFromPath);

        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // The download URL takes a second request after the upload; only when it arrives
                // does the profile write begin, using the email and phone fields as they are then.
                taskSnapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        signUpFirebaseDirect1(name, qbId, String.valueOf(uri), strEmail, phoneNo);
                        Log.e("imageUpload", taskSnapshot.toString());
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On upload failure the dialog closes and no profile data is written, though
                // validate has already stored the name locally.
                cancelProgressDialog();
                Log.e("imageUpload", e.toString());
                CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
            }
        });
    }

    //    Setting picked image view
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles a chosen or captured photo: both cases decode a downsampled bitmap, turn it
        // upright from the file's EXIF orientation, show it and recompress it through
        // persistImage; results other than OK are ignored.
        BitmapFactory.Options options;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request 2 carries the picked content URI in data, which getPathKitKat turns into
                // a file path.
                case 2:
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            imgProfile.setImageBitmap(bitmap);
                            String path = getPathKitKat(getActivity(), data.getData());
                            imageFile = new File(path);
                            Log.e("size before", String.valueOf(getImageLength(imageFile)));
                            Log.v("img_path", imageFile.getPath());

                            options = new BitmapFactory.Options();
                            // Larger files get a larger inSampleSize, so the decoded bitmap is
                            // smaller; sizes are whole KB. A 3500 KB file fails the 5120 and 4120
                            // tests and gets 7, which the decoder rounds down to a power of two,
                            // 4; under 1120 KB the defaults decode it at full size.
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

                            bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
                            // An undecodable file clears imageFile so a later save cannot upload
                            // it; the thrown exception reaches the outer catch, which shows the
                            // failure toast.
                            if (bitmap == null) {
                                imageFile = null;
                                throw new IOException("Could not decode image");
                            }
                            try {
                                // EXIF orientations 3, 6 and 8 mean the image is stored turned by
                                // 180, 90 and 270 degrees; other values, including the default 1,
                                // leave it as is. An unreadable EXIF block only logs and keeps the
                                // unrotated bitmap.
                                ExifInterface exif = new ExifInterface(imageFile.getPath());
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                                switch (orientation) {
                                    case 3:
                                        bitmap = rotateBitmap(bitmap, 180);
                                        break;
                                    case 6:
                                        bitmap = rotateBitmap(bitmap, 90);
                                        break;
                                    case 8:
                                        bitmap = rotateBitmap(bitmap, 270);
                                        break;
                                    default:
                                        break;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                            imgProfile.setImageBitmap(bitmap);
                            // When persistImage writes its copy it also points imageFile at it, so
                            // the size logged next is the copy's and the upload sends it.
                            persistImage(imageFile, bitmap);
                            Log.e("size After", String.valueOf(getImageLength(imageFile)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Sorry! Failed to select image.", Toast.LENGTH_SHORT).show();
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {

                    }
                    else {
                        Toast.makeText(getActivity(), "Sorry! Failed to select image.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Request 3 reads the photo written to fileUri rather than anything in data; it
                // gets the same sampling, rotation and recompression, but an exception here is
                // only logged, with no toast.
                case 3:
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            imgProfile.setImageBitmap(bitmap);
                            options = new BitmapFactory.Options();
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
                            bitmap = BitmapFactory.decodeFile(fileUri.getPath(), options);

                            Log.d("Camera_img_path", "here" + fileUri.getPath());
                            try {
                                Log.d(TAG, "onActivityResult: ");
                                ExifInterface exif = new ExifInterface(fileUri.getPath());
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                                switch (orientation) {
                                    case 3:
                                        bitmap = rotateBitmap(bitmap, 180);
                                        Log.d(TAG, "onActivityResult: 3");
                                        break;
                                    case 6:
                                        bitmap = rotateBitmap(bitmap, 90);
                                        Log.d(TAG, "onActivityResult: 2");
                                        break;
                                    case 8:
                                        bitmap = rotateBitmap(bitmap, 270);
                                        Log.d(TAG, "onActivityResult: 1");
                                        break;
                                    default:
                                        break;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                            imgProfile.setImageBitmap(bitmap);
                            persistImage(imageFile, bitmap);
                            Log.e("Size After", String.valueOf(getImageLength(imageFile)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {

                    } else {
                        Toast.makeText(getActivity(), "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");
        switch (requestCode) {
            // Request 404 opens the image dialog only when every returned permission was granted;
            // any denial shows an alert pointing to settings. An empty result array, as when the
            // request is interrupted, does nothing.
            case 404: {
                ArrayList deniedPersmission = new ArrayList();
                if (grantResults.length > 0) {
                    Log.d(TAG, "length" + permissions.length);
                    for (int ch = 0; ch < permissions.length; ch++) {
                        Log.d(TAG, "lengthch" + permissions[ch] + " " + grantResults[ch]);
                        if (grantResults[ch] != PackageManager.PERMISSION_GRANTED) {
                            deniedPersmission.add(grantResults[ch] + "");
                        }
                    }
                    if (deniedPersmission.size() == 0) {
                        Log.d(TAG, "sms & location services permission granted");
                        OpenCustomdialogImage();
                    } else {
                        Log.d(TAG, "Some permissions are not" + " granted ask again ");
                        CommonUtil.showAlert(getActivity(), "These Permissions required for this app.Go to settings and enable permissions.", "Permissions");
                    }
                }
            }
        }
    }

    /**
     * Returns the file size in whole kilobytes by integer division, e.g. 1,500,000 bytes gives
     * 1464; a missing file has length 0, and any exception also yields 0.
     */
    private long getImageLength(File file) {
        long length = 0;
        try {
            length = (file.length());
            length = length / 1024;
            Log.e("File Size: ", " File size : " + length + " KB");
        } catch (Exception e) {
            Log.e("File not found : ", e.getMessage() + e);
        }
        return length;
    }

    /**
     * Writes the bitmap as JPEG into a Sesh folder at the external storage root, under the source
     * file's name, and on success points imageFile at that copy. Quality falls as the size of the
     * imageFile field rises (it equals the argument at both call sites): 2500 KB gives 25,
     * anything under 1120 KB gives 100. If external storage is not mounted or the write throws,
     * imageFile is left unchanged.
     */
    private void persistImage(File imageFile, Bitmap bitmap) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File folder = Environment.getExternalStorageDirectory();
            File imagesFolder = new File(folder.getAbsolutePath() + "/Sesh");
            if (!imagesFolder.exists()) {
                imagesFolder.mkdir();
            }
            File myImageFile = new File(imagesFolder, imageFile.getName());

            // An existing copy with the same name is deleted first, so picking the same image
            // again replaces it.
            if (myImageFile.exists()) myImageFile.delete();

            try {
                OutputStream fOut = new FileOutputStream(myImageFile);
                if (getImageLength(this.imageFile) >= 5120) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 5, fOut);
                } else if (getImageLength(this.imageFile) >= 4120) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 10, fOut);
                } else if (getImageLength(this.imageFile) >= 3120) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fOut);
                } else if (getImageLength(this.imageFile) >= 2120) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 25, fOut);
                } else if (getImageLength(this.imageFile) >= 1120) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                }
                fOut.flush();
                fOut.close();
                // Reassigned only after the stream closes without error, so a failed write keeps
                // the original file for upload.
                this.imageFile = new File(myImageFile.getAbsolutePath());

            } catch (Exception e) {
                Log.e("Information frag", "Error writing bitmap", e);
            }
        }
    }

    /**
     * Turns a phone number's invitations into memberships: removes the number's invited entry,
     * then for each group in mGroup reads that group's invitedmembers entry once. If present, the
     * entry is marked registered, given the new qbid, stored under members/<qbid> and removed from
     * invitedmembers. Each group value must be a map holding gqbid.
     */
    private void deleteFromInvitedMembersNode(final String number, Map<String, Object> mGroup, final String qbid) {
        FirebaseListeners.getInvitedPath().child(number).removeValue();
        if (mGroup != null && !mGroup.isEmpty()) {
            for (Object mO : mGroup.values()) {
                final Map mSnap = (Map) mO;
                FirebaseListeners.getGroupPath().child(mSnap.get("gqbid").toString()).child("invitedmembers").child(number).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.getValue() != null) {
                            try {
                                MyDataModel user = snapshot.getValue(MyDataModel.class);
                                user.setIsRegistered(1L);
                                // Integer.parseInt throws on a non-numeric qbid; the catch logs it
                                // and that group is left unchanged.
                                user.setQbid(Integer.parseInt(qbid));
                                FirebaseListeners.getGroupPath().child(mSnap.get("gqbid").toString()).child("members").child(String.valueOf(user.getQbid())).setValue(user);
                                FirebaseListeners.getGroupPath().child(mSnap.get("gqbid").toString()).child("invitedmembers").child(number).removeValue();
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
     * Builds a new user record for a phone number with invitations and writes it at the user path
     * for qbId. Unlike the edit path it sets device token, number, type and groups, and takes qbid
     * from the locally stored current user's id. When the write completes, the dialog closes and
     * app name, image and qbid are mirrored under the number's path; on success the invitations
     * become memberships and ids are stored locally, with no navigation.
     */
    private void createUserAndGoAhead(final String name, final String qbId, final Uri imageUri, final String email, final String number, final Map<String, Object> mGroup) {
        DatabaseReference reference = FirebaseListeners.getUserPath(qbId);
        AgoraUser agoraUser = CommonUtil.getCurrentUser(getContext());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        // This local record shadows the user field, so the loaded profile is left untouched.
        final FireBaseUser user = new FireBaseUser();
        final String imageString = String.valueOf(imageUri);
        user.setAppname(name);
        user.setName(name);
        user.setDevicetoken(deviceToken);
        user.setEmail(email);
        user.setNumber(number);
        user.setType("android");
        user.setDate(calendar.getTimeInMillis());
        // parseInt throws NumberFormatException if the stored id is not a decimal int, before any
        // write starts.
        user.setQbid(Integer.parseInt(agoraUser.getId()));
        user.setImage(imageString);
        user.setGroups(mGroup);
        // Adding details to Users node
        final DatabaseReference mUserRef = FirebaseListeners.getRawUserPath(user.getNumber());

        final Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put(qbId, user);
        reference.setValue(user, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                cancelProgressDialog();
                final Map<String, Object> value = new HashMap<>();
                value.put("appname", user.getAppname());
                value.put("image", user.getImage());
                value.put("qbid", user.getQbid());
                mUserRef.updateChildren(value);
                Log.e("isCompleted", "error: " + databaseError + " ,ref: " + databaseReference);
                if (databaseError != null) {
                    Log.e("signup", databaseError.toString());
                    CommonUtil.showShortToast(getActivity(), "Internet not working, Please check your connection");
                } else {
                    // Invitation conversion starts only after the user record is written, with the
                    // qbid passed as text.
                    deleteFromInvitedMembersNode(number, mGroup, String.valueOf(user.getQbid()));
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("user_id", qbId);
                    editor.putString("name", name);
                    editor.putString("email", user.getEmail());
                    editor.putString("uid", qbId);
                    editor.apply();
                }
            }
        });
    }

    /**
     * Reads the current user's record once from the user path for their id and fills the photo,
     * name and email views. It sets the user field that validate requires; a missing record leaves
     * user null and the form empty.
     */
    private void getUserData() {
        currentUser = CommonUtil.getCurrentUser(getContext());
        FirebaseListeners.getUserPath(String.valueOf(currentUser.getId())).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.e(TAG, "user data onDataChange: " + snapshot.toString());
                user = snapshot.getValue(FireBaseUser.class);
                // The callback can arrive after the fragment detaches, when getContext is null, so
                // the views are only touched while it is attached.
                if (user != null && getContext() != null) {
                    if (user.getImage() != null) {
                        // Glide shows the default contact icon until the stored image URL loads.
                        Glide.with(getContext())
                                .load(user.getImage() + "")
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.default_contact_icon)
                                .into(imgProfile);
                    }

                    if (user.getName() != null) {
                        editName.setText(user.getName());
                    }
                    if (user.getEmail() != null) {
                        editEmail.setText(user.getEmail());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: " + databaseError.toString());
                // A failed read leaves user null, so validate keeps refusing to save.
                utils.showToast(getContext(), "Error while getting profile");
            }

        });
    }
}
