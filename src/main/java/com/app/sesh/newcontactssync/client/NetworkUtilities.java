/*
 * Static helpers for contact sync. syncContactsWithFirebase sends one single-value Firebase query
 * per contact and counts the answers and cancellations that come back. It hands the merged list to
 * the OnGetContacts callback once that count reaches the number of contacts. downloadAvatar
 * re-encodes a fetched image as JPEG bytes, and AllOnCompleteListener turns a finished query map
 * into models for the same callback.
 */
package com.app.sesh.newcontactssync.client;

import android.accounts.Account;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.app.sesh.newcontactssync.syncadapter.SyncAdapter;
import com.app.sesh.utils.FirebaseListeners;
import com.app.sesh.utils.MyDataModel;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Provides utility methods for communicating with the server.
 */
public final class NetworkUtilities {
    /**
     * The tag used to log to adb console.
     **/
    private static final String TAG = "NetworkUtilities";
    public static final String BASE_URL = "https://samplesyncadapter2.appspot.com";
    public static final String AUTH_URI = BASE_URL + "/auth";
    public static final String SYNC_CONTACTS_URI = BASE_URL + "/sync";
    /**
     * HTTP timeout, in milliseconds.
     **/
    public static final int HTTP_REQUEST_TIMEOUT_MS = 30 * 1000;
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_AUTH_TOKEN = "authtoken";
    public static final String PARAM_CONTACTS_DATA = "contacts";
    public static final String PARAM_SYNC_STATE = "syncstate";

    /**
     * Private, so the class, which has only static members, cannot be instantiated.
     */
    private NetworkUtilities() {
    }

    /**
     * Looks up every contact in Firebase and reports the merged list once all lookups have answered.
     */
    public static void syncContactsWithFirebase(Context ctxt, Account account, String authority, long syncState, List<MyDataModel> contacts, SyncAdapter.OnGetContacts onGetContacts) {


        final List<String> dirtyContacts = new ArrayList<String>();
        // Result list shared by every listener; its size plus the cancel count shows when all
        // queries have answered.
        final List<MyDataModel> serverDirtyContacts = new ArrayList<MyDataModel>();
        final List<MyDataModel> responseContacts = new ArrayList<MyDataModel>();

        JSONArray contactsString = new JSONArray(dirtyContacts);

        // With no contacts no query runs, so success is reported at once with an empty list;
        // without this the callback would never fire.
        if (contacts.isEmpty() && onGetContacts != null)
            onGetContacts.onGetContacts(true, serverDirtyContacts);
        // A one-element array lets the anonymous listeners change the count, because captured
        // locals must be effectively final.
        final int[] cancelled = {0};
        for (final MyDataModel model : contacts) {
            Query query = FirebaseListeners.getRawUserPath(model.getNumber());
            ValueEventListener eventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.e(TAG, "DataSnapshot: " + dataSnapshot);
                    if (dataSnapshot.getValue() != null) {
                        // A found record becomes the result but keeps the local name and raw
                        // contact id, and is marked registered with 1.
                        MyDataModel modelNew = dataSnapshot.getValue(MyDataModel.class);

                        if (modelNew != null) {
                            modelNew.setIsRegistered(1L);
                            modelNew.setName(model.getName());
                            modelNew.setRawContactId(model.getRawContactId());
                        }
                        serverDirtyContacts.add(modelNew);
                    } else {
                        // With no record the local model itself is returned, marked unregistered
                        // with 0.
                        model.setIsRegistered(0L);
                        serverDirtyContacts.add(model);
                    }

                    // Every answered or cancelled query is counted exactly once, so the total
                    // reaches contacts.size() once, after the last answer.
                    if (serverDirtyContacts.size() + cancelled[0] >= contacts.size()) {
                        // Success is reported only when no query was cancelled; three contacts
                        // with two answers and one cancellation reach 2 + 1 = 3 and deliver false.
                        if (onGetContacts != null)
                            onGetContacts.onGetContacts(cancelled[0] == 0, serverDirtyContacts);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled query adds nothing to the list but is counted, so the callback
                    // is still delivered after the last answer.
                    cancelled[0]++;
                    if (serverDirtyContacts.size() + cancelled[0] >= contacts.size()) {
                        if (onGetContacts != null)
                            onGetContacts.onGetContacts(false, serverDirtyContacts);
                    }

                    Log.e(TAG, "databaseError: " + databaseError);

                }

            };
            // A single-value listener answers once and is then removed, so each contact is counted
            // at most once.
            query.addListenerForSingleValueEvent(eventListener);

        }
    }

    /**
     * Returns JPEG bytes of the image at avatarUrl, or null for an empty or null URL, an
     * undecodable stream, or a failed connection or read.
     */
    public static byte[] downloadAvatar(String avatarUrl) {
        if (TextUtils.isEmpty(avatarUrl))
            return null;

        byte[] bytes = null;
        try {
            Log.i(TAG, "Downloading avatar: " + avatarUrl);
            final URL url = new URL(avatarUrl);
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap =
                        BitmapFactory.decodeStream(conn.getInputStream(), null, options);
                if (bitmap == null) {
                    return null;
                }

                Log.i(TAG, "Converting avatar to JPEG");

                // Initial buffer capacity of four bytes per pixel: 200 by 100 pixels reserves
                // 80,000 bytes, and the stream grows if more is needed.
                int estimatedSize = bitmap.getWidth() * bitmap.getHeight() * 4;
                final ByteArrayOutputStream baos = new ByteArrayOutputStream(estimatedSize);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos);
                baos.flush();
                baos.close();
                // recycle frees the pixel memory once compression is done, so the bitmap must not
                // be used afterwards.
                bitmap.recycle();
                bytes = baos.toByteArray();
            } finally {
                // Runs on each exit from the inner block, including the early null return, so the
                // connection is released there too.
                conn.disconnect();
            }
        } catch (final MalformedURLException muex) {
            // Both catch blocks only log and leave bytes null, which is what the caller then
            // receives.
            Log.e(TAG, "Malformed avatar URL: " + avatarUrl);
        } catch (final IOException ioex) {
            Log.e(TAG, "Failed to download user avatar: " + avatarUrl);
        }
        return bytes;
    }

    /**
     * Completion listener for a task whose result maps each query to its snapshot; it forwards the
     * found records to an OnGetContacts callback.
     */
    public static class AllOnCompleteListener implements OnCompleteListener<Map<Query, DataSnapshot>> {
        SyncAdapter.OnGetContacts onGetContacts;

        public AllOnCompleteListener(SyncAdapter.OnGetContacts onGetContacts) {
            this.onGetContacts = onGetContacts;
        }


        @Override
        public void onComplete(@NonNull Task<Map<Query, DataSnapshot>> task) {
            if (task.isSuccessful()) {
                final Map<Query, DataSnapshot> queryToSnapshot = task.getResult();
                final List<MyDataModel> paths = new ArrayList<>();
                // Snapshots without a value are dropped, and the list follows the map's iteration
                // order rather than any contact order.
                for (DataSnapshot snapshot : queryToSnapshot.values()) {
                    if (snapshot.getValue() != null) {
                        MyDataModel modelNew = snapshot.getValue(MyDataModel.class);
                        paths.add(modelNew);
                    }
                }
                if (onGetContacts != null) onGetContacts.onGetContacts(true, paths);

            } else {
                // On failure the callback gets false and an empty list.
                final Exception exception = task.getException();
                onGetContacts.onGetContacts(false, new ArrayList<MyDataModel>());
            }
        }
    }
}
