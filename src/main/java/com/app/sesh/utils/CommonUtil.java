/*
 * Groups static helpers used across screens: toasts and dialogs, dp and pixel conversion, and the
 * signed-in user's record in SharedPreferences. It also validates user and group member data read
 * from Firebase and handles logout. All preference access goes through getSharedPref, which caches
 * one SharedPreferences instance for the process, so saveCurrentUser, getCurrentUser and logout
 * share one store under the key constants declared here. logout needs that store to still hold the
 * phone number when it writes the logged-out marker to Firebase, and clears it only afterwards.
 */
package com.app.sesh.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.app.sesh.fragment.HomeFragment;
import com.app.sesh.pojo.CustomNotificationPojo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommonUtil {

    /**
     * Cached on the first getSharedPref call and returned for every later call, whatever context
     * is passed.
     */
    private static SharedPreferences preferences;
    private static Context context;
    private static AlertDialog progressDialog;
    /**
     * Holds the dialog most recently shown by showAlert; its Open button dismisses whatever this
     * field references at click time.
     */
    private static AlertDialog alertDialog;

    /**
     * Preference keys for the stored user; deviceToken holds the value AgoraUser keeps as custom
     * data.
     */
    public static final String currentUserid = "userID";
    public static final String phone = "phone";
    public static final String name = "name";
    public static final String deviceToken = "token";
    private static String TAG = "CommonUtil";

    /**
     * The first call must pass a non-null context, since it opens the preferences file named by
     * Constant.PREFS_NAME in private mode. synchronized stops two threads from both creating the
     * cache.
     */
    public static synchronized SharedPreferences getSharedPref(Context context) {
        if (preferences == null) {
            if (CommonUtil.context == null && context != null) {
                CommonUtil.context = context.getApplicationContext();
            }
            preferences = context.getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
        }

        return preferences;
    }

    public static void showLongToast(Context context, String message) {

        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();

        // new Handler() binds to the calling thread's Looper, so these toast helpers must run on a
        // thread that has one, normally the main thread. The toast is cancelled after 1.5 seconds,
        // sooner than a standard long toast.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, 1500);
    }

    public static void showShortToast(Context context, String message) {

        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
        Handler handler = new Handler();
        // Same pattern as showLongToast, with the toast cut off after one second.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, 1000);
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline: on a 480 dpi screen the factor is 3, so
        // 10 dp gives 30 px.
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: on a 480 dpi screen, 30 px gives 10 dp.
        return px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static void showAlert(final Context context, String message, String title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);

        // The only button, though placed in the negative slot, opens this app's system settings
        // page through a package URI built from the context.
        builder.setNegativeButton("Open", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(i);
                alertDialog.dismiss();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    public static void hideKeyboard(Context context, View view) {
        // A null view makes this a no-op, since the window token comes from the view.
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void saveCurrentUser(Context context, AgoraUser user) {
        Log.e(TAG, "saveCurrentUser: " + user.toString());
        SharedPreferences.Editor editor = getSharedPref(context).edit();
        editor.putString(phone, user.getPhone());
        editor.putString(currentUserid, user.getId());
        editor.putString(name, user.getName());
        // The custom data field carries the device token. apply writes to disk asynchronously, but
        // reads through the cached instance see the new values at once.
        editor.putString(deviceToken, user.getCustomData());
        editor.apply();
    }

    /**
     * Always returns a new AgoraUser; any missing key, as after logout clears the store, yields an
     * empty string.
     */
    public static AgoraUser getCurrentUser(Context context) {
        AgoraUser user = new AgoraUser();
        SharedPreferences result = getSharedPref(context);
        user.setId(result.getString(currentUserid, ""));
        user.setCustomData(result.getString(deviceToken, ""));
        user.setName(result.getString(name, ""));
        user.setFullName(result.getString(name, ""));
        user.setPhone(result.getString(phone, ""));
        Log.e("getCurrentUser", "getCurrentUser: user detail =  " + user.toString());
        return user;
    }

    public static String createTransactionID() {
        // A random version 4 UUID in upper case, 36 characters including four hyphens.
        return UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * Requires a model, a non-empty app name and a non-zero qbid. A null app name throws inside
     * the try and ends as false, and unlike validateUserFBData a negative qbid passes.
     */
    public static boolean isVaildUser(MyDataModel model) {
        Log.e("My mdoel", "isVaildUser: " + model);
        try {
            if (model != null && !model.getAppname().isEmpty() && model.getQbid() != 0) {
                Log.e("mydatamodel", "isVaildUser: yes");
                return true;
            } else {
                Log.e("mydatamodel", "isVaildUser: false");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void sendCustomNotfication(String body, String title, List<String> recivers) {
        final CustomNotificationPojo pojo = new CustomNotificationPojo();
        pojo.setTitle(title);
        pojo.setBody(body);
        pojo.setReceivers(recivers);
        pojo.setProduction(true);
        // Fire and forget: the result is only logged, and nothing is retried on failure.
        CloudFunctionHelper.getRetrofitInstance().customNotification(pojo).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                Log.e("sendCustomNotfication", "sendDeleteGroupNotification onResponse: " + response.toString());
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                Log.e("sendCustomNotfication", "onFailure: " + "unable to send notification");
            }
        });
    }

    public static long getCurrentTime() {
        // Returns epoch milliseconds captured when the Calendar is created, so the logged and
        // returned values are the same.
        Calendar c = Calendar.getInstance();

        Log.e("Util", "getCurrentTime: "+c.getTimeInMillis() );
        return c.getTimeInMillis();
    }

    /**
     * Checks app name, number, a positive qbid and a non-empty token in that order. The first
     * failure logs a login analytics event naming the bad field along with the whole model, and
     * the method returns false.
     */
    public static boolean validateUserFBData(MyDataModel model, Context context) {
        if (model == null) return false;
        Log.e(TAG, "validateUserFBData: data to be validate" + model.toString());

        if (model.getAppname() != null && !model.getAppname().isEmpty()) {
            Log.e(TAG, "validateUserFBData: appname is valid");
            if (model.getNumber() != null && !model.getNumber().isEmpty()) {
                Log.e(TAG, "validateUserFBData: number is valid");
                if (model.getQbid() > 0) {
                    Log.e(TAG, "validateUserFBData: qbid " + model.getQbid());
                    if (model.getToken() != null && !model.getToken().isEmpty()) {
                        // A token of logout is logged but still counts as valid, since both
                        // branches return true.
                        if (model.getToken().trim().equals("logout")) {
                            Log.e(TAG, "validateUserFBData: user were logged out");
                            return true;
                        } else {
                            return true;
                        }
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString(Constant.UserData, "user tokeb not valid " + model.toString());
                        FBEventLog.logevent(context, "login", bundle);
                        Log.e(TAG, "validateUserFBData: token empty null" + model.getToken());
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.UserData, "user qbid not valid " + model.toString());
                    FBEventLog.logevent(context, "login", bundle);
                    Log.e(TAG, "validateUserFBData: qbid is not valid");
                }
            } else {
                Bundle bundle1 = new Bundle();
                bundle1.putString(Constant.UserData, "user number not valid " + model.toString());
                FBEventLog.logevent(context, "login", bundle1);
                Log.e(TAG, "validateUserFBData: number is not valid");
            }

        } else {
            Bundle bundle = new Bundle();
            bundle.putString(Constant.UserData, "user appname not valid " + model.toString());
            FBEventLog.logevent(context, "login", bundle);
            Log.e(TAG, "validateUserFBData: appname is not valid");

        }

        return false;
    }


    public static void logout(final Context context, boolean resetStatus) {
        Log.e(TAG, "logout: called");
        if (resetStatus) {
            Log.e(TAG, "logout: updating status on FB");
            // Must run before the preferences are cleared below, because the phone number used to
            // find the user's node is read from them.
            FirebaseListeners.getRawUserPath(getCurrentUser(context).getPhone()).child("devicetoken").setValue("logout");
            FirebaseListeners.getCurrentAppUserNode().child("devicetoken").setValue("logout");
        }
        CommonUtil.getSharedPref(context).edit().putBoolean(Constant.IS_OTP_VERIFIED, false).apply();
        LoginUtils.agoraChatLogout(context);
        new ContactsDBHelper(context).clearContactTable();
        FirebaseListeners.removeUserEventListener(context);
        SharedPreferences.Editor editor = getSharedPref(context).edit();
        // The shared group list on HomeFragment is emptied so groups of the old account are not
        // kept in memory.
        HomeFragment.mGroupList.clear();
        editor.clear();
        // commit writes synchronously, so the store is empty by the time logout returns.
        editor.commit();
    }

    public static boolean isAnyOneInThisGroupOnline(FirebaseGroup group, AgoraUser currentUser) {
        Log.e(TAG, "isAnyOneInThisGroupOnline: group " + group.getGroupName());
        ArrayList<MyDataModel> mlist = new ArrayList<>(group.getMembers().values());
        for (MyDataModel model : mlist) {
            // The current user's id must be numeric. An empty id, as getCurrentUser returns after
            // logout, throws NumberFormatException here because nothing catches it.
            if (model.getQbid() != Integer.parseInt(currentUser.getId())) {
                // Online is the string 1, compared without case; the loop returns on the first
                // other member found online.
                if (model.getIsOnline().equalsIgnoreCase("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A member needs a positive qbid, a non-empty name other than the placeholder User, and a
     * non-empty number. The checks stop at the first failure, and the model itself must not be
     * null.
     */
    public static boolean isGroupMemberValid(MyDataModel model) {
        if (model.getQbid() > 0) {
            Log.e(TAG, "isGroupMemberValid: qbid correct");
            if (model.getName() != null && !model.getName().isEmpty() && !model.getName().equals("User")) {
                Log.e(TAG, "isGroupMemberValid: name  correct"+model.getName());
                if (model.getNumber() != null && !model.getNumber().isEmpty()) {
                    Log.e(TAG, "isGroupMemberValid: number  correct");
                    return true;
                } else {
                    Log.e(TAG, "isGroupMemberValid: number not  correct");
                    return false;
                }
            } else {
                Log.e(TAG, "isGroupMemberValid: name not correct");
                return false;
            }
        } else {
            Log.e(TAG, "isGroupMemberValid: qbid not correct");
            return false;
        }
    }
}
