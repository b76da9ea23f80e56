/*
 * A started service with no behaviour of its own: onCreate only defers to super, and binding
 * returns null.
 */
package com.app.sesh.sync_contect;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class ContactsObserveService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
