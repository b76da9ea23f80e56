/*
 * Application subclass whose onCreate puts its own crash handler in front of the previous default
 * handler. It also initializes Firebase with on-disk persistence and registers lifecycle callbacks
 * that keep a static foreground flag. Static helpers write log records into Realtime Database
 * nodes and rely on onCreate having set firebaseDatabase first.
 */
package com.app.sesh;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.app.sesh.Agora.AgoraUser;
import com.app.sesh.Core.CoreApp;
import com.app.sesh.model.FirebaseLogModel;
import com.app.sesh.model.FirebaseStatusModel;
import com.app.sesh.utils.CommonUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.Date;

public class SeshApp extends CoreApp {

    /**
     * The previous default handler, kept so crashes still reach it after this app's cleanup.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    public static boolean isInForeground;
    private static String Tag = "SeshApp";
    private static StorageReference mFirebaseStorageRef;
    private static FirebaseDatabase firebaseDatabase;

    /**
     * Creates the root storage reference on the first call and returns the cached one afterwards.
     */
    public static StorageReference getFirebaseStorageRef(){
        if(mFirebaseStorageRef == null){
            mFirebaseStorageRef = FirebaseStorage.getInstance().getReference();
        }
        return mFirebaseStorageRef;
    }

    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {

                    // Clears all posted notifications before handing the crash to the previous
                    // handler.
                    NotificationManager notificationManager1 = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager1.cancelAll();
                    Log.e(Tag,ex.toString());
                    defaultUEH.uncaughtException(thread, ex);
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be captured before the replacement below; reversing the order would store this
        // app's own handler and make it call itself.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);

        FirebaseApp.initializeApp(this);
        // The static guard means persistence is set only once per process, since Firebase requires
        // setPersistenceEnabled before any other use of the instance.
        if (firebaseDatabase == null) {
            firebaseDatabase = FirebaseDatabase.getInstance();
            firebaseDatabase.setPersistenceEnabled(true);
        }

        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }


    public static void updateDataInFirebaseNodeLogs(String TAG, String message, Context context) {
        firebaseDatabase.getReference().child("sampleLogs");
    }

    public static void updateNotificationInFirebaseNodeLogs(String TAG, String message, Context context) {
        firebaseDatabase.getReference().child("testLogs");
    }

    /**
     * Writes nothing when there is no current user. Each call pushes a new child with a generated
     * key under statusLogs/NODE_NAME/phone, so entries pile up instead of overwriting. The
     * timestamp is epoch milliseconds kept as a string.
     */
    public static void updateStatusDataInFirebaseNodeLogs(String NODE_NAME, String STATUS, String REASON, String CIRCLE_INMEDIATE, Context context) {
        AgoraUser agoraUser  = CommonUtil.getCurrentUser(context);
        if(agoraUser != null) {
            DatabaseReference reference = firebaseDatabase.getReference();
            DatabaseReference myRef = reference.child("statusLogs/" + NODE_NAME + "/" + agoraUser.getPhone());
            myRef.push().setValue(new FirebaseStatusModel(agoraUser.getId(), agoraUser.getName(), STATUS, REASON, CIRCLE_INMEDIATE, "" + new Date().getTime()));
        }
    }

    /**
     * Pushes one entry under testLogs with the device maker, OS release, user phone, node name,
     * flag and epoch-millisecond timestamp.
     */
    public void updateBackgroundRestrictedEnableInFirebaseNodeLogs(String NODENAME,String checkBackgroundEnable,Context context) {
        DatabaseReference reference = firebaseDatabase.getReference().child("testLogs");
        DatabaseReference myRef = reference.push();
        myRef.setValue(new FirebaseLogModel(Build.MANUFACTURER,Build.VERSION.RELEASE,CommonUtil.getCurrentUser(context).getPhone(),NODENAME,checkBackgroundEnable,""+new Date().getTime()));
    }


    /**
     * The flag follows the latest pause or resume of any activity, and Android pauses one activity
     * before resuming the next. It therefore reads false for a moment while the user moves between
     * screens.
     */
    public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {
            // App enters background
            isInForeground = false;
            Log.e("SESHAPP","Paused" + isInForeground);

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // App enters foreground
            isInForeground = true;
            Log.e("SESHAPP","Resume" + isInForeground);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

    }
}
