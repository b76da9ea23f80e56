package com.app.sesh.Agora;

import android.content.Context;

/**
 * Gives a call screen its WorkerThread. It is built in an Activity field initializer, before the
 * Activity is attached, so the constructor only keeps the reference; the worker (and with it the
 * engine) is created and started on the first getWorkerThread() call.
 */
public class AGApplication {

    private final Context mContext;
    private WorkerThread mWorkerThread;

    public AGApplication(Context context) {
        mContext = context;
    }

    public synchronized WorkerThread getWorkerThread() {
        if (mWorkerThread == null) {
            mWorkerThread = new WorkerThread(mContext);
            mWorkerThread.start();
        }
        return mWorkerThread;
    }

    /**
     * True while a worker has been started and has not exited. It does not create one.
     */
    public synchronized boolean isWorkerThreadLive() {
        return mWorkerThread != null && mWorkerThread.isAlive();
    }
}
