package com.app.sesh.newcontactssync.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands SeshAccountAuthenticator to the account manager: the manifest declares this service with
 * the android.accounts.AccountAuthenticator action and @xml/authenticator. It sits in the
 * authenticator's package because that class is package-private.
 */
public class AuthenticationService extends Service {

    private SeshAccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new SeshAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
