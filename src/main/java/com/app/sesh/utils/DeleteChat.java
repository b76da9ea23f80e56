/*
 * Started service that takes a group id from each start command and returns START_STICKY, so the
 * system recreates it if its process is killed; binding is refused because onBind returns null.
 * onCreate prepares a shared-preferences editor before any start command arrives. An inner
 * AsyncTask stops the service from onPostExecute, which runs on the main thread, once its
 * background step returns.
 */
package com.app.sesh.utils;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteChat extends Service {
    SharedPreferences.Editor editor;
    List<Integer> occupantsIds;
    Set<String> messageId = new HashSet<>();
    /**
     * Begins as a single space on each new instance; a start with a null intent leaves it
     * unchanged, and a start with no "group_id" extra sets it to null.
     */
    private String dialogueId = " ";
    private Handler handler;
    public SharedPreferences sharedPref;
    private static final String TAG = "Contacts";

    public DeleteChat() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The preferences and their editor are set once per service instance, before the first
        // onStartCommand.
        sharedPref = CommonUtil.getSharedPref(getBaseContext());

        editor = sharedPref.edit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
         // On a sticky restart the intent can be null, so the extra is read only when present.
         if (intent != null) {
             dialogueId = intent.getStringExtra("group_id");
         }

        // A new Handler is created on every start command; because service callbacks run on the
        // main thread, it posts r to the main thread's queue.
        handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
            }
        };

        handler.post(r);

        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: ");
        return null;
    }


    class DeleteMesage extends AsyncTask {
        @Override
        protected void onPostExecute(Object o) {

            Log.d("DOne", "Notification::");
            // stopService stops the service no matter how many start commands it has received.
            stopService(new Intent(getApplicationContext(),DeleteChat.class));

            super.onPostExecute(o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return null;
        }
    }
}
