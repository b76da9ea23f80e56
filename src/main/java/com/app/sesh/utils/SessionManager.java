/*
 * Stores one boolean flag in a private shared-preferences file; isKeyIsFlagSet reads it, returning
 * false if never written, and setKeyIsFlagSet writes it.
 */
package com.app.sesh.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    // Shared Preferences reference
    SharedPreferences pref;

    // Editor reference for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Sharedpref file name
    private static final String PREF_NAME = "flagDetail";

    public static final String KEY_IS_FLAG_SET = "flag";

    // Constructor
    public SessionManager(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public boolean isKeyIsFlagSet(){
        return pref.getBoolean(KEY_IS_FLAG_SET, false);
    }

    /**
     * The Boolean is unboxed by putBoolean, so passing null throws NullPointerException.
     */
    public void setKeyIsFlagSet(Boolean isFlagSet) {
        editor.putBoolean(KEY_IS_FLAG_SET, isFlagSet);

        // commit writes synchronously on the calling thread; the single editor made in the
        // constructor is reused for every write.
        editor.commit();
    }

}
