/*
 * Runs on the UI thread after a successful chat login: it updates the progress text, then starts
 * the conference on the call screen.
 */
package com.app.sesh.newvideoconf;

class LoginSuccessRunnable implements Runnable {
    private final LoginResultCallback callback;

    LoginSuccessRunnable(LoginResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.outer.updateProgressMessage("Engine started");
        callback.outer.startConference();
    }
}
