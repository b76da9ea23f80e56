/*
 * A started service that does no work on start, is not restarted by the system if killed, and
 * refuses binding by returning null.
 */
package com.app.sesh.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class VideoPauseService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

        @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
