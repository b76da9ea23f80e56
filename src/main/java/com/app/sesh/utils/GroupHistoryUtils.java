/*
 * Writes group history entries to Firebase under each group's history path, nested under a date
 * key from DateTimeUtils, and resolves display names from the local contacts database, Firebase
 * user records or the device address book. Most writers build a map with type "1", the message,
 * optional doneBy, numbers and groupName, and a timestamp from getTimeStamp. They then write that
 * map under a fresh push key below the date node. getContactDisplayNameByNumber adds a plus
 * prefix, checks the contacts permission, queries the contacts provider and falls back to the
 * number itself or "You".
 */
package com.app.sesh.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.app.sesh.ContactsDB.ContactsDBHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class GroupHistoryUtils {

    static String TAG = "GroupHistoryUtils";

    /**
     * Unlike the other writers, this merges type and message straight into the date node with no
     * push key and no timestamp. A second call that resolves to the same date key overwrites both
     * fields instead of adding an entry.
     */
    public static void updateHistoryOnAddToGroup(String message, String groupId) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", "1");
        map.put("message", message);
        FirebaseListeners.getHistoryPath(groupId)
                .child(DateTimeUtils.getGroupHistoryDate())
                .updateChildren(map);
    }

    /**
     * push() gives each entry a unique, time-ordered key under the date node, so entries for the
     * same date sit side by side. Firebase stores the numbers ArrayList as children keyed 0, 1, 2
     * and so on.
     */
    public static void updateHistoryOnLeftFromGroup(String message, String groupId, ArrayList<String> numbers, String doneByName) {

        Map<String, Object> map = new HashMap<>();
        map.put("type", "1");
        map.put("message", message);
        map.put("doneBy", doneByName);
        map.put("numbers", numbers);
        map.put("timestamp",getTimeStamp());

        FirebaseListeners.getHistoryPath(groupId)
                .child(DateTimeUtils.getGroupHistoryDate())
                .push().updateChildren(map);

    }

    /**
     * The entry has the same shape as a departure. The completion listener only logs, and gets a
     * null error on success, so the caller is never told the outcome.
     */
    public static void updateHistoryOnRemovedFromGroup(String message, String groupId, ArrayList<String> numbers, String doneByName) {
        Map<String, Object> map = new HashMap<>();
        Log.e(TAG, "updateHistoryOnRemovedFromGroup: groupId: " + groupId + " ,message: = " + message + " ,doneBy: " + doneByName + " ,numbers: " + numbers);

        map.put("type", "1");
        map.put("message", message);
        map.put("doneBy", doneByName);
        map.put("numbers", numbers);
        map.put("timestamp", getTimeStamp());

        FirebaseListeners.getHistoryPath(groupId)
                .child(DateTimeUtils.getGroupHistoryDate())
                .push().updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                Log.e(TAG, "onComplete: dadabaseError: " + databaseError + " , databaseReference: " + databaseReference);
            }
        });

    }

    /**
     * Stores groupName next to the affected numbers. With no completion listener, the outcome of
     * the write is not observed here.
     */
    public static void updateHistoryOnAddedToGroup(String message, String groupId, String doneBy, String groupName, ArrayList<String> NumberS) {
        Log.e(TAG, "updateHistoryOnAddedToGroup: groupId: " + groupId + " ,message: = " + message + " ,doneBy: " + doneBy + " ,numbers: " + NumberS);
        Map<String, Object> map = new HashMap<>();
        map.put("type", "1");
        map.put("message", message);
        map.put("numbers", NumberS);
        map.put("doneBy", doneBy);
        map.put("groupName", groupName);
        map.put("timestamp", getTimeStamp());

        FirebaseListeners.getHistoryPath(groupId)
                .child(DateTimeUtils.getGroupHistoryDate())
                .push().updateChildren(map);
    }


    /**
     * The local contacts database is checked first. On a hit the method returns getName(), which
     * falls back to appname and then to "User".
     */
    public static String getNameFromQBid(String qbId,Context context) {
        ContactsDBHelper contactsDBHelper;
        contactsDBHelper = new ContactsDBHelper(context);
        MyDataModel myDataModel = contactsDBHelper.getUserById(qbId);
        String[] name = new String[1];
        if (myDataModel != null) {
            return myDataModel.getName();
        } else {
            FirebaseListeners.getUserPath(qbId)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            MyDataModel myDataModel = dataSnapshot.getValue(MyDataModel.class);
                            if (myDataModel != null) {
                                name[0] = myDataModel.getAppname();
                                Log.e(TAG, "group image: " + dataSnapshot.getValue());
                            }
                        }


                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.e(TAG, "databaseError: " + databaseError);
                        }

                    });
            return "+"+name[0];
        }

    }

    public static String getNameFromNumber(String toNumber) {

        // The one-element array lets the anonymous listener assign a value, because Java lambdas
        // and inner classes can only capture effectively final locals.
        String[] pNumber = {""};

        FirebaseListeners.getRawUserPath(toNumber).
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        MyDataModel value = dataSnapshot.getValue(MyDataModel.class);
                        if (value != null) {
                            String appname = value.getAppname();
                            pNumber[0] = appname;

                            Log.e(TAG, "group : " + dataSnapshot.getValue());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(TAG, "databaseError: " + databaseError);

                    }

                });

        return pNumber[0];
    }

    /**
     * Writes with setValue rather than updateChildren. On a freshly pushed key both produce the
     * same node holding type, message, doneBy and timestamp.
     */
    public static void updateHistoryOnGroupCreated(String groupId, String message, String doneBy) {
        Log.e(TAG, "updateHistoryOnGroupCreated: groupId: " + groupId + " ,message: = " + message + " ,doneBy: " + doneBy);

        Map<String, Object> map = new HashMap<>();
        map.put("type", "1");
        map.put("message", message);
        map.put("doneBy", doneBy);
        map.put("timestamp", getTimeStamp());

        FirebaseListeners.getHistoryPath(groupId)
                .child(DateTimeUtils.getGroupHistoryDate())
                .push()
                .setValue(map, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                        Log.e(TAG, "onComplete: dadabaseError: " + databaseError + " , databaseReference: " + databaseReference);
                    }
                });

    }

    /**
     * The entry has the same shape and write path as a group creation. No stored field marks it as
     * a rename; only the message text tells the two apart.
     */
    public static void updateHistoryOnGroupRenamed(String groupId, String message, String doneBy) {
        Log.e(TAG, "updateHistoryOnGroupRenamed: groupId: " + groupId + " ,message: = " + message + " ,doneBy: " + doneBy);

        Map<String, Object> map = new HashMap<>();
        map.put("type", "1");
        map.put("message", message);
        map.put("doneBy", doneBy);
        map.put("timestamp", getTimeStamp());

        FirebaseListeners.getHistoryPath(groupId)
                .child(DateTimeUtils.getGroupHistoryDate())
                .push()
                .setValue(map, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                        Log.e(TAG, "updateHistoryOnGroupRenamed onComplete: dadabaseError: " + databaseError + " , databaseReference: " + databaseReference);
                    }
                });

    }


    /**
     * Queries PhoneLookup with the number exactly as given. It returns the first match's display
     * name, or "" when the cursor is null or empty, and closes the cursor in both cases.
     */
    public static String getContactName(final String phoneNumber, Context context) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
        String contactName="";
        Cursor cursor=context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName=cursor.getString(0);
            }
            cursor.close();
        }

        return contactName;
    }

    /**
     * Precondition: number must be non-null and non-empty, because charAt(0) is read before
     * anything else.
     */
    public static String getContactDisplayNameByNumber(String number,Context context,boolean isMyNumber){


        // Normalizes to a leading plus, so "4412345" becomes "+4412345". The prefixed form is both
        // the one queried and the one returned as the fallback.
        if (!String.valueOf(number.charAt(0)).equals("+")) {

            number = "+" + number;

        }



        Uri uri = Uri.withAppendedPath(ContactsContract. PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        String name = null;
        //CHECK READ CONTACT PERMISSION
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            // Without the permission the lookup is skipped and name stays null. Any exception from
            // the query is logged and also leaves name null, so both cases reach the fallback
            // below.
            try {
                Cursor contactLookup = context.getContentResolver().query(uri, new String[]{BaseColumns._ID,
                        ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

                try {
                    // A new cursor sits before the first row, so one moveToNext lands on the first
                    // match. When several contacts match, only the first is used.
                    if (contactLookup != null && contactLookup.getCount() > 0) {
                        contactLookup.moveToNext();
                        name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    }
                    Log.e(TAG, "getContactDisplayNameByNumber: name: " + name);

                } finally {
                    if (contactLookup != null) {
                        contactLookup.close();
                        Log.e(TAG, "getContactDisplayNameByNumber: finally: " + name);

                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "getContactDisplayNameByNumber: ", e);
            }
        }



        // The checks run in this order. An unmatched number that is not the user's own returns the
        // prefixed number. The user's own number returns "You" even when a contact name was found.
        // Otherwise the contact name is returned. For example, "+12345" with no match and
        // isMyNumber false returns "+12345".
        if(TextUtils.isEmpty(name) && !isMyNumber){
            Log.e(TAG, "getContactDisplayNameByNumber:(TextUtils.isEmpty(name) && !isMyNumber): "+number);

            return number;

        }
        if(isMyNumber){
            return "You";
        }

        Log.e(TAG, "getContactDisplayNameByNumber:name: "+name);
        return name;

    }


    /**
     * Epoch milliseconds do not depend on a Calendar's time zone, so this equals the current
     * System.currentTimeMillis() value. The pushing writers store it as the timestamp field.
     */
    public static long getTimeStamp() {


        Calendar c = Calendar.getInstance();

        c.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        long msUTC = c.getTimeInMillis();
        return msUTC;
    }
}
