/*
 * Static helpers that read and write two values in the private "sesh" preferences file and show
 * one replaceable toast. They also convert objects to and from JSON with Gson and check whether a
 * named activity tops the most recent running task. The shared toast field lets each showToast
 * call cancel the toast still on screen before showing the next.
 */
package com.app.sesh.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.app.sesh.Agora.AgoraMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;

public class utils {

    private static Toast toast;

    public static String getContactDetails(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("sesh", Context.MODE_PRIVATE);
        return sharedpreferences.getString("contact_details", null);
    }


    public static void setContactDetails(String value, Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("sesh", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("contact_details", value);
        // commit writes synchronously and blocks until the value is stored.
        editor.commit();
    }

    public static Boolean getFlagToSendNotificationToRegisteredUsers(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("sesh", Context.MODE_PRIVATE);
        // Returns false when the flag has never been set.
        return sharedpreferences.getBoolean("sendRegisteredNotification", false);
    }


    public static void setFlagToSendNotificationToRegisteredUsers(Boolean value, Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("sesh", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("sendRegisteredNotification", value);
        editor.commit();
    }

    public static void showToast(Context context, String message) {
        try {
            if (toast != null) {
                // Cancelling the previous toast first keeps rapid calls from queueing several
                // toasts.
                toast.cancel();
            }
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String javaObjToJson(MyModelOuterPojo msgObj) {
        Type collectionType = new TypeToken<MyModelOuterPojo>() {
        }.getType();
        // The explicit TypeToken type makes Gson serialize by the declared class rather than the
        // runtime class.
        String dataJson = new Gson().toJson(msgObj, collectionType);
        Log.e("dataJson", dataJson);
        return dataJson==null?"NORES":dataJson ;
    }

    public static String  objToString(Serializable obj) {
        String jsonPayload = new Gson().toJson(obj);
        Log.d("Serialization", "objToString: "+jsonPayload);
        return jsonPayload;
    }

    public static AgoraMessage  fromString(String str) {
        // Gson returns null for a null or empty string instead of a message.
        return new Gson().fromJson(str, AgoraMessage.class);
    }


    public static boolean isActivityRunning(Context context, String activityName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first entry, the most recent task, is examined; an empty list would make get(0)
        // throw.
        ActivityManager.RunningTaskInfo task = activityManager.getRunningTasks(1).get(0);

        // Compares the fully qualified class name, so activityName must include the package, not
        // just the simple name.
        if (task.topActivity.getClassName().equals(activityName))
            return true;
        else
            return false;


    }

}
