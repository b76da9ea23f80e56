/*
 * Builds push-message payloads keyed like Firebase Cloud Messaging send requests: registration_ids
 * for target tokens, priority, a notification object with title, icon, body and sound, and a data
 * object for the receiving app. The Map-returning methods give nested HashMaps that the caller
 * must serialize, while getNotificationData1 and getNotificationDataCall1 build org.json objects
 * that carry only data, with no notification block. Exceptions inside the try blocks are logged
 * and whatever was filled so far is returned, so a caller can receive a partial payload rather
 * than an error.
 */
package com.app.sesh.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPojo {

    /**
     * Sends the notification block and uses the uId list, converted to a JSONArray, as the data
     * value; when uId is null the data value is an empty array.
     */
    public static Map<String, Object> getNotificationData(ArrayList<String> fcm_tokens, String msg, ArrayList<String> uId) {

        Map<String, Object> jsonObject = new HashMap<>();
        JSONArray uIdArray = new JSONArray();
        try {
            if (uId != null) {
                uIdArray = new JSONArray(uId);
            }

            Map<String, Object> jsonObjectNotification = new HashMap<>();
            jsonObjectNotification.put("title", "Sesh");
            jsonObjectNotification.put("body", msg);
            jsonObjectNotification.put("sound", "default");
            jsonObjectNotification.put("icon", "sesh_icon");

            // The caller's token list itself is stored, not a copy, so changing it later changes
            // the returned payload.
            jsonObject.put("registration_ids", fcm_tokens);
            jsonObject.put("data", uIdArray);
            jsonObject.put("priority", "high");
            jsonObject.put("notification", jsonObjectNotification);
        } catch (Exception e) {
            // On failure the partly filled map is still returned.
            Log.e("NotificationPojo", "exception: " + e);
        }

        Log.e("NotificationPojo", "POJO =" + jsonObject.toString());
        return jsonObject;
    }


    /**
     * Data-only payload: title (lowercase here), body, sound, icon, group_id from uId, call from
     * callName and callStatus all go inside data. org.json's put removes a key whose value is
     * null, so a null msg, uId, callName or callStatus leaves that key out.
     */
    public static JSONObject getNotificationData1(ArrayList<String> fcm_tokens, String msg, String uId, String callName, String callStatus) {

      JSONObject jsonObject = new JSONObject();
      JSONObject jsonObjectNotification = new JSONObject();

      // The tokens are copied into a JSONArray, so later changes to the caller's list do not
      // affect the payload.
      JSONArray jsonArray = new JSONArray(fcm_tokens);
        Map<String, Object> jsonObject1 = new HashMap<>();
        try {

            Map<String, Object> jsonObjectNotification1 = new HashMap<>();
            jsonObjectNotification1.put("title", "Sesh");
            jsonObjectNotification1.put("body", msg);
            jsonObjectNotification1.put("sound", "default");
            jsonObjectNotification1.put("icon", "sesh_icon");

                  jsonObjectNotification.put("title", "sesh");
                  jsonObjectNotification.put("body", msg);
                  jsonObjectNotification.put("sound", "default");

                  jsonObjectNotification.put("icon", "sesh_icon");
                  jsonObjectNotification.put("group_id", uId);
                  jsonObjectNotification.put("call", callName);
                  jsonObjectNotification.put("callStatus", callStatus);
        } catch (Exception e) {
            Log.e("NotificationPojo", "exception: " + e);
        }

      // A second try block is used because JSONObject.put declares JSONException; a failure is
      // printed and the object is returned without the keys not yet added.
      try {
        jsonObject.put("data",jsonObjectNotification);

        jsonObject.put("registration_ids", jsonArray);

      } catch (JSONException e) {
        e.printStackTrace();
      }
      Log.e("getNotificationData1", "getNotificationData1: ." + jsonObject.toString() );
        return jsonObject;
    }
    /**
     * Sends both a notification block and a data block whose only entry is group_id; a null uId is
     * kept as a null value, since HashMap accepts nulls.
     */
    public static Map<String, Object> getNotificationDataCall(ArrayList<String> fcm_tokens, String msg, String uId) {

        Map<String, Object> jsonObject = new HashMap<>();
        try {
            Map<String, Object> jsonObjectNotification = new HashMap<>();
            Map<String, Object> jsonNotification = new HashMap<>();
            jsonNotification.put("group_id", uId);

            jsonObjectNotification.put("title", "Sesh");
            jsonObjectNotification.put("icon", "sesh_icon");
            jsonObjectNotification.put("body", msg);
            jsonObjectNotification.put("sound", "default");

            jsonObject.put("registration_ids", fcm_tokens);
            jsonObject.put("data", jsonNotification);
            jsonObject.put("priority", "high");
            jsonObject.put("notification", jsonObjectNotification);
        } catch (Exception e) {
            Log.e("NotificationPojo", "exception: " + e);
        }
        return jsonObject;
    }
    /**
     * Data-only call payload: group_id, title, icon, body, sound and the fixed values call "sesh"
     * and vibrate "long" all sit inside data, with the tokens copied into a JSONArray.
     */
    public static JSONObject getNotificationDataCall1(ArrayList<String> fcm_tokens, String msg, String uId) {

        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectNotification = new JSONObject();
        try {
            Map<String, Object> jsonObjectNotification1 = new HashMap<>();
            Map<String, Object> jsonNotification = new HashMap<>();
            jsonObjectNotification.put("group_id", uId);

            jsonObjectNotification.put("title", "Sesh");
            jsonObjectNotification.put("icon", "sesh_icon");
            jsonObjectNotification.put("body", msg);
            jsonObjectNotification.put("call", "sesh");
            jsonObjectNotification.put("sound", "default");
            jsonObjectNotification.put("vibrate", "long");

            jsonObject.put("data", jsonObjectNotification);
            jsonObject.put("registration_ids", new JSONArray(fcm_tokens));
        } catch (Exception e) {
            Log.e("NotificationPojo", "exception: " + e);
        }
        return jsonObject;
    }

    /**
     * This overload takes a single token string and puts it under registration_ids as a
     * one-item list.
     */
    public static Map<String, Object> getNotificationDataGroup(String fcm_tokens, String msg, String uId,String type) {

        Map<String, Object> jsonObject = new HashMap<>();
        try {
            Map<String, Object> jsonObjectNotification = new HashMap<>();
            Map<String, Object> jsonNotification = new HashMap<>();
            jsonNotification.put("group_id", uId);
            jsonNotification.put("notification_type", type);

            jsonObjectNotification.put("title", "Sesh");
            jsonObjectNotification.put("icon", "sesh_icon");
            jsonObjectNotification.put("body", msg);
            jsonObjectNotification.put("sound", "default");

            // singletonList yields an immutable one-item list, so the token list in the returned
            // map cannot be modified.
            jsonObject.put("registration_ids", Collections.singletonList(fcm_tokens));
            jsonObject.put("data", jsonNotification);
            jsonObject.put("priority", "high");
            jsonObject.put("notification", jsonObjectNotification);
        } catch (Exception e) {
            Log.e("NotificationPojo", "exception: " + e);
        }
        return jsonObject;
    }

    /**
     * Like the string overload, this one adds data and priority, so group_id and
     * notification_type are sent.
     */
    public static Map<String, Object> getNotificationDataGroup(ArrayList<String> fcm_tokens, String msg, String uId,String type) {

        Map<String, Object> jsonObject = new HashMap<>();
        try {
            Map<String, Object> jsonObjectNotification = new HashMap<>();
            Map<String, Object> jsonNotification = new HashMap<>();
            jsonNotification.put("group_id", uId);
            jsonNotification.put("notification_type", type);

            jsonObjectNotification.put("title", "Sesh");
            jsonObjectNotification.put("icon", "sesh_icon");
            jsonObjectNotification.put("body", msg);
            jsonObjectNotification.put("sound", "default");

            // As in getNotificationData, the caller's list is stored by reference.
            jsonObject.put("registration_ids", fcm_tokens);
            jsonObject.put("data", jsonNotification);
            jsonObject.put("priority", "high");
            jsonObject.put("notification", jsonObjectNotification);
        } catch (Exception e) {
            Log.e("NotificationPojo", "exception: " + e);
        }
        return jsonObject;
    }

    private static String arrayListToJsonArray(List<String> messageArray) {
        Gson gson = new Gson();
        String data = gson.toJson(messageArray, new TypeToken<List<String>>() {
        }.getType());
        Log.e("dataJson", data);
        return data == null ? "NORES" : data;
    }
}
