package com.app.sesh.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.sesh.R;
import com.app.sesh.retrofit.RestClient;
import com.app.sesh.utils.CommonUtil;
import com.app.sesh.utils.ConnectionDetector;
import com.app.sesh.utils.Constant;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;

/**
 * Shared fragment base. A subclass passes its layout to onCreate(Bundle, int); onCreateView
 * inflates it and then calls initView and bindControls. It also holds the toolbar views, one
 * reusable progress dialog, permission requests, keyboard helpers and the camera and gallery
 * picker whose results come back to the subclass's onActivityResult (2 gallery, 3 camera).
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "BaseFragment";
    /**
     * Request code of Permissions() and checkPermissions(Activity); subclasses handle it in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 404;
    private static final int REQUEST_ID_CONTACT_PERMISSION = 303;
    /**
     * Request codes read by the subclasses' onActivityResult.
     */
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_CAMERA = 3;

    private final String[] callPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};
    private final String[] imagePermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @LayoutRes
    private int layoutId;
    /**
     * The inflated layout; initToolBar looks the toolbar views up in it, because initView runs
     * before onCreateView returns and getView() is still null then.
     */
    private View rootView;

    protected SharedPreferences sharedPref;
    protected ConnectionDetector cd;
    protected Typeface typeface;
    /**
     * Capture target of openCamera; the camera writes the photo there.
     */
    protected Uri fileUri;
    protected boolean isUserPressedCamera;
    protected boolean isUserPressedGallery;

    /**
     * Toolbar views, bound by initToolBar() from the included toolbar layout.
     */
    protected ImageView imgBack;
    protected TextView textMainTitle;
    protected TextView textNext;
    protected ImageView imgNotification;
    protected TextView notificationCount;

    /**
     * Created lazily and kept for the fragment's lifetime, so later calls reuse the same dialog.
     */
    protected SpotsDialog progressDialog;

    /**
     * Finds the views of the inflated layout.
     */
    protected abstract void initView(View view);

    /**
     * Sets listeners and fills the views, right after initView.
     */
    protected abstract void bindControls();

    /**
     * Called from the subclass's onCreate(Bundle) instead of super.onCreate(Bundle).
     */
    protected void onCreate(Bundle savedInstanceState, @LayoutRes int layoutId) {
        super.onCreate(savedInstanceState);
        this.layoutId = layoutId;
        sharedPref = CommonUtil.getSharedPref(getActivity());
        cd = new ConnectionDetector(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(layoutId, container, false);
        initView(rootView);
        bindControls();
        return rootView;
    }

    /**
     * Binds the toolbar views and sends the clicks of back, next and notification to the
     * subclass's onClick.
     */
    protected void initToolBar() {
        imgBack = rootView.findViewById(R.id.imgback);
        textMainTitle = rootView.findViewById(R.id.text_main_title);
        textNext = rootView.findViewById(R.id.textnext);
        imgNotification = rootView.findViewById(R.id.img_notification);
        notificationCount = rootView.findViewById(R.id.notification_count);
        rootView.findViewById(R.id.layback).setOnClickListener(this);
        imgBack.setOnClickListener(this);
        rootView.findViewById(R.id.laynext).setOnClickListener(this);
        textNext.setOnClickListener(this);
        imgNotification.setOnClickListener(this);
    }

    /**
     * Updates the text of a visible dialog, otherwise shows one; exceptions are printed and
     * swallowed.
     */
    public void updateProgressMessage(String message) {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.setMessage(message);
            } else {
                this.showProgressDialog(message);
                this.progressDialog.setMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SpotsDialog showProgressDialog(String message) {
        try {
            // The message is used only when the dialog is first created; on later calls an
            // existing dialog is shown with its old message.
            if (this.progressDialog == null) {
                this.progressDialog = new SpotsDialog(getActivity(), message, R.style.CustomProgress);
                this.progressDialog.setCancelable(false);
            }

            this.progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.progressDialog;
    }

    /**
     * Does nothing when no dialog exists or it is already hidden.
     */
    public void cancelProgressDialog() {
        if (this.progressDialog == null) {
            return;
        }
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Requests only the camera and microphone permissions not yet granted, under request code
     * 404; returns true only when both are already held.
     */
    public boolean Permissions() {
        return requestMissing(getActivity(), callPermissions, REQUEST_ID_MULTIPLE_PERMISSIONS);
    }

    /**
     * Camera and storage permissions for the image picker, under request code 404; returns true
     * only when all are already held.
     */
    public boolean checkPermissions(Activity activity) {
        return requestMissing(activity, imagePermissions, REQUEST_ID_MULTIPLE_PERMISSIONS);
    }

    /**
     * True when contacts can be read; otherwise the permission is requested and false returned.
     */
    public boolean contactPermission() {
        return requestMissing(getActivity(), new String[]{Manifest.permission.READ_CONTACTS},
                REQUEST_ID_CONTACT_PERMISSION);
    }

    /**
     * Requests through the fragment, so the answer reaches this fragment's
     * onRequestPermissionsResult.
     */
    private boolean requestMissing(Context context, String[] wanted, int requestCode) {
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : wanted) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), requestCode);
            return false;
        }
        return true;
    }

    public void hideKeyboard(Context context) {
        try {
            Activity activity = (Activity) context;
            View view = activity.getCurrentFocus();
            if (view == null) {
                view = activity.getWindow().getDecorView();
            }
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            Log.e(TAG, "hideKeyboard: " + e);
        }
    }

    public void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the user choose camera or gallery. The choice is remembered in isUserPressedCamera or
     * isUserPressedGallery, so a subclass can continue it once the 404 permission request is
     * answered.
     */
    public void OpenCustomdialogImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Photo");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    isUserPressedCamera = true;
                    isUserPressedGallery = false;
                    if (checkPermissions(getActivity())) {
                        openCamera();
                    }
                } else if (item == 1) {
                    isUserPressedCamera = false;
                    isUserPressedGallery = true;
                    if (checkPermissions(getActivity())) {
                        openGallery();
                    }
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * The photo is written to fileUri, under the app's Pictures/Sesh; the result comes back with
     * request code 3.
     */
    public void openCamera() {
        File mediaDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Sesh");
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
        File photo = new File(mediaDir, "IMG_" + System.currentTimeMillis() + ".jpg");
        fileUri = Uri.fromFile(photo);
        // The camera app gets a content URI for the file; file URIs may not leave the app.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(getContext(), "com.app.sesh.fileprovider", photo));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * The picked image's URI comes back in the result data with request code 2.
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * File path of a picked image: document URIs of the external storage and media providers
     * (KitKat and later), plain content URIs and file URIs. Null when none applies.
     */
    public String getPathKitKat(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    public Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Client for the web API (webutils.WebInterface) on Constant.BASE_URL, with Gson.
     */
    public Retrofit getRetrofitInstance() {
        return RestClient.buildRetrofit(Constant.BASE_URL);
    }
}
