package com.app.sesh.Core;

import android.app.Application;

/**
 * Base Application of the app. It keeps the running instance in a static field when the process
 * starts, so code without a Context of its own (Toaster, KeyboardUtils, the messaging service) can
 * reach the application context through getInstance().
 */
public class CoreApp extends Application {

    private static CoreApp instance;

    /**
     * Returns the application created for this process; null before onCreate has run.
     */
    public static CoreApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
