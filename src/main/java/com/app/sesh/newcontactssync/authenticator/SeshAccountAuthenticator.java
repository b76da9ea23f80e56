/*
 * Answers AccountManager requests for the app's accounts. Adding an account returns an intent that
 * opens RegisterActivity, getAuthToken returns whatever token is already cached for the account,
 * and the other operations return null.
 */
package com.app.sesh.newcontactssync.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.app.sesh.activity.RegisterActivity;

/**
 * Account authenticator for the sync account. Most operations are stubs.
 */
class SeshAccountAuthenticator extends AbstractAccountAuthenticator {

  // Authentication Service context
  private final Context mContext;
  private static final String TAG = "SeshAccountAuthenticator";

  /**
   * The context is kept for building the registration intent and for reaching AccountManager when
   * a token is requested.
   */
  public SeshAccountAuthenticator(Context context) {
    super(context);
    mContext = context;
  }

  @Override
  public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
      String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {

    // The account manager starts the registration intent that the bundle carries.
    final Intent intent = new Intent(mContext, RegisterActivity.class);
    // The response travels inside the intent, where the started activity can reach it.
    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
    final Bundle bundle = new Bundle();
    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
    return bundle;
  }

  /**
   * This override and the four after it return null without acting on the request.
   */
  @Override
  public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
      Bundle options) throws NetworkErrorException {
    return null;
  }

  @Override
  public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
    return null;
  }

  @Override
  public String getAuthTokenLabel(String authTokenType) {
    return null;
  }

  @Override
  public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
      String[] features) throws NetworkErrorException {
    return null;
  }

  @Override
  public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
      String authTokenType, Bundle options) throws NetworkErrorException {

    return null;
  }

  /**
   * No credentials are checked and no new token is fetched: peekAuthToken only reads the cache, so
   * KEY_AUTHTOKEN holds null when no token was stored for that type. account must be non-null,
   * because its name is read directly.
   */
  @Override
  public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
      String authTokenType, Bundle loginOptions) throws NetworkErrorException {
    Bundle result = new Bundle();
    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
    // The account type and the stored auth token are returned in the bundle.
    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
    result.putString(AccountManager.KEY_AUTHTOKEN,
        AccountManager.get(mContext).peekAuthToken(account, authTokenType));
    return result;
  }
}
