/*
 * Shared string constants naming the sync account, its account type and the auth token type.
 */
package com.app.sesh.newcontactssync;

public class SyncConstants {

  /**
   * Account name
   */
  public static final String ACCOUNT = "sesh";
  public static final String ACCOUNT_TYPE = "com.seshin";
  public static final String AUTHTOKEN_TYPE = "com.android.contacts";

}
