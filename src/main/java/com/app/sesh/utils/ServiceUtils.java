package com.app.sesh.utils;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Service state helpers.
 */
public class ServiceUtils {

    /**
     * True when a service of serviceClass is running in this app, as the system lists them.
     */
    public static boolean isListenerServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
